/*
 * Posts a JSON object to a named service method through RestMethodSingleBK on a background thread
 * behind a non-cancellable spinner. The method name given at construction is used for the request
 * and again in the callback, so one WebserviceCallbackSingleBK can tell which call a response
 * belongs to. A null response shows a long timeout toast and skips the callback.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;
import com.norbelor.ezygas.WebserviceCallbackSingleBK;

import org.json.JSONObject;

public class PostTaskSingleBK extends AsyncTask {

	private Context context;
	private ProgressDialog progDialog;
	private WebserviceCallbackSingleBK callback;
	/**
	 * Fixed for the task's lifetime, so each task instance serves one method name.
	 */
	private String postMethod;

	public PostTaskSingleBK(Context context,
			String postMethod, WebserviceCallbackSingleBK callback) {
		this.context = context;
		this.postMethod = postMethod;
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

	protected String doRequest(JSONObject... params) {
		// Only the first JSON object is sent; any further ones are ignored.
		return RestMethodSingleBK.WSPost(params[0], postMethod);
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
			callback.postResult(result, postMethod);
		} else {
			Toast.makeText(context, Constants.TIME_OUT, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The arguments must be JSONObject instances; copying them into a JSONObject array throws
		// ArrayStoreException otherwise.
		return doRequest(java.util.Arrays.copyOf(params, params.length, JSONObject[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}

}
