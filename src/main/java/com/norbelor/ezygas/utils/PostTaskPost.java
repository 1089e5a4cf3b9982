package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;

import org.json.JSONObject;

/**
 * Posts the first JSONObject parameter to postMethod and hands the reply, with postMethod, to the
 * callback, showing a non-cancelable spinner meanwhile.
 */
public class PostTaskPost extends AsyncTask<JSONObject, Void, String> {

	private Context context;
	private ProgressDialog progDialog;
	private WebserviceCallbackPost callback;
	private String postMethod;

	public PostTaskPost(Context context, String postMethod, WebserviceCallbackPost callback) {
		this.context = context;
		this.postMethod = postMethod;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		progDialog = new ProgressDialog(context);
		progDialog.setMessage(context.getString(R.string.PleaseWait));
		progDialog.setIndeterminate(true);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	protected String doInBackground(JSONObject... params) {
		return RestMethodSingleBK.WSPost(params[0], postMethod);
	}

	@Override
	protected void onPostExecute(String result) {
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		if (result != null) {
			callback.postResult(result, postMethod);
		} else {
			Toast.makeText(context, Constants.TIME_OUT, Toast.LENGTH_LONG).show();
		}
	}
}
