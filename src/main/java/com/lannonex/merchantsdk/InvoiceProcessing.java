/*
 * Shows a screen that sends a fee invoice request to the server for one customer. onCreateView
 * copies the caller's argument Bundle into fields, prepares the progress dialog and opens the
 * AppSdk shared preferences. The button calls generateInvoice, which reads the session token and
 * user ID from those preferences, posts the invoice as a URL-encoded form and reports the outcome
 * with toasts. generateInvoice needs onCreateView to have run first, because it uses the dialog,
 * the preferences and the copied values.
 */
package com.lannonex.merchantsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class InvoiceProcessing extends Fragment {
    /**
     * Static, so all instances share one dialog and the last onCreateView to run replaces it; the
     * response callbacks dismiss whichever dialog is current at that moment.
     */
    public static  ProgressDialog paydialog;
    Button invoiceButton;
    TextView amountView;
    String addlParam1Value;
    String addlParam2Value;
    private TextView placeholderView = null;
    /**
     * Static, so a payee name from the last Bundle that carried one outlives this fragment;
     * defaults to --.
     */
    static  String payeeName = "--";
    int pendingCount = 0;
    int requestCount = 0;
    private  AlertDialog errorDialog = null;
    String chargeHead = "";
    String pendingValue = "";
    /**
     * Null until an Amount argument arrives; generateInvoice sends it both as chargeAmount and as
     * chargeHead1.
     */
    String chargeAmount;
    int indexValue = 0;
    int lengthValue = 0;
    String merchantId = "";
    String secureToken = "";
    String customerEmailId = "" ;
    String merchantTxnNo = "";
    String invoiceNo = "";
    String currencyCode = "";
    String deviceId = "";
    String paymentInstId = "";
    String extraValue = "";
    String mobileNo = "";
    SharedPreferences sharedPrefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        paydialog = new ProgressDialog(getActivity());
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCancelable(true);
        paydialog.setCanceledOnTouchOutside(false);
        // Read again in generateInvoice for the jwtTokenNew and sdkuserId entries.
        sharedPrefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        View v = inflater.inflate(R.layout.invoice_processing, container, false);
        invoiceButton = v.findViewById(R.id.buttonInvoice);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.getString("Amount") != null) {
                amountView = v.findViewById(R.id.aadharamt);
                DecimalFormat decim = new DecimalFormat();
                decim.setMinimumFractionDigits(2);
                // An Amount that is not a number throws NumberFormatException here, and the view
                // is not created.
                Float amountValue = Float.parseFloat(bundle.getString("Amount"));
                decim.format(amountValue);
                // Keeps two decimals, for example "150" becomes "150.00", with a decimal point in
                // every locale.
                chargeAmount = String.format(Locale.US, "%.2f", amountValue);
            }
            if (bundle.getString("name") != null) {
                payeeName = bundle.getString("name");
            }
            if(bundle.getString("merchantId") != null){
                merchantId = bundle.getString("merchantId");
            }
            if(bundle.getString("secureToken") != null){
                secureToken = bundle.getString("secureToken");
            }
            if(bundle.getString("customerEmailID") != null){
                customerEmailId = bundle.getString("customerEmailID");
            }
            // The key read here is merchatTxnNo, so callers must use that exact key.
            if(bundle.getString("merchatTxnNo") != null){
                merchantTxnNo = bundle.getString("merchatTxnNo");
            }
            if(bundle.getString("invoiceNo") != null){
                invoiceNo = bundle.getString("invoiceNo");
            }
            if(bundle.getString("currencyCode") != null){
                currencyCode = bundle.getString("currencyCode");
            }
            if(bundle.getString("deviceID") != null){
                deviceId = bundle.getString("deviceID");
            }
            if(bundle.getString("addlParam1") != null){
                addlParam1Value = bundle.getString("addlParam1");
            }
            if(bundle.getString("addlParam2") != null){
                addlParam2Value = bundle.getString("addlParam2");
            }
            if(bundle.getString("mobileNo") != null){
                mobileNo = bundle.getString("mobileNo");
            }
            if(bundle.getString("paymentInstID") != null){
                paymentInstId = bundle.getString("paymentInstID");
                // The regex matches any four characters, so a hyphen follows each full group of
                // four: 1234567890 becomes 1234-5678-90, and 12345678 becomes 1234-5678- with a
                // trailing hyphen.
                paymentInstId = paymentInstId.replaceAll("....", "$0-");
            }

        }

        // Each click builds and posts a fresh request.
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateInvoice();
            }
        });

        return v;
    }
    private void generateInvoice(){
        paydialog.show();
        Date dt = new Date();

        // The due date is today's date in dd/MM/yyyy form, from the device clock and default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dueDate = sdf.format(dt);
        // getString returns null for both values when nothing was saved under these keys.
        String userToken = sharedPrefs.getString("jwtTokenNew", null);
        String userId = sharedPrefs.getString("sdkuserId", null);
        String chargeHead = chargeAmount;
        try {
            Context ctx = getActivity().getApplicationContext();
            AsyncHttpClient client = new AsyncHttpClient();
            // Connect and socket timeouts are 30000 ms each, with one retry after a 30000 ms
            // pause.
            client.setConnectTimeout(30000);
            client.setMaxRetriesAndTimeout(1, 30000);
            client.setTimeout(30000);
            RequestParams params = new RequestParams();
            params.put("merchantId", merchantId);
            params.put("emailID", customerEmailId);
            params.put("mobileNo", mobileNo);
            params.put("chargeAmount", chargeAmount);
            params.put("desc", "Fees");
            params.put("currencyCode", currencyCode);
            params.put("dueDate", dueDate);
            params.put("secureHash", "");
            params.put("chargeHead1", chargeHead);
            // The device ID header puts an AND: prefix before the value taken from the Bundle.
            client.addHeader("deviceID", "AND:" + deviceId);
            client.addHeader("token", userToken);
            client.addHeader("userID", userId);
            client.addHeader("merchantId", merchantId);
            client.addHeader("versionID", "2.0");
            params.put("invoiceNo", invoiceNo);
            // getEntity gives the URL-encoded form. It is sent as a raw entity so the content type
            // can be set explicitly.
            StringEntity output = (StringEntity) params.getEntity(null);
            output.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
            // Each callback path dismisses the dialog first, so it never stays on screen after the
            // response.
            client.post(ctx, APISettings.getApiSettings().getSendInvoice(), output, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, res, t);
                    Toast.makeText(ctx, "Unable to connect to server", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable
                        throwable, JSONObject error) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, throwable, error);
                    Toast.makeText(ctx, "Unable to connect to server", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(int StatusCode, Header[] headers, JSONObject response) {
                    paydialog.dismiss();
                    try {
                        Toast.makeText(ctx, response.getString("respDescription"), Toast.LENGTH_LONG).show();
                        if (response.getString("responseCode").equals("0000")) {
                           Toast.makeText(ctx, "Invoice generated successfully!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        paydialog.dismiss();
                        e.printStackTrace();
                    }

                }
            });
        }
        catch (Exception r){
            // Catches errors while the request is being built, for example getActivity returning
            // null after the fragment is detached, so the dialog is not left showing.
            paydialog.dismiss();
            r.printStackTrace();
        }
    }




}
