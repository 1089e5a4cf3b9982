/*
 * Runs a URL-only POST through RestMethods on a background thread while a non-cancellable spinner
 * is shown. It then passes a non-null response to the WebserviceCallback on the UI thread. A null
 * response is treated as a timeout and shows a long toast instead. The raw result is written to
 * the error-level log before it is dispatched.
 */
package com.norbelor.ezygas.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norbelor.ezygas.R;

public class PostTask extends AsyncTask {
    private WebserviceCallback callback;
    private Context context;
    private String loaderMessage;
    private ProgressDialog progDialog;

    public PostTask(Context context, String loaderMessage, WebserviceCallback callback) {
        this.context = context;
        this.callback = callback;
        this.loaderMessage = loaderMessage;
    }

    private void dismissProgressDialog() {
        if (progDialog != null && progDialog.isShowing()) {
            try {
                progDialog.dismiss();
                // Cleared only after a successful dismiss; a second call then finds the field null
                // and does nothing.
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
        return RestMethods.WSPost(urls[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        // The null case is logged too, appearing as "postresult:::::::null".
        Logger.log("postresult:::::::" + result);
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
