/*
 * Posts to a URL off the UI thread through RestMethods.WSPost and reports the reply to an
 * AdvanceBeforePay listener. While the request runs, a spinner dialog that cannot be cancelled
 * covers the screen. onPreExecute shows the dialog, doInBackground takes the URL from the first
 * execute argument, and onPostExecute hides the dialog and then calls the listener.
 */
package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norbelor.ezygas.utils.RestMethods;

public class AdavanceBeforePoatTask extends AsyncTask {

    private Context context;
    private ProgressDialog progDialog;
    private AdvanceBeforePay callback;


    public AdavanceBeforePoatTask(Context context, AdvanceBeforePay listener) {
        this.context = context;
        callback = listener;
    }

    /**
     * Dismisses only when a dialog exists and is showing; if dismiss throws, the exception is
     * printed and the field keeps its reference.
     */
    private void dismissProgressDialog() {
        if (null != progDialog && progDialog.isShowing()) {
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

    @Override
    protected Object doInBackground(Object[] objects) {
        // Only the first execute argument is used, and it must be a String URL.
        String url = (String) objects[0];

        return postRequest(url);
    }


    protected String postRequest(String... url) {
        return RestMethods.WSPost(url[0]);
    }


    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String) o);
    }

    protected void handleResponse(String result) {
        super.onPostExecute(result);

        dismissProgressDialog();

        // A null reply from WSPost counts as failure, and the listener then gets an empty string
        // instead of null.
        if (result != null) {
            callback.AdvanceBeforepostResult(result, String.valueOf(R.string.Success));
        } else {
            callback.AdvanceBeforepostResult("", String.valueOf(R.string.Failed));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

}
