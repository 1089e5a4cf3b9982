/*
 * Runs a URL-only POST through RestMethodsNew on a background thread behind a non-cancellable
 * spinner. It then hands a non-null response to the WebserviceCallback on the UI thread, or shows
 * a long timeout toast when the response is null. The steps run in AsyncTask order: onPreExecute
 * shows the dialog, doInBackground makes the request, and onPostExecute dismisses the dialog and
 * dispatches the result.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;

public class PostTaskNew extends AsyncTask {
    private WebserviceCallback callback;
    private Context context;
    private String loaderMessage;
    private ProgressDialog progDialog;

    public PostTaskNew(Context context, String loaderMessage, WebserviceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.loaderMessage = loaderMessage;
    }

    private void dismissProgressDialog() {
        // After a successful dismiss the field is null, so a repeated call does nothing.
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
        progDialog = new ProgressDialog(context);
        progDialog.setMessage(context.getString(R.string.PleaseWait));
        progDialog.setIndeterminate(true);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setCancelable(false);
        progDialog.show();
    }

    protected String doRequest(String... urls) {
        // Only the first argument is used as the URL; calling with no arguments gives an index
        // error.
        return RestMethodsNew.WSPost(urls[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    protected void handleResult(String result) {
        // The base AsyncTask onPostExecute does nothing, so this call only keeps the usual hook
        // chain.
        super.onPostExecute(result);
        dismissProgressDialog();
        if (result != null) {
            callback.postResult(result);
        } else {
            Toast.makeText(context, Constants.TIME_OUT, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
		// Throws ArrayStoreException if any argument is not a String.
		return doRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
	}
	
	@Override
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}
}
