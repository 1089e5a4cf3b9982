/*
 * Shows payment-method buttons for one refill order and sends the order details, read from intent
 * extras in onCreate, to the activity for the chosen method. UPI, Aadhaar and Bharat QR taps first
 * record a paymentType and fetch the distributor's gateway credentials through JSON_DATA_WEB_CALL.
 * JSON_PARSE_DATA_AFTER_WEBCALL then stores those credentials in shared preferences and, from
 * paymentType and the returned status, either warns or starts the next activity. The card button
 * opens a chooser; its second option sets paymentMode to 2, and when the session's MPOS matches
 * neither bank label, a second credentials fetch runs through JSON_DATA_WEB_CALL_RENNETIX and
 * JSON_PARSE_DATA_AFTER_WEBCALLMO. SMS invoice and e-wallet taps open their screens directly, and
 * both fetches share one lazily created Volley queue that onDestroy stops.
 */
package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.Rennetix.RennetixMainActivity;
import com.norbelor.ezygas.RennetixWallet.WalletActivity;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalPayment extends SmartLPG implements View.OnClickListener {

    /**
     * Status string from the last response of JSON_DATA_WEB_CALL. onCreate sets it to "-1" so that
     * comparisons never see null before a response arrives.
     */
    String statusCode;
    /**
     * Status from the last second-gateway response. It starts at "-1" from onCreate and is also
     * read by the wallet branch of startSelectedPaymentActivity.
     */
    String rennetixStatusCode;
    /**
     * 1 by default. Only the chooser's second item sets it to 2. The second-gateway parse, its
     * error listener and its JSON failure path all set it back to 1.
     */
    int paymentMode = 1;
    /**
     * When this is 2 and paymentMode is not, startSelectedPaymentActivity takes the wallet branch,
     * which sets it back to 1 on either outcome.
     */
    int walletFlag = 1;
    int state = 1;
    /**
     * The destination for the next credentials response: "2" Aadhaar, "3" UPI, "4" Bharat QR, each
     * set in onClick just before the fetch. The default "1" matches no branch in
     * JSON_PARSE_DATA_AFTER_WEBCALL.
     */
    String paymentType = "1";
    SessionManager sessionManager;
    private Button upiPaymentButton;
    private Button aadharPaymentButton;
    private Button bharatPaymentButton;
    /**
     * Most of these are filled from intent extras in onCreate and forwarded unchanged to the next
     * activity. rennetixMid comes from the second-gateway response instead.
     */
    String actualProdPrice, consumerNo, consFlag, cashMemoNo, ewalletSmartCardNo, quantity, ucid, lpgWeight, rennetixMid;
    String consumerNumber;
    String smartCardNo;
    String closeType;
    String eligibleDiscount;
    String distributorCode;
    String distributorMid;
    String aggregatorId;
    String distributorName;
    /**
     * A new dialog is created for each online-method tap, and either listener of
     * JSON_DATA_WEB_CALL dismisses it. The second-gateway fetch does not use it.
     */
    ProgressDialog progressDialog;
    private Button cardButton, ewalletButton;
    String discount, availableBalance;
    private Button smsInvoiceButton;
    String rennetixAggregatorId;
    String rennetixDistributorName;
    /**
     * Created on the first fetch and reused by both fetch methods, then stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Closes this screen when a Constants.ACTION_HOME broadcast arrives while it is registered,
     * that is, between onResume and onDestroy.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Asks the server for the active gateway credentials of distributorCode, which comes from the
     * session, with an empty MID filter. Volley delivers the result on the main thread. A body
     * that is not valid JSON, or one without StatuCode, only produces a toast; a network failure
     * or timeout only produces the connection message.
     */
    private void JSON_DATA_WEB_CALL() {
        String activation_request_url = "Aadhar/GetDistAadharCredentials?DistCode=" + distributorCode + "&MID=&IsActive=y";
        String PROD_URL = "https://lpg-api.example/webapi/api/" + activation_request_url;
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, PROD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String myURL = "https://lpg-api.example/webapi/api/" + activation_request_url;
                        System.out.println(myURL);

                        Log.i("activationresponse", "" + response);
                        // The dialog is dismissed before parsing, so it closes even when parsing
                        // throws or starts another activity.
                        progressDialog.dismiss();
                        try {
                            JSON_PARSE_DATA_AFTER_WEBCALL(response);
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), Toast.LENGTH_SHORT).show();
                        Log.i("error", "" + error.toString());
                        // Dismissing here returns the screen to a usable state after a failed or
                        // timed-out request.
                        progressDialog.dismiss();
                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // The queue is created lazily so that both fetch methods share a single instance.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(DigitalPayment.this);
        }
        // Caching is off, so every tap asks the server for the current credential status instead
        // of reusing an earlier answer.
        stringRequest.setShouldCache(false);
        // 20000 ms timeout, 0 retries and backoff multiplier 1.0 give one attempt that fails after
        // about 20 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        requestQueue.add(stringRequest);

    }
    /**
     * Uses the same endpoint filtered by GatewayFlag MOSB and is called only from
     * startSelectedPaymentActivity. It shows no progress dialog. Its error paths reset paymentMode
     * to 1, so a failed attempt does not leave the mode at 2 for the next response.
     */
    private void JSON_DATA_WEB_CALL_RENNETIX() {
        String activation_request_url = "Aadhar/GetDistAadharCredentials?DistCode=" + distributorCode + "&isactive=Y&GatewayFlag=MOSB";
        String PROD_URL = "https://lpg-api.example/webapi/api/" + activation_request_url;

        final StringRequest stringRequest = new StringRequest(Request.Method.GET, PROD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("activationresponse", "" + response);

                        try {
                            JSON_PARSE_DATA_AFTER_WEBCALLMO(response);
                        } catch (JSONException e) {
                            paymentMode = 1;
                            Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), Toast.LENGTH_SHORT).show();
                        Log.i("error", "" + error.toString());
                        paymentMode = 1;
                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(DigitalPayment.this);
        }
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        requestQueue.add(stringRequest);

    }

    /**
     * Parses a body shaped as {"StatuCode": ..., "Data": [...]}; getString throws JSONException if
     * StatuCode is absent, and the caller turns that into a toast. For example, StatuCode "1" with
     * paymentType "3" saves the credentials and opens UPIPayment, while StatuCode "0" with the
     * same type shows the UPI warning. Any status other than "0" opens the activity, not only "1".
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        statusCode = jsonObject.getString("StatuCode");
        if (statusCode.equals("1")) {
            JSONArray jsonArray = jsonObject.getJSONArray("Data");
            // Each Data entry overwrites the three fields, so only the last entry is saved. With
            // an empty array the loop does not run, and whatever the fields held before is saved.
            for(int i=0;i<jsonArray.length();i++)
            {
                JSONObject c=jsonArray.getJSONObject(i);
                distributorMid=c.getString("MID");
                aggregatorId=c.getString("AggregatorId");
                distributorName=c.getString("distname");
            }
            SharedPreferences pref = getSharedPreferences("projectdetailsxyz", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("SPM_ID", distributorMid);
            editor.putString("SPAgreegator_ID", aggregatorId);
            editor.putString("SPStatus", statusCode);
            editor.putString("SPDistributor_Name", distributorName);
            // commit writes to disk synchronously before any activity is started below.
            editor.commit();

        }
        //For AADHAR PAYMENT
        if (paymentType.equals("2")) {
            // Status "0" means this distributor has no credentials for Aadhaar payment, so a
            // warning is shown and nothing is started.
            if (statusCode.equals("0")) {
                showCustomAlertDialognew(getResources().getString(R.string.WARNING),""+getResources().getString(R.string.Aadharpaymentnotavailableforthisdistributor),getResources().getString(R.string.Ok));
            } else {


                System.out.printf("Aadhar Payment", actualProdPrice, consumerNumber, closeType, eligibleDiscount, consFlag, cashMemoNo, smartCardNo, quantity, ucid);
                Intent intent = new Intent(DigitalPayment.this, AadharPayment.class);
                // Order extras are forwarded under the same keys that onCreate reads from its own
                // intent.
                intent.putExtra("actualProdPrice", actualProdPrice);
                intent.putExtra("Consumer_number", consumerNumber);
                intent.putExtra("close_type", closeType);
                intent.putExtra("eligible_discount", eligibleDiscount);
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoNo", cashMemoNo);
                intent.putExtra("smartCardno", smartCardNo);
                intent.putExtra("quantity", quantity);
                intent.putExtra("ucid", ucid);
                intent.putExtra("lpgweight", lpgWeight);
                System.out.printf("Aadhar Payment", actualProdPrice, consumerNumber, closeType, eligibleDiscount, consFlag, cashMemoNo, smartCardNo, quantity, ucid);

                startActivity(intent);
            }
        }
        // For UPi Payment
        if (paymentType.equals("3")) {
            if (statusCode.equals("0")) {
                showCustomAlertDialognew(getResources().getString(R.string.WARNING),""+getResources().getString(R.string.UPIpaymentnotavailableforthisdistributor),getResources().getString(R.string.Ok));

            } else {

                System.out.printf("LannoNexUPI Payment", actualProdPrice, consumerNumber, closeType, eligibleDiscount, consFlag, cashMemoNo, smartCardNo, quantity, ucid);
                Intent intent = new Intent(DigitalPayment.this, UPIPayment.class);
                intent.putExtra("actualProdPrice", actualProdPrice);
                intent.putExtra("Consumer_number", consumerNumber);
                intent.putExtra("close_type", closeType);
                intent.putExtra("eligible_discount", eligibleDiscount);
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoNo", cashMemoNo);
                intent.putExtra("smartCardno", smartCardNo);
                intent.putExtra("lpgweight", lpgWeight);
                intent.putExtra("quantity", quantity);
                intent.putExtra("ucid", ucid);
                startActivity(intent);

            }
        }

//For Bharat qr Payment
        if (paymentType.equals("4")) {
            // Same rule as the other two methods: "0" warns and any other status opens
            // BhartQrPayment.
            if (statusCode.equals("0")) {
                showCustomAlertDialognew(getResources().getString(R.string.WARNING),""+getResources().getString(R.string.BharatQRpaymentnotavailableforthisdistributor),getResources().getString(R.string.Ok));

            } else {
                System.out.printf("BharatQr Payment", actualProdPrice, consumerNumber, closeType, eligibleDiscount, consFlag, cashMemoNo, smartCardNo, quantity, ucid);
                Intent intent = new Intent(DigitalPayment.this, BhartQrPayment.class);
                intent.putExtra("actualProdPrice", actualProdPrice);
                intent.putExtra("Consumer_number", consumerNumber);
                intent.putExtra("close_type", closeType);
                intent.putExtra("eligible_discount", eligibleDiscount);
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoNo", cashMemoNo);
                intent.putExtra("smartCardno", smartCardNo);
                intent.putExtra("lpgweight", lpgWeight);
                intent.putExtra("quantity", quantity);
                intent.putExtra("ucid", ucid);
                startActivity(intent);

            }
        }


    }
    /**
     * Handles the second-gateway credentials response. On status "1", every Data entry is written
     * and committed to "Mprojectdetails" inside the loop, together with consumerNo, so the last
     * entry is what remains. Only when paymentMode is 2 does it then warn on "0" or start
     * RennetixMainActivity on any other status.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALLMO(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        rennetixStatusCode = jsonObject.getString("StatuCode");
        if (rennetixStatusCode.equals("1")) {
            JSONArray jsonArray = jsonObject.getJSONArray("Data");
            for(int i=0;i<jsonArray.length();i++)
            {
                JSONObject c=jsonArray.getJSONObject(i);
                rennetixMid=c.getString("MID");
                rennetixAggregatorId=c.getString("AggregatorId");
                rennetixDistributorName=c.getString("distname");
                SharedPreferences pref = getSharedPreferences("Mprojectdetails", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("MSPM_ID", rennetixMid);
                editor.putString("MSPAgreegator_ID", rennetixAggregatorId);
                editor.putString("MSPStatus", rennetixStatusCode);
                editor.putString("MSPDistributor_Name", rennetixDistributorName);
                editor.putString("MSPconsumerNo",consumerNo);
                editor.commit();
            }

        }

        //For Rennetix
        if (paymentMode == 2) {
            if (rennetixStatusCode.equals("0"))  {
                // paymentMode is reset on both outcomes, so another chooser selection must set it
                // to 2 again before a later response starts anything.
                paymentMode = 1;
                showCustomAlertDialognew(getResources().getString(R.string.WARNING),""+getResources().getString(R.string.Mosambeepaymentnotavailableforthisdistributor),getResources().getString(R.string.Ok));
            } else {
                paymentMode = 1;
                Intent intent = new Intent(DigitalPayment.this, RennetixMainActivity.class);
                intent.putExtra("actualProdPrice", actualProdPrice);
                intent.putExtra("consflag", consFlag);
                intent.putExtra("Consumer_number", consumerNumber);
                // selectedCard is fixed to "Rennetix" here, whatever label was passed to
                // startSelectedPaymentActivity.
                intent.putExtra("selectedCard", "Rennetix");
                intent.putExtra("smartCardno", smartCardNo);
                intent.putExtra("discount", discount);
                intent.putExtra("eligible_discount", eligibleDiscount);
                intent.putExtra("close_type", closeType);
                intent.putExtra("available_balance", availableBalance);
                intent.putExtra("cashMemoNo", cashMemoNo);
                intent.putExtra("lpgweight", lpgWeight);
                intent.putExtra("quantity", quantity);
                intent.putExtra("ucid", ucid);
                startActivity(intent);

            }
        }


    }

    /**
     * Card opens the chooser. The three online methods show a progress dialog and fetch
     * credentials, and the destination is started later from the response, not here. SMS invoice
     * and e-wallet start their activities immediately.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card:
                showRadioAlertDialog();
                break;
            case R.id.upi_payment:
                // paymentType must be set before the fetch because the response handler reads it
                // to pick the destination.
                paymentType = "3";
                // The field now points to this new dialog, which is the one the listener
                // dismisses.
                progressDialog = new ProgressDialog(DigitalPayment.this);
                progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
                progressDialog.show();
                JSON_DATA_WEB_CALL();
                break;
            case R.id.aadhar_payment:
                paymentType = "2";
                progressDialog = new ProgressDialog(DigitalPayment.this);
                progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
                progressDialog.show();
                JSON_DATA_WEB_CALL();
                break;

            case R.id.bharatqr_payment:
                paymentType = "4";
                progressDialog = new ProgressDialog(DigitalPayment.this);
                progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
                progressDialog.show();
                JSON_DATA_WEB_CALL();

                break;
            case R.id.smsInvoice:
                System.out.printf("SmsInvoice Payment", actualProdPrice);
                // Only the price and the consumer number are passed to SMSInvoice.
                Intent smsIntent = new Intent(DigitalPayment.this, SMSInvoice.class);
                smsIntent.putExtra("actualProdPrice", actualProdPrice);
                smsIntent.putExtra("Consumer_number", consumerNumber);
                System.out.printf("SmsInvoice Payment", actualProdPrice);
                startActivity(smsIntent);
                break;
            case R.id.ewallet:
                System.out.printf("Wallet Payment", actualProdPrice, consumerNo, consFlag, ewalletSmartCardNo, quantity, ucid);
                // The e-wallet screen gets consumerNo, read from the "consumerNo" extra, where the
                // other methods pass consumerNumber from "Consumer_number".
                Intent walletIntent = new Intent(DigitalPayment.this, SelectEwallet.class);
                walletIntent.putExtra("actualProdPrice", actualProdPrice);
                walletIntent.putExtra("consumerNo", consumerNo);
                walletIntent.putExtra("consflag", consFlag);
                walletIntent.putExtra("smartCardno", smartCardNo);
                walletIntent.putExtra("quantity", quantity);
                walletIntent.putExtra("ucid", ucid);
                System.out.printf("Wallet Payment", actualProdPrice, consumerNo, consFlag, ewalletSmartCardNo, quantity, ucid);
                startActivity(walletIntent);
                break;
        }
    }

    /**
     * Reads the order extras. distributorCode is taken from the session, not the intent, and is
     * concatenated into both request URLs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digitalpayment);
        statusCode="-1";
        rennetixStatusCode="-1";
        sessionManager = new SessionManager(DigitalPayment.this);
        cardButton = findViewById(R.id.card);
        ewalletButton = findViewById(R.id.ewallet);
        smsInvoiceButton = findViewById(R.id.smsInvoice);
        upiPaymentButton = findViewById(R.id.upi_payment);
        aadharPaymentButton = findViewById(R.id.aadhar_payment);
        bharatPaymentButton = findViewById(R.id.bharatqr_payment);

        actualProdPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNumber = getIntent().getStringExtra("Consumer_number");
        closeType = getIntent().getStringExtra("close_type");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        consFlag = getIntent().getStringExtra("consflag");
        cashMemoNo = getIntent().getStringExtra("cashMemoNo");
        smartCardNo = getIntent().getStringExtra("smartCardno");
        quantity = getIntent().getStringExtra("quantity");
        ucid = getIntent().getStringExtra("ucid");
        consumerNo = getIntent().getStringExtra("consumerNo");
        availableBalance = getIntent().getStringExtra("available_balance");
        discount = getIntent().getStringExtra("str_discount");
        cashMemoNo = getIntent().getStringExtra("cashMemoNo");
        // Read once here, so a distributor change in the session takes effect only for a new
        // instance of this screen.
        distributorCode = sessionManager.getDistributorCode();
        lpgWeight = getIntent().getStringExtra("lpgweight");
        cardButton.setOnClickListener(this);
        ewalletButton.setOnClickListener(this);
        smsInvoiceButton.setOnClickListener(this);
        upiPaymentButton.setOnClickListener(this);
        aadharPaymentButton.setOnClickListener(this);
        bharatPaymentButton.setOnClickListener(this);

    }

    /**
     * Unregisters the receiver registered in onResume and stops the shared queue's dispatchers, if
     * a queue was ever created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * The receiver is registered each time the screen resumes, so an ACTION_HOME broadcast closes
     * it whenever it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }

    /**
     * Two-item chooser. Item 0 passes "Debit Card". Item 1 sets paymentMode to 2 before the call,
     * so when the MPOS is neither bank, startSelectedPaymentActivity runs the second-gateway
     * fetch. The dialog is dismissed after either item.
     */
    public void showRadioAlertDialog() {
        final CharSequence[] items = {getResources().getString(R.string.ObroNex),getResources().getString(R.string.RennetixPaymen)};
        showCustomRadioDialogWithListener(getResources().getString(R.string.SelectPaymentTyp), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        startSelectedPaymentActivity("Debit Card");
                        break;
                    case 1:
                        paymentMode = 2;
                        startSelectedPaymentActivity("Rennetix Payment");
                        break;
                }
                radioDialog.dismiss();
            }
        });
    }

    /**
     * Routes on the MPOS stored in the session: the SBI labels open PaymentObroNex and the ICICI
     * labels open PaymentPogo, each with the chosen card label. Neither bank branch changes
     * paymentMode. With any other MPOS, paymentMode 2 triggers the second-gateway fetch,
     * walletFlag 2 takes the wallet branch, and otherwise a toast asks the user to select a bank
     * MPOS.
     */
    public void startSelectedPaymentActivity(String selectedCard) {
        // Each bank is matched by two spellings of its label, and either spelling routes the same
        // way. getMPOS must not return null, or equals throws.
        if(sessionManager.getMPOS().equals("SBI Bank") || sessionManager.getMPOS().equals("एसबीआय बँक")) {
            Intent intent = new Intent(DigitalPayment.this, PaymentObroNex.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("consumerNo", consumerNumber);
            intent.putExtra("selectedCard", selectedCard);
            intent.putExtra("smartCardno", smartCardNo);
            intent.putExtra("discount", discount);
            intent.putExtra("eligible_discount", eligibleDiscount);
            intent.putExtra("close_type", closeType);
            intent.putExtra("available_balance", availableBalance);
            intent.putExtra("lpgweight", lpgWeight);
            intent.putExtra("quantity", quantity);
            intent.putExtra("ucid", ucid);

            startActivity(intent);
        }else if (sessionManager.getMPOS().equals("ICICI Bank") || sessionManager.getMPOS().equals("आय सी आय सी आय बँक")) {
            Intent intent = new Intent(DigitalPayment.this, PaymentPogo.class);
            intent.putExtra("actualProdPrice", actualProdPrice);
            intent.putExtra("consflag", consFlag);
            intent.putExtra("consumerNo", consumerNumber);
            intent.putExtra("selectedCard", selectedCard);
            intent.putExtra("smartCardno", smartCardNo);
            intent.putExtra("discount", discount);
            intent.putExtra("eligible_discount", eligibleDiscount);
            intent.putExtra("close_type", closeType);
            intent.putExtra("available_balance", availableBalance);
            intent.putExtra("lpgweight", lpgWeight);
            intent.putExtra("quantity", quantity);
            intent.putExtra("ucid", ucid);
            System.out.printf("ICICI Payment", actualProdPrice, consFlag, consumerNo, selectedCard, smartCardNo, discount, eligibleDiscount, closeType, availableBalance, quantity, ucid);
            startActivity(intent);
        }else {
            //for rennetix

            if(paymentMode == 2){
                // Nothing is started here. JSON_PARSE_DATA_AFTER_WEBCALLMO starts
                // RennetixMainActivity when the response allows it.
                JSON_DATA_WEB_CALL_RENNETIX();
            }else if (walletFlag == 2) {
                JSON_DATA_WEB_CALL_RENNETIX();
                if (rennetixStatusCode.equals("0"))  {
                    // walletFlag is reset on both outcomes, so the wallet branch runs only once
                    // per setting.
                    walletFlag = 1;
                    showCustomAlertDialognew(getResources().getString(R.string.WARNING),""+getResources().getString(R.string.Mosambeepaymentnotavailableforthisdistributor),getResources().getString(R.string.Ok));
                } else {
                    walletFlag=1;
                    Intent intent = new Intent(DigitalPayment.this, WalletActivity.class);
                    intent.putExtra("actualProdPrice", actualProdPrice);
                    intent.putExtra("consflag", consumerNumber);
                    intent.putExtra("consumerNo", consumerNo);
                    intent.putExtra("selectedCard", selectedCard);
                    intent.putExtra("smartCardno", smartCardNo);
                    intent.putExtra("discount", discount);
                    intent.putExtra("eligible_discount", eligibleDiscount);
                    intent.putExtra("close_type", closeType);
                    intent.putExtra("available_balance", availableBalance);
                    intent.putExtra("cashMemoNo", cashMemoNo);
                    intent.putExtra("quantity", quantity);
                    intent.putExtra("ucid", ucid);
                    startActivity(intent);
                }
            }else {
                showToastMsg(getResources().getString(R.string.SelectBankMPOS));
            }
        }
    }

}
