/*
 * Runs a URL-only POST through MobiRestMethods on a background thread behind a spinner. It then
 * passes a non-null response to the WebserviceCallback on the UI thread, or shows a timeout toast.
 * onPreExecute shows the dialog, doInBackground makes the request, and onPostExecute dismisses the
 * dialog and dispatches the result.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;

public class MobiPostTask extends AsyncTask {
    private WebserviceCallback callback;
    private Context context;
    private String loaderMessage;
    private ProgressDialog progDialog;

    public MobiPostTask(Context context, String loaderMessage, WebserviceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.loaderMessage = loaderMessage;
    }

    private void dismissProgressDialog() {
        if (progDialog != null && progDialog.isShowing()) {
            try {
                progDialog.dismiss();
                progDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showProgressDialog() {
        progDialog = new ProgressDialog(this.context);
        progDialog.setMessage(this.context.getString(R.string.Pleasewait));
        progDialog.setIndeterminate(true);
        // Style 0 is the spinner style; with cancelling off, the dialog stays until the task
        // dismisses it.
        progDialog.setProgressStyle(0);
        progDialog.setCancelable(false);
        progDialog.show();
    }

    protected String doRequest(String... urls) {
        // Only the first argument is used as the URL; calling with no arguments gives an index
        // error.
        return MobiRestMethods.WSPost(urls[0]);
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
            this.callback.postResult(result);
            return;
        }
        // Duration 1 is Toast.LENGTH_LONG; the callback is never called for a null result.
        Toast.makeText(this.context, Constants.TIME_OUT, 1).show();
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
		return doRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}

}
