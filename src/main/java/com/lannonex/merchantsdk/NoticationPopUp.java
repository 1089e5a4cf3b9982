/*
 * Activity that shows one transaction's status, date, merchant reference and payment ID read from
 * its intent extras, and can post a refund request for it. RefundTransaction sends the request
 * with AsyncHttpClient and shows the shared progress dialog while waiting. For SUC or REJ
 * responses it forwards the response fields to LannoNexSdk.onPaymentResponse and closes itself;
 * SUC also marks the row refunded through DBHelper. The value posted as amount comes from the
 * AppSdk preferences entry keyed by the transaction number.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one transaction's details from the intent extras. Result codes reported from here through
 * LannoNexSdk are 0 for the request code, then RESULT_OK, 2 or 3.
 */
public class NoticationPopUp extends Activity {

    /**
     * Empty defaults let the setText calls and the transactionKind equals checks in onCreate work
     * when an extra is missing.
     */
    String responseCode = "";
    String paymentDateTime = "";
    String merchantTxnNo = "";
    String paymentId = "";
    String transactionKind = "";
    String description = "";
    String merchantId = "";
    /**
     * Read from preferences in onCreate and null when nothing was stored for this transaction;
     * RefundTransaction posts it as amount.
     */
    String qrCode = "";
    TextView titleText;
    TextView statusView;
    TextView dateView;
    TextView merchantRefNoView;
    TextView paymentIdView;
    /**
     * Same preference file that the refund callback later passes to Utility.updateAccessToken.
     */
    SharedPreferences prefs;
    /**
     * Static, so a new popup replaces it. The refund callbacks dismiss the dialog that was shown
     * for their own request.
     */
    public static ProgressDialog paydialog;
    /**
     * The dialog this instance created, compared in onDestroy so the static field is cleared only
     * while it still points here.
     */
    private ProgressDialog ownDialog;

    /**
     * Has the public void (View) shape Android needs for a layout onClick handler; it only
     * finishes the activity.
     */
    public void CloseActivity(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // A newer popup's onCreate may already have replaced the static dialog; clearing only this
        // instance's own keeps the newer one intact.
        if (paydialog == ownDialog) {
            paydialog = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sucess_popup);

        prefs = this.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
        // Created before the extras are read, so RefundTransaction always finds a dialog belonging
        // to this screen.
        paydialog = new ProgressDialog(this);
        ownDialog = paydialog;
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);

        Button refundButon = findViewById(R.id.refundButon);
        refundButon.setVisibility(View.INVISIBLE);

        // getExtras() is not null-checked, so the activity must be started with at least one
        // extra; each missing key keeps its field's empty default.
        if (getIntent().getExtras().getSerializable("respCode") != null) {
            responseCode = getIntent().getExtras().getSerializable("respCode").toString();
        }

        if (getIntent().getExtras().getSerializable("paymentDateTime") != null) {
            paymentDateTime = getIntent().getExtras().getSerializable("paymentDateTime").toString();
        }


        if (getIntent().getExtras().getSerializable("merchantTxnNo") != null) {
            merchantTxnNo = getIntent().getExtras().getSerializable("merchantTxnNo").toString();
        }

        if (getIntent().getExtras().getSerializable("paymentID") != null) {
            paymentId = getIntent().getExtras().getSerializable("paymentID").toString();
        }

        if (getIntent().getExtras().getSerializable("transPorC") != null) {
            transactionKind = getIntent().getExtras().getSerializable("transPorC").toString();
        }

        if (getIntent().getExtras().getSerializable("merchantId") != null) {
            merchantId = getIntent().getExtras().getSerializable("merchantId").toString();
        }

        if (getIntent().getExtras().getSerializable("desp") != null) {
            description = getIntent().getExtras().getSerializable("desp").toString();
        }


