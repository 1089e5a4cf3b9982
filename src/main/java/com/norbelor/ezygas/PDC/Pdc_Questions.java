/*
 * An Android screen that lists the stored delivery-check questions, gathers the chosen answers
 * when the submit button is tapped and posts them to the SetPDCDetails web API with the order
 * details and a location fix. onCreate reads the order extras and loads the questions; onClick
 * fills the answer arrays, checks that every question is answered and that a location provider is
 * on, then calls Datasend. On a success reply the OK button sends the user back to the PDC menu
 * when there is no paymentflag, otherwise on to weighing, display or payment. Each next screen
 * receives the same order extras that arrived here.
 */
package com.norbelor.ezygas.PDC;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.DisplayActivity;
import com.norbelor.ezygas.Payment;
import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * locationManager, isGPSEnabled, isNetworkEnabled and showCustomAlertDialogWithListener are used
 * below but not declared in this class, so they come from SmartLPG.
 */
public class Pdc_Questions extends SmartLPG implements View.OnClickListener {
    ArrayList<Question> questionItems;
    SessionManager sessionManager;
    /**
     * Filled once in onCreate from the local data source; onClick reads each Question's chosen and
     * correct answer back from this list by position.
     */
    ArrayList<Question> questions;
    public RecyclerView recyclerViewm;
    Button submitButton;
    public String Devid;
    /**
     * Stay 0 until a location is obtained, and keep the last fix across taps because they are only
     * overwritten when a new location is non-null.
     */
    double latitude = 0, longitude = 0;
    AppLocationService locationService;
    ProgressDialog progressDialog;
    /**
     * Order and customer values read from the launching intent in onCreate, sent as request
     * parameters and copied into the next screen's intent.
     */
    String consFlag, actualProdPrice, consumerNo, cashMemoNo, transactionRef, consumerNumber, cashMemoDate, smartCardNo, discount, eligibleDiscount, closeType, availableBalance, vendorName, paymentType, quantity, ucid, paymentFlag, paymentVendor, weightPrompt;
    /**
     * missingAnswer is a 0/1 flag set in onClick; questionCount is the size of the question list
     * at the last tap.
     */
    int missingAnswer = 0, questionCount;
    /**
     * Ten slots map to the Q1 to Q10 form fields, so the list is expected to hold at most ten
     * questions; unused slots are padded with empty strings.
     */
    String[] answers = new String[10];
    /**
     * Ten slots map to the CA1 to CA10 form fields, filled in the same order as answers.
     */
    String[] correctAnswers = new String[10];
    private RequestQueue requestQueue;


