/*
 * Posts one JSON object to a web method in the background and hands the reply string to a
 * callback. onPreExecute shows a non-cancelable spinner on the UI thread, doInBackground calls
 * JSonRestMethods.WSPost with the stored method name, and onPostExecute dismisses the spinner
 * before delivering the result.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;

import org.json.JSONObject;

public class JSonPostTask extends AsyncTask<JSONObject, Void, String> {

	private String postMethod;
	private Context context;
	private WebserviceCallback callback;
	private ProgressDialog progDialog;

	public JSonPostTask(Context context, String postMethod,
                        WebserviceCallback callback) {

		this.context = context;
		this.postMethod = postMethod;
		this.callback = callback;

	}

	private void dismissProgressDialog() {
		// If dialog is currently being shown, dismiss it and nullify
		if (progDialog != null && progDialog.isShowing()) {
			try {
				progDialog.dismiss();
				progDialog = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void showProgressDialog() {
		progDialog = new ProgressDialog(this.context);
		progDialog.setMessage(context.getString(R.string.Pleasewait));
		progDialog.setIndeterminate(true);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user waits until the post finishes.
		progDialog.setCancelable(false);
		progDialog.show();
	}

	protected String postJson(JSONObject... jsonObject) {
		// Only the first object is sent; calling execute with none throws
		// ArrayIndexOutOfBoundsException.
		return JSonRestMethods.WSPost(jsonObject[0], postMethod);
	}

	protected void deliverResult(String result) {
		super.onPostExecute(result);
		dismissProgressDialog();
		// A null reply skips the callback and shows the TIME_OUT toast instead.
		if(result!=null) {
			callback.postResult(result);
		}else{
			Toast.makeText(context, Constants.TIME_OUT, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String doInBackground(JSONObject... jsonObjects) {
		return postJson(jsonObjects);
	}

	@Override
	protected void onPostExecute(String s) {
		deliverResult(s);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		showProgressDialog();
	}
}