        // Key is Qr_ plus the transaction number, e.g. Qr_TX1 for merchantTxnNo TX1.
        qrCode = prefs.getString("Qr_" + merchantTxnNo, null);

        titleText = findViewById(R.id.txtTitle);
        statusView = findViewById(R.id.txnStatus);
        dateView = findViewById(R.id.dateIdValue);
        merchantRefNoView = findViewById(R.id.MerchantRefNoValue);
        paymentIdView = findViewById(R.id.paymentIdValue);

        // transPorC chooses the title: C gives Current Transaction, P gives Old Transaction,
        // anything else keeps the layout's title.
        if (transactionKind.equals("C")) {
            titleText.setText("Current Transaction");
        } else if (transactionKind.equals("P")) {
            titleText.setText("Old Transaction");
        }
        statusView.setText(description);
        dateView.setText(paymentDateTime);
        merchantRefNoView.setText(merchantTxnNo);
        paymentIdView.setText(paymentId);


    }

    /**
     * The caller passes the IDs from the server response, which shadow the fields, not the ones
     * shown on screen.
     */
    private void markRefunded(String merchantId, String merchantTxnNo) {
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        dbHelper.updateTransactionforRefund(merchantId, merchantTxnNo);
    }

    /**
     * Posts a REFUND for the shown transaction. The outcome reaches the SDK listener through
     * LannoNexSdk.onPaymentResponse.
     */
    public void RefundTransaction(View v) {
        try {
            final Context mContext = this.getApplicationContext();

            AsyncHttpClient client = new AsyncHttpClient();
            // 30-second connect and socket timeouts, with one retry after a 30-second wait.
            client.setConnectTimeout(30000);
            client.setMaxRetriesAndTimeout(1, 30000);
            client.setTimeout(30000);

            RequestParams params = new RequestParams();
            params.put("merchantID", merchantId);
            params.put("amount", qrCode);
            params.put("merchantTxnNo", merchantTxnNo);
            params.put("transactionType", "REFUND");
            // The refund reuses the shown transaction number both as its own merchantTxnNo and as
            // originalTxnNo.
            params.put("originalTxnNo", merchantTxnNo);

            // RequestParams renders itself as a form-encoded string, sent as the body with an
            // explicit content type.
            final StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

            // The callbacks dismiss this local copy, not whatever the static field holds when they
            // run.
            final ProgressDialog dialog = paydialog;
            dialog.show();

            client.post(mContext, APISettings.getApiSettings().getCheckPaymentStatus(), entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {


                // Both failure overloads report result code 3 with empty data and leave the popup
                // open.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dialog.dismiss();
                    super.onFailure(statusCode, headers, responseString, throwable);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    handleServerError(statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorParams) {
                    dialog.dismiss();
                    super.onFailure(statusCode, headers, throwable, errorParams);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    handleServerError(statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
                    SimpleDateFormat sdf = null;

                    dialog.dismiss();
                    try {
                        String responseCode = "";
                        String pgRespDescription = "";
                        String txnRespDescription = "";
                        String merchantTxnNo = "";
                        String merchantId = "";
                        String txnID = "";
                        String paymentDateTime = "";
                        String txnAuthID = "";
                        String txnStatus ="";

                        // has() guards each getString, which throws JSONException for a missing
                        // key.
                        if (responseObject.has("responseCode") && responseObject.getString("responseCode") != null) {
                            responseCode = responseObject.getString("responseCode");
                        }
                        if (responseObject.has("merchantTxnNo") && responseObject.getString("merchantTxnNo") != null) {
                            merchantTxnNo = responseObject.getString("merchantTxnNo");
                        }

                        if (responseObject.has("merchantId") && responseObject.getString("merchantId") != null) {
                            merchantId = responseObject.getString("merchantId");
                        }


                        if (responseObject.has("txnID") && responseObject.getString("txnID") != null) {
                            txnID = responseObject.getString("txnID");
                        }

                        if (responseObject.has("txnAuthId") && responseObject.getString("txnAuthId") != null) {
                            txnAuthID = responseObject.getString("txnAuthId");
                        }

                        if (responseObject.has("responseCode") && responseCode.equals("000")) {
                            if (responseObject.has("txnStatus") && responseObject.getString("txnStatus") != null) {
                                txnStatus = responseObject.getString("txnStatus");
                            }

                            if (responseObject.has("txnRespDescription") && responseObject.getString("txnRespDescription") != null) {
                                txnRespDescription = responseObject.getString("txnRespDescription");
                            }

                            if (responseObject.has("respDescription") && responseObject.getString("respDescription") != null) {
                                pgRespDescription = responseObject.getString("respDescription");
                            }

                            if (responseObject.has("paymentDateTime") && responseObject.getString("paymentDateTime") != null) {
                                paymentDateTime = responseObject.getString("paymentDateTime");
                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            }

                        } else {
                            txnStatus = "Fail";
                            if (responseObject.has("txnRespDescription") && responseObject.getString("txnRespDescription") != null) {
                                txnRespDescription = responseObject.getString("txnRespDescription");
                            }
                            if (responseObject.has("respDescription") && responseObject.getString("respDescription") != null) {
                                pgRespDescription = responseObject.getString("respDescription");
                            }
                            if (responseObject.has("paymentDateTime") && responseObject.getString("paymentDateTime") != null) {
                                paymentDateTime = responseObject.getString("paymentDateTime");
                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            }
                        }

                        // SUC marks the local row refunded, forwards every response field as a
                        // string extra with RESULT_OK, stores any new access token from the
                        // headers and closes.
                        if (txnStatus.equals("SUC")) {
                            markRefunded(merchantId,merchantTxnNo);


                            Map<String, Object> map = new HashMap<>();

                            map = Utility.toMap(responseObject);
                            Intent data = new Intent();
                            for (Object key : map.keySet()) {
                                data.putExtra(String.valueOf(key), String.valueOf(map.get(key)));
                            }
                            LannoNexSdk.onPaymentResponse(0, Activity.RESULT_OK, data);

                            Utility.updateAccessToken(getApplicationContext().getSharedPreferences("AppSdk", MODE_PRIVATE), headers);

                            finish();
                        }
                        // REJ also reports RESULT_OK but leaves the database alone, so the
                        // listener must read txnStatus from the data to tell it from success.
                        if (txnStatus.equals("REJ")) {
                            Map<String, Object> map = new HashMap<>();

                            map = Utility.toMap(responseObject);
                            Intent data = new Intent();
                            for (Object key : map.keySet()) {
                                data.putExtra(String.valueOf(key), String.valueOf(map.get(key)));
                            }
                            LannoNexSdk.onPaymentResponse(0, Activity.RESULT_OK, data);

                            Utility.updateAccessToken(getApplicationContext().getSharedPreferences("AppSdk", MODE_PRIVATE), headers);

                            finish();

                        } else if (txnStatus.equals("ERR")) {
                            //Error in Processing Transaction
                            Toast.makeText(getApplicationContext(), "Error in processing Transaction status ", Toast.LENGTH_LONG).show();

                        }

                    } catch (JSONException e) {
                        // A JSONException while reading the response reports result code 2 with
                        // empty data and closes the popup.
                        dialog.dismiss();
                        e.printStackTrace();
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        finish();
                    }
                }
            });
        } catch (Exception ex) {
            // Exceptions while building or sending the request are only printed; no result reaches
            // the SDK listener.
            ex.printStackTrace();
        }
    }

    private void handleForbidden() {

    }

    /**
     * Called after a failure callback has already reported result code 3; status 403 is routed to
     * handleForbidden.
     */
    private void handleServerError(int statusCode) {
        String errorString = "Server communication error - #" + statusCode;

        if (statusCode == 403) {
            handleForbidden();
        }
    }
}