    /**
     * Posts the answers and order details, shows a blocking progress dialog while the request
     * runs, and on success decides which screen comes next.
     */
    public void Datasend() {
        progressDialog = new ProgressDialog(Pdc_Questions.this);
        progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
        progressDialog.show();
        // Volley sends the map from getParams as a form-encoded POST body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/webapi/api/SetPDCDetails", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("activationresponse", "" + response);
                        try {
                            // The dialog is dismissed before parsing, so it goes away even when
                            // the reply is not valid JSON or lacks a key.
                            progressDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException if any of these three keys is
                            // missing; the catch below then only prints the stack trace and no
                            // dialog or toast appears.
                            String StatuCode = jsonObject.getString("StatuCode");
                            String StatuFlag = jsonObject.getString("Status");
                            String ResMessage = jsonObject.getString("Message");

                            Log.i("StatuCod", "" + StatuFlag);

                            // Success means StatuCode is the text "1"; for example
                            // {"StatuCode":"1","Status":"...","Message":"Saved"} shows the success
                            // dialog with "Saved", and any other code shows Message as a toast.
                            if (StatuCode.equals(String.valueOf(1))) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(Pdc_Questions.this);
                                builder.setTitle(getResources().getString(R.string.Success));
                                builder.setMessage(ResMessage);
                                // Not cancelable, so the only way out is the OK button, whose
                                // handler carries out the routing.
                                builder.setCancelable(false);
                                builder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Routing happens only after the user presses OK.
                                        dialogInterface.dismiss();


                                        final StringBuilder result = new StringBuilder();
                                        // weightPrompt comes from the "pdcweight" preferences and
                                        // defaults to " " when unset. The weighing question is
                                        // therefore asked only when the stored value is "y" or
                                        // "Y". A check from the PDC menu has no order (no
                                        // paymentflag): it ends here, back on that menu.
                                        if (paymentFlag == null) {
                                            // CLEAR_TOP with SINGLE_TOP returns to an existing
                                            // menu instance and removes the screens above it, this
                                            // one included.
                                            startActivity(new Intent(getApplicationContext(), CardReaderMainMenu_PDC.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                        } else if (weightPrompt.equalsIgnoreCase("y")) {
                                            // Weighing prompt: YES opens the weighing screen and
                                            // NO takes the same path as when no prompt is
                                            // configured.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Pdc_Questions.this);
                                            builder.setTitle(getResources().getString(R.string.weight));
                                            builder.setMessage(getResources().getString(R.string.weighttext));
                                            // Also not cancelable, so the user has to choose YES
                                            // or NO.
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // The weighing screen receives the full set of order
                                                    // extras, including paymentflag and payment_type, so
                                                    // it can continue the same flow.
                                                    Intent intent = new Intent(getApplicationContext(), WeightLPG.class);
                                                    intent.putExtra("actualProdPrice", actualProdPrice);
                                                    intent.putExtra("consumerNo", consumerNo);
                                                    intent.putExtra("consflag", consFlag);
                                                    intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
                                                    intent.putExtra("transationRef", transactionRef);
                                                    intent.putExtra("Consumer_Number", consumerNumber);
                                                    intent.putExtra("CashMemoDate", cashMemoDate);
                                                    intent.putExtra("smartcardno", smartCardNo);
                                                    intent.putExtra("discount", discount);
                                                    intent.putExtra("eligible_discount", eligibleDiscount);
                                                    intent.putExtra("close_type", closeType);
                                                    intent.putExtra("available_balance", availableBalance);
                                                    intent.putExtra("quantity", quantity);
                                                    intent.putExtra("ucid", ucid);
                                                    intent.putExtra("paymentflag", paymentFlag);
                                                    intent.putExtra("PaymentVendor", paymentVendor);
                                                    intent.putExtra("payment_type", paymentType);
                                                    startActivity(intent);
                                                }
                                            });


                                            builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                    // Same split as the no-prompt branch: payment type
                                                    // "A" in any case goes to DisplayActivity and every
                                                    // other value goes to Payment.
                                                    if (paymentType.equalsIgnoreCase("A")) {
                                                        Intent intent = new Intent(getApplicationContext(), DisplayActivity.class);
                                                        intent.putExtra("actualProdPrice", actualProdPrice);
                                                        intent.putExtra("consumerNo", consumerNo);
                                                        intent.putExtra("consflag", consFlag);
                                                        intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
                                                        intent.putExtra("transationRef", transactionRef);
                                                        intent.putExtra("Consumer_Number", consumerNumber);
                                                        intent.putExtra("CashMemoDate", cashMemoDate);
                                                        intent.putExtra("smartcardno", smartCardNo);
                                                        intent.putExtra("discount", discount);
                                                        intent.putExtra("eligible_discount", eligibleDiscount);
                                                        intent.putExtra("close_type", closeType);
                                                        intent.putExtra("available_balance", availableBalance);
                                                        intent.putExtra("quantity", quantity);
                                                        intent.putExtra("ucid", ucid);
                                                        intent.putExtra("paymentflag", paymentFlag);
                                                        intent.putExtra("PaymentVendor", paymentVendor);
                                                        intent.putExtra("payment_type", paymentType);
                                                        startActivity(intent);
                                                    } else {
                                                        // The Payment intent carries the same extras as the
                                                        // DisplayActivity one except PaymentVendor.
                                                        Intent intent = new Intent(getApplicationContext(), Payment.class);
                                                        intent.putExtra("actualProdPrice", actualProdPrice);
                                                        intent.putExtra("consumerNo", consumerNo);
                                                        intent.putExtra("consflag", consFlag);
                                                        intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
                                                        intent.putExtra("transationRef", transactionRef);
                                                        intent.putExtra("Consumer_Number", consumerNumber);
                                                        intent.putExtra("CashMemoDate", cashMemoDate);
                                                        intent.putExtra("smartcardno", smartCardNo);
                                                        intent.putExtra("discount", discount);
                                                        intent.putExtra("eligible_discount", eligibleDiscount);
                                                        intent.putExtra("close_type", closeType);
                                                        intent.putExtra("available_balance", availableBalance);
                                                        intent.putExtra("quantity", quantity);
                                                        intent.putExtra("ucid", ucid);
                                                        intent.putExtra("paymentflag", paymentFlag);
                                                        intent.putExtra("payment_type", paymentType);
                                                        startActivity(intent);
                                                    }

                                                }
                                            });
                                            builder.create().show();
                                        } else {
                                            // No weighing prompt: the next screen is chosen from
                                            // payment_type alone, with "A" for DisplayActivity.
                                            if (paymentType.equalsIgnoreCase("A")) {
                                                Intent intent = new Intent(getApplicationContext(), DisplayActivity.class);
                                                intent.putExtra("actualProdPrice", actualProdPrice);
                                                intent.putExtra("consumerNo", consumerNo);
                                                intent.putExtra("consflag", consFlag);
                                                intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
                                                intent.putExtra("transationRef", transactionRef);
                                                intent.putExtra("Consumer_Number", consumerNumber);
                                                intent.putExtra("CashMemoDate", cashMemoDate);
                                                intent.putExtra("smartcardno", smartCardNo);
                                                intent.putExtra("discount", discount);
                                                intent.putExtra("eligible_discount", eligibleDiscount);
                                                intent.putExtra("close_type", closeType);
                                                intent.putExtra("available_balance", availableBalance);
                                                intent.putExtra("quantity", quantity);
                                                intent.putExtra("ucid", ucid);
                                                intent.putExtra("paymentflag", paymentFlag);
                                                intent.putExtra("PaymentVendor", paymentVendor);
                                                intent.putExtra("payment_type", paymentType);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(getApplicationContext(), Payment.class);
                                                intent.putExtra("actualProdPrice", actualProdPrice);
                                                intent.putExtra("consumerNo", consumerNo);
                                                intent.putExtra("consflag", consFlag);
                                                intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
                                                intent.putExtra("transationRef", transactionRef);
                                                intent.putExtra("Consumer_Number", consumerNumber);
                                                intent.putExtra("CashMemoDate", cashMemoDate);
                                                intent.putExtra("smartcardno", smartCardNo);
                                                intent.putExtra("discount", discount);
                                                intent.putExtra("eligible_discount", eligibleDiscount);
                                                intent.putExtra("close_type", closeType);
                                                intent.putExtra("available_balance", availableBalance);
                                                intent.putExtra("quantity", quantity);
                                                intent.putExtra("ucid", ucid);
                                                intent.putExtra("paymentflag", paymentFlag);
                                                intent.putExtra("payment_type", paymentType);
                                                startActivity(intent);
                                            }

                                        }

                                    }
                                });
                                builder.create().show();
                            } else {
                                // A non-success code leaves the user on the questions so they can
                                // change answers and submit again.
                                progressDialog.dismiss();
                                Toast.makeText(Pdc_Questions.this, "" + ResMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors close the dialog and show the Volley error
                        // text; nothing is retried.
                        progressDialog.dismiss();
                        Toast.makeText(Pdc_Questions.this, " " + error, Toast.LENGTH_LONG).show();
                    }
                }

        )

        {
            @Override
            protected Map<String, String> getParams() {
                // Called by Volley when the request is sent, so it reads the answers, arrays and
                // coordinates as they stand at that moment.
                Map<String, String> params = new HashMap<>();
                params.put("DistCode", sessionManager.getDistributorCode());
                params.put("ConsNo", consumerNumber);
                // The smart card number is sent only when consflag is "A" in any case; for other
                // consumer types ScNo goes as an empty value.
                if (consFlag.equalsIgnoreCase("A")) {
                    params.put("ScNo", smartCardNo);
                } else {
                    params.put("ScNo", "");
                }

                params.put("UID", ucid);
                params.put("DBCode", sessionManager.getDeliveryBoyCode());
                params.put("AreaCode", "");
                params.put("AreaName", "");
                // Values come from onClick, and slots beyond the question count hold "" from the
                // padding loop.
                params.put("Q1", answers[0]);
                params.put("Q2", answers[1]);
                params.put("Q3", answers[2]);
                params.put("Q4", answers[3]);
                params.put("Q5", answers[4]);
                params.put("Q6", answers[5]);
                params.put("Q7", answers[6]);
                params.put("Q8", answers[7]);
                params.put("Q9", answers[8]);
                params.put("Q10", answers[9]);
                // Correct answers are sent beside the given answers for each of the ten questions.
                params.put("CA1", correctAnswers[0]);
                params.put("CA2", correctAnswers[1]);
                params.put("CA3", correctAnswers[2]);
                params.put("CA4", correctAnswers[3]);
                params.put("CA5", correctAnswers[4]);
                params.put("CA6", correctAnswers[5]);
                params.put("CA7", correctAnswers[6]);
                params.put("CA8", correctAnswers[7]);
                params.put("CA9", correctAnswers[8]);
                params.put("CA10", correctAnswers[9]);
                // CreatedBy reuses the delivery boy code from the session, while UpdatedBy,
                // AreaCode and AreaName are sent empty.
                params.put("CashMemoNo", cashMemoNo);
                params.put("CreatedBy", sessionManager.getDeliveryBoyCode());
                params.put("UpdatedBy", "");
                params.put("ReqeSource", "RD");
                // String.valueOf of a double gives text such as "0.0" when no fix was ever
                // obtained, or "12.9716" for a real one.
                params.put("Latitude", String.valueOf(latitude));
                params.put("Longitude", String.valueOf(longitude));
                return params;
            }
        };
        // One request queue is created on the first submission, reused afterwards and stopped in
        // onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(Pdc_Questions.this);
        }
        // The request runs on Volley's worker threads and the listeners are called back on the
        // main thread.
        requestQueue.add(stringRequest);
    }

    @Override
    public void onClick(View view) {
        // Read at each tap so that the loops below match the current list size.
        questionCount = questions.size();
        // Cleared here so that an answer missing on an earlier tap does not block a later one.
        missingAnswer = 0;
        for (int f = 0; f < questionCount; f++) {
            // getAnser's result goes through String.valueOf, so an answer object becomes its text
            // form and a null becomes "null".
            answers[f] = String.valueOf(questions.get(f).getAnser());
            // String.valueOf turns a null answer into the text "null", so this check marks a
            // question with no selection. The flag is reset at the start of every tap.
            if (answers[f].equalsIgnoreCase("null")) {
                missingAnswer = 1;
            }
            // Stored for every question, answered or not, so that CA slots line up with Q slots.
            correctAnswers[f] = String.valueOf(questions.get(f).getCorrectAnswer());
        }
        // pad the unused slots of the ten answer fields with empty values
        int h = questionCount;
        // Runs 10 minus questionCount times starting at index questionCount; with 7 questions, h
        // goes 7, 8, 9 and those three slots become "".
        for (int i = 0; i < 10 - questionCount; i++) {
            answers[h] = "";
            correctAnswers[h] = "";
            h++;
        }


        // Asks the location helper for a network-provider fix before the provider checks, and the
        // result may be null.
        Location location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);

        // The provider state is checked at every tap because the user may have switched location
        // off since the screen opened.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Nothing is submitted unless at least one location provider is enabled. Otherwise the
        // user is sent to the settings dialog.
        if (isGPSEnabled || isNetworkEnabled) {


            // When no fix is available the request still goes out, with the previous coordinates
            // or 0.
            if (location != null) {

                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            // Missing answers block the upload.
            if (missingAnswer == 1) {
                // Missing answers only produce a toast, and the user stays on the screen with the
                // selections kept.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.All), Toast.LENGTH_LONG).show();
                missingAnswer = 0;
            } else {
                // Reached only when a provider is on and every question has an answer.
                Datasend();
            }
        } else {
            // Opens the dialog that leads to location settings; nothing is sent on this tap.
            startLocationSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdc__questions);

        // The session supplies the distributor and delivery boy codes used as request parameters.
        sessionManager = new SessionManager(this);
        locationService = new AppLocationService(this);

        submitButton = findViewById(R.id.pdcbtn_submit);
        submitButton.setOnClickListener(this);
        // Mode 0 is private to the app, and "pdcweight" holds the weighing-prompt setting read
        // into weightPrompt.
        SharedPreferences sharedPreferences = getSharedPreferences("pdcweight", 0);
        weightPrompt = sharedPreferences.getString("Sweight", " ");

        //get the intent
        consFlag = getIntent().getStringExtra("consflag");
        // Every extra may be null if the caller did not set it, and these values are forwarded as
        // they are.
        actualProdPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNo = getIntent().getStringExtra("consumerNo");
        cashMemoNo = getIntent().getStringExtra("cashMemoOrinvoiceNo");
        transactionRef = getIntent().getStringExtra("transationRef");
        consumerNumber = getIntent().getStringExtra("Consumer_Number");
        cashMemoDate = getIntent().getStringExtra("CashMemoDate");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");
        vendorName = getIntent().getStringExtra("PaymentVendor");
        paymentType = getIntent().getStringExtra("payment_type");
        quantity = getIntent().getStringExtra("quantity");
        ucid = getIntent().getStringExtra("ucid");
        // A null paymentflag marks a check that has no order to continue to, and sends the user
        // back to the PDC menu after success.
        paymentFlag = getIntent().getStringExtra("paymentflag");
        paymentType = getIntent().getStringExtra("payment_type");
        paymentVendor = getIntent().getStringExtra("PaymentVendor");


        // The list is laid out vertically, and setHasFixedSize tells RecyclerView that item
        // changes do not resize the list view itself.
        recyclerViewm = findViewById(R.id.card_recycler_view_questions);
        recyclerViewm.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerViewm.setLayoutManager(layoutManager);

        questionItems = new ArrayList<>();

        // The data source is opened before getAllQuestions is read, and the question set comes
        // from local storage, not the network.
        RegisterDataSource dataSource = new RegisterDataSource(this);
        dataSource.open();

        // The returned list is cast to ArrayList, so getAllQuestions must give back an ArrayList
        // at runtime or a ClassCastException occurs.
        questions = (ArrayList<Question>) dataSource.getAllQuestions();


        // The adapter is given this same list object that onClick later reads answers from.
        DataAdapterQuestions adapter = new DataAdapterQuestions(getApplicationContext(), questions);
        recyclerViewm.setAdapter(adapter);
    }


    /**
     * Closes this screen when the app sends the Constants.ACTION_HOME broadcast, so a return to
     * home does not leave it on the back stack.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Pdc_Questions.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onResume and released here.
        unregisterReceiver(myReceiver);
        if (requestQueue != null) {
            // Stopping the queue drops any pending submission, so no response listener runs after
            // the screen is gone.
            requestQueue.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered each time the screen comes to the front, and only for the ACTION_HOME action.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }

    public void startLocationSettings() {
        // The dialog comes from SmartLPG and takes a title, a message, a button label and the
        // listener for that button.
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
                getResources().getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings; the user has to come back and tap
                        // submit again, because nothing resumes the submission.
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(i);
                    }
                });
    }
}
