/*
 * On a button tap, fetches the distributor's gateway credentials with a Volley GET, stores them in
 * the Mprojectdetails preferences and starts a sale through cardHelper. The static setCommand and
 * setData hop onto the main thread through the static handler to update resultText. When setData
 * finds a card number in a successful result, it returns it to the calling activity under the
 * extra NUMBER with result code 601 and finishes.
 */
package com.norbelor.ezygas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.SessionManager;
import com.rennetix.lib.ResultData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card reading through the Rennetix reader. It fetches the distributor's MOSB credentials, saves
 * them, then starts a sale. The static fields let the static reader callbacks reach the latest
 * instance, and onCreate must set them first.
 */
public class Rennetix_card_Reader extends SmartLPG {
    private FrameLayout container;
    /**
     * Static so setCommand and setData can reach it; it holds the view from the most recent
     * onCreate.
     */
    static TextView resultText;
    /**
     * Application context, used for the toast in setData and handed to cardHelper.
     */
    private static Context context;
    /**
     * Created on the main thread in onCreate, so the Runnables posted to it run there.
     */
    private static Handler handler;
    TextView userIdText;
    Button cardButton;
    final JARClassConsNo cardHelper = new JARClassConsNo();
    /**
     * Passed as the transaction type to startCardTransaction.
     */
    String transactionType = "sale";
    SessionManager sessionManager;
    String distributorCode,merchantId,aggregatorId,statusCode,distName;
    /**
     * Receives setResult and finish from setData.
     */
    static Activity activity;
    /**
     * Created on the first request and reused afterwards; stays null if no request was made.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rennetix_card__reader);
        container = findViewById(R.id.frameContainer_new);
        resultText = findViewById(R.id.textView_card);
        userIdText = findViewById(R.id.textUserId);
        cardButton = findViewById(R.id.button_card);
        context = getApplicationContext();
        cardHelper.setContext(context);
        handler = new Handler();

        sessionManager = new SessionManager(this);
        activity = this;

        distributorCode = sessionManager.getDistributorCode();

        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSON_DATA_WEB_CALL_MOSAMBEECARD();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Stops the queue's dispatchers when the screen is destroyed.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    private void JSON_DATA_WEB_CALL_MOSAMBEECARD(){
        // Method 0 is Volley's GET, so every input travels in this query string and getParams
        // below is not sent as a body.
        String PROD_URL = "Aadhar/GetDistAadharCredentials?DistCode="+distributorCode+"&isactive=Y&GatewayFlag=MOSB";
        StringRequest stringRequest = new StringRequest(0, "https://lpg-service.example/webapi/api/"+PROD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        Log.i("activationresponse", "" + response);
                        try {
                            // Parse errors, including missing keys, show the Data Not Available
                            // toast.
                            JSON_PARSE_DATA_AFTER_WEBCALLMO(response);
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP error shows the connectivity message.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), Toast.LENGTH_SHORT).show();

                        Log.i("error",""+error.toString());
                    }

                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Rennetix_card_Reader.this);
        }
        // Caching is off, so each tap fetches fresh credentials.
        stringRequest.setShouldCache(false);
        // 20-second timeout with 0 retries: a slow server fails once and shows the error toast
        // instead of resending.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Shows a status text on resultText. The worker thread only posts to handler, so setText runs
     * on the main thread.
     */
    public static void setCommand(final String command) {
        System.out.println("command is in setCommand()-------------------" + command);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("textView.setText(command)---------------------" + command);
                        resultText.setText(command);
                    }
                });
            }
        };
        new Thread(runnable).start();
    }

    public static void setData(final ResultData result) {

        // One-element array because the inner Runnable can capture only effectively final locals
        // yet must assign the number.
        final String [] cardNo =new String[1];
        // A null result only clears the text.
        if ( result == null ) {
            resultText.setText("");
        } else {
            System.out.println("result.getTransactionData()-------" + result.getTransactionData());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultText.setText("Result: "+ result.getResult() + "\nReason code: " + result.getReasonCode() + "\nReason: " + result.getReason() + "\nTranaction Id: " + result.getTransactionId() + "\nTransactin amount: " + result.getAmount() + "\nTransactin data: " + result.getTransactionData());
                            try {

                                // Transaction data must be JSON with a cardNo field; otherwise
                                // cardNo[0] stays null and the activity stays open.
                                JSONObject jsonObject = new JSONObject(result.getTransactionData());
                                cardNo[0] = jsonObject.getString("cardNo");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            System.out.println("-----"+cardNo[0]);
                            if(String.valueOf(result.getResult())=="true" && cardNo[0] != null) {
                                Toast.makeText(context, ""+cardNo[0], Toast.LENGTH_LONG).show();

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("NUMBER",cardNo[0]);
                                activity.setResult(601,returnIntent);
                                Logger.log("zzz::qrcode::" + cardNo);
                                activity.finish();
                            }
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

    public void JSON_PARSE_DATA_AFTER_WEBCALLMO(String response) throws JSONException {

        String  JSON_ARRAY = "Data";


        JSONObject jsonObject =new JSONObject(response);
        // The key is read as spelled, StatuCode. A missing key throws JSONException, which the
        // caller turns into the Data Not Available toast; any value other than 1 ends without a
        // message.
        statusCode = jsonObject.getString("StatuCode");

        if (statusCode.equals("1")) {
            JSONArray array = jsonObject.getJSONArray(JSON_ARRAY);

            // Each Data entry overwrites the same preference keys and starts its own transaction.
            // With two entries, the second entry's values stay stored and startCardTransaction
            // runs twice.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                merchantId = json.getString("MID");
                aggregatorId = json.getString("AggregatorId");
                distName = json.getString("distname");

                // commit writes synchronously, so the values are stored before the transaction
                // starts.
                SharedPreferences.Editor mprojectdetails = this.getSharedPreferences("Mprojectdetails", Context.MODE_PRIVATE).edit();
                mprojectdetails.putString("MSPM_ID", merchantId);
                mprojectdetails.putString("MSPAgreegator_ID", aggregatorId);
                mprojectdetails.putString("MSPStatus", statusCode);
                mprojectdetails.putString("MSPDistributor_Name", distName);
                mprojectdetails.commit();

                resultText.setText(R.string.transaction);

                    cardHelper.startCardTransaction(transactionType, container, "00", "0");

            }
        }
    }
}
