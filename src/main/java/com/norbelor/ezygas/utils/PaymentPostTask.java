/*
 * Runs a URL-only POST through RestMethods on a background thread behind a non-cancellable
 * spinner, and always reports back through PaymentWebserviceCallback. It shows no toast: a null
 * response is passed on with the failed status, so the caller decides what to show.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norbelor.ezygas.R;

public class PaymentPostTask extends AsyncTask {
	private PaymentWebserviceCallback callback;
	private Context context;
	private ProgressDialog progDialog;

	public PaymentPostTask(Context context,
			PaymentWebserviceCallback callback) {
		this.context = context;
		this.callback = callback;

	}

	private void dismissProgressDialog() {
		if (progDialog != null) {
			if (progDialog.isShowing()) {
				try {
					progDialog.dismiss();
					progDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showProgressDialog() {

		progDialog = new ProgressDialog(context);
		progDialog.setMessage(context.getString(R.string.PleaseWait));
		progDialog.setIndeterminate(true);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	/**
	 * Only the first argument is used as the URL.
	 */
	protected String doRequest(String... params) {
		return RestMethods.WSPost(params[0]);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}

	protected void handleResult(String result) {
		super.onPostExecute(result);

		dismissProgressDialog();

		if (result != null) {
			// Success is judged only by a non-null response, not by its contents; on failure the
			// result passed is null.
			callback.postResult(result,Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS);
		} else {
			callback.postResult(result,Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_FAILED);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Every argument must be a String, or copying into a String array throws
		// ArrayStoreException.
		return doRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}

}
