/*
 * Card payment screen: it takes an amount and an order id, runs the payment through JARClass and,
 * on success, passes the order details to ResultActivity. onCreate copies the intent extras into
 * static fields and saves the consumer number in SharedPreferences for JARClass to read. It also
 * sets the static context, handler and result view that the static callbacks setCommand and
 * setData depend on. The send button runs the input checks in CheckMosambbe. GetToken first posts
 * to the token service and, when the status is "1", repeats the same checks in
 * JSON_PARSE_DATA_AFTER_WEBCALL before starting. Location is read once in onCreate, and GPS
 * updates are removed in onDestroy.
 */
package com.norbelor.ezygas.Rennetix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.AdvanceBeforePay;
import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;
import com.rennetix.lib.ResultData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location, advance-payment and webservice listener methods all have empty bodies here; this
 * screen shows its payment outcome through setData.
 */
public class RennetixMainActivity extends SmartLPG implements
        LocationListener,AdvanceBeforePay,PaymentWebserviceCallback, WebserviceCallback {

    /**
     * Passed to JARClass, which hands it to the library as the host of the signature view.
     */
    private FrameLayout container; // framelayout to show output...
    SessionManager sessionManager;
    /**
     * Static so that the static callbacks can reach it; it points at the view of the most recently
     * created instance of this activity.
     */
    static TextView resultView; // textview to show the result.

    /**
     * The application context set in onCreate; ResultActivity is started from it, which is why
     * that intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    private static Context context;
    protected LocationManager locationManager;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; //1 minute
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
     */
    private static Handler handler; // handler to update the UI from the main thread.
    String spmId;
    String aggregatorId;
    String distributorName;
    boolean gpsEnabled = false;
    /**
     * Set to 2 when the token call succeeds and back to 1 when it fails.
     */
    int pageStatus = 1;

    Button sendButton ;
    EditText orderEdit;
    EditText amountEdit;
    Button abortButton ;
    /**
     * Stays "sale" until the spinner reports a selection.
     */
    String transactionType = "sale";
    String consId;
    Location location;
    String latitude;
    String longitude;
    /**
     * Static so that the static setData can put these values into the ResultActivity intent.
     * amount is assigned only on the sale path of the checks and in GetToken.
     */
    static String amount,transactionId,cashMemoNo;
    String message;
    /**
     * Filled from the intent extras in each onCreate, and tokenNo from the token response, so each
     * value is the one last written by any instance.
     */
    static String productPrice,consFlag,consumerNo,selectedCard,smartCardNo,discount,eligibleDiscount,closeType,availableBalance,tokenNo,lpgWeight;
    ProgressDialog progressDialog;
    JARClass jarClient;

    boolean networkEnabled = false;
    boolean locationEnabled = false;
    /**
     * Starts a background thread whose only job is to post to handler, so the text change always
     * happens on the main thread whatever thread the library calls from; handler and resultView
     * must already be set.
     */
    public static void setCommand(final String command) {

        System.out.println("command is in setCommand()-------------------"+command);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("textView.setText(command)---------------------"+command);
                        resultView.setText(command);
                    }
                });
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * A null result clears the view directly on the calling thread; any other result is shown
     * through a thread that posts to the main thread, as in setCommand.
     */
    public static void setData(final ResultData result) {

        if (result == null) {
            resultView.setText("");
        } else {
            System.out.println("result.getTransactionData()-------"+result.getTransactionData());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            resultView.setText("Result: "+result.getResult()+"\nReason code: "+result.getReasonCode()+"\n"+"Reason: "+
                                     result.getReason()+"\nTranaction Id: "+result.getTransactionId()+"\nTransactin amount: "+result.getAmount()+
                                    "\nTransactin data: "+result.getTransactionData());
                             // Kept in the static field so that it is passed on to ResultActivity
                             // below.
                             transactionId = result.getTransactionId();

                            if (String.valueOf(result.getResult()) == "true") {
                                // Every static order field is copied as an extra; a field that was
                                // never set is sent as null.
                                Intent i = new Intent(context, ResultActivity.class);
                                i.putExtra("Amount", amount);

                                i.putExtra("consflag", consFlag);
                                i.putExtra("consumerNo", consumerNo);
                                i.putExtra("selectedCard", selectedCard);
                                i.putExtra("smartcardno", smartCardNo);
                                i.putExtra("discount", discount);
                                i.putExtra("eligible_discount", eligibleDiscount);
                                i.putExtra("close_type", closeType);
                                i.putExtra("available_balance", availableBalance);
                                i.putExtra("TransactionId", transactionId);
                                i.putExtra("str_cash_memono", cashMemoNo);
                                i.putExtra("lpgweight", lpgWeight);
                                i.putExtra("Tokennumber", tokenNo);
                                // Needed because context is the application context, which has no
                                // task of its own.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }

                        }
                    });
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
    }

    // To get the updates from the location change...
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void postResult(String s) {

    }

    @Override
    public void postResult(String s, String s1) {

    }

    @Override
    public void AdvanceBeforepostResult(String s, String s1) {

    }


    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reads a last-known fix, trying the network provider first. GPS is tried only when no network
     * fix was found, and in that case this activity is also registered for GPS updates at most
     * once a minute and every 10 meters. latitude and longitude stay null when no fix exists. Any
     * exception, for example a missing permission on the GPS path, is caught and only printed.
     */
    void updateLocation(){

        try {

            locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled || networkEnabled) {

                // Set as soon as either provider is on, even if no fix is obtained below.
                this.locationEnabled = true;
                // First get location from Network Provider
                if (networkEnabled) {
                        // Returns when neither the fine nor the coarse permission is granted, so
                        // GPS is skipped as well.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = String.valueOf(location.getLatitude());
                            longitude = String.valueOf(location.getLongitude()) ;
                        }
                    }

                }
                // if GPS Enabled get lat/long using GPS Services
                if (gpsEnabled) {

                    // Only entered when the network provider gave no fix, or was off.
                    if (location == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = String.valueOf(location.getLatitude());
                                longitude = String.valueOf(location.getLongitude()) ;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Stops the GPS updates registered in updateLocation, so the manager no longer holds
            // this activity.
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Text that is not a number becomes 0, so the callers' greater-than-zero check rejects it with
     * a message instead of throwing; for example "12a" gives 0 and "450.50" gives 450.5.
     */
    private static double parseAmount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rennetix_activity_main);

        sessionManager = new SessionManager(this);

        container = findViewById(R.id.frameContainer);
        resultView = findViewById(R.id.textView1);
        sendButton = findViewById(R.id.button1);
        orderEdit = findViewById(R.id.textOrderId);
        amountEdit = findViewById(R.id.textUserId);
        abortButton = findViewById(R.id.buttonABORT);


        // Copied into static fields so that setData can forward them later; a missing extra gives
        // null.
        productPrice=getIntent().getStringExtra("actualProdPrice");
        consFlag=getIntent().getStringExtra("consflag");
        consumerNo=getIntent().getStringExtra("Consumer_number");
        selectedCard=getIntent().getStringExtra("selectedCard");
        smartCardNo=getIntent().getStringExtra("smartCardno");
        discount=getIntent().getStringExtra("discount");
        eligibleDiscount=getIntent().getStringExtra("eligible_discount");
        closeType=getIntent().getStringExtra("close_type");
        availableBalance=getIntent().getStringExtra("available_balance");
        cashMemoNo=getIntent().getStringExtra("cashMemoNo");
        consId=getIntent().getStringExtra("ucid");
        lpgWeight= getIntent().getStringExtra("lpgweight");
        // Runs before the static context is assigned and uses this activity as its context.
        updateLocation();
        amountEdit.setText(productPrice);
        context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(
                "Mprojectdetails", Context.MODE_PRIVATE);
        spmId = prefs.getString("MSPM_ID", " ");
        aggregatorId = prefs.getString("MSPAgreegator_ID", " ");
        distributorName=prefs.getString("MSPDistributor_Name", " ");

        // The consumer number is written with commit, which finishes before returning, so JARClass
        // reads this value when a transaction starts.
        SharedPreferences prrs = getSharedPreferences(
                "projectdetailsxyzz", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prrs.edit();
        editor.putString("SPM_consumerNo", consumerNo);


        editor.commit();



        // Spinner positions map one to one onto these codes, which are the values CheckMosambbe
        // and the token handler compare against.
        final String transactionTypes[] = new String[]{"sale","pwcb","cbwp"};
        Spinner spinner = findViewById(R.id.spinner1);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, transactionTypes);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                transactionType=transactionTypes[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                transactionType=transactionTypes[0];
            }
        });


        // JARClass receives the application context, not the activity.
        jarClient = new JARClass(); // creating the new JARClass object.
        jarClient.setContext(context); // setting the context

        // Bound to the main thread because onCreate runs there; it replaces any handler set by an
        // earlier instance.
        handler = new Handler();


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckMosambbe();
            }
        });
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the library to reset the card device through a new callback instance.
                jarClient.stopProcess();
            }
        });

    }
    /**
     * cbwp and pwcb need both amount and order id above zero, and the order id is sent as the RRN.
     * sale sends "00" instead. Non-numeric text counts as zero.
     * tokenNo is whatever GetToken last stored, which is null if it never succeeded.
     */
    public void CheckMosambbe(){

        // Any type other than the three spinner codes does nothing.
        if (transactionType.equals("cbwp") || transactionType.equals("pwcb")) {

            // If either field is empty, the "Enter amount" message is shown.
            if(!amountEdit.getText().toString().equals("")
                    && !orderEdit.getText().toString().equals("")) {
                // Example: amount "450" with order "1001" passes, while order "abc" parses to 0
                // and shows the amount message.
                if (parseAmount(amountEdit.getText().toString()) > 0 && parseAmount(orderEdit.getText().toString()) > 0){
                resultView.setText(R.string.transaction);
                    jarClient.startTransaction(transactionType, container, orderEdit.getText().toString(),
                            amountEdit.getText().toString(),cashMemoNo,tokenNo,consId);
                }else{
                    Toast.makeText(getApplicationContext(), "Amount should be greater than 0",
                            Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Enter amount",
                        Toast.LENGTH_LONG).show();
            }

        } else if (transactionType.equals("sale")) {
            if(!amountEdit.getText().toString().equals("")) {
                if (parseAmount(amountEdit.getText().toString()) > 0){
                // The amount is recorded only here, so it can be forwarded to ResultActivity on
                // success.
                amount= amountEdit.getText().toString();
                resultView.setText(R.string.transaction);
                    jarClient.startTransaction(transactionType, container, "00",
                            amountEdit.getText().toString(),cashMemoNo,tokenNo,consId);
                }else{
                    Toast.makeText(getApplicationContext(), "Amount should be greater than 0",
                            Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Enter amount",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    public void GetToken() {

        // Read before the request is queued, so getParams sends this value when Volley later
        // builds the body.
        amount=amountEdit.getText().toString();
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("Loading please wait...");
        progressDialog.show();
        // A POST with form parameters from getParams; Volley delivers the response and error
        // callbacks on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://payments.example/api/UniPayment/GetToken",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.i("activationresponse", "" + response);
                        try {

                            JSON_PARSE_DATA_AFTER_WEBCALL(response);

                        } catch (JSONException e) {
                            // Also reached when a key is missing, because getString and
                            // getJSONArray throw for an absent key.
                            progressDialog.dismiss();
                            e.printStackTrace();
                            Toast.makeText(RennetixMainActivity.this, "Invalid response from server",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error only closes the dialog; no transaction starts
                        // and no message is shown.
                        Log.i("error", "" + error.toString());
                        progressDialog.dismiss();

                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("DistCode", sessionManager.getDistributorCode());
                map.put("ConsNo", consumerNo);
                map.put("ConsId", consId);
                map.put("Amount" , amount);
                map.put("CashMemoNo", cashMemoNo);
                map.put("CreatedBy" ,"EzyDeliveryOld");
                map.put("Application" ,"EzyGas");
                map.put("MerType" ,"PAYP");


                return map;
            }

        };

        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    public void JSON_PARSE_DATA_AFTER_WEBCALL(String response) throws JSONException {

        // Expects StatusCode, Status and Message at the top level; if any of them is missing,
        // JSONException is thrown to the caller.
        JSONObject jsonObject = new JSONObject(response);


        String status_code = jsonObject.getString("StatusCode");
        String status = jsonObject.getString("Status");
        message= jsonObject.getString("Message");



        // Only "1" counts as success; any other status shows the server's message and starts
        // nothing.
        if (status_code.equals("1")) {
            pageStatus=2;
            JSONArray jsonArray = jsonObject.getJSONArray("Data");

            // If Data holds several entries, the last TokenNo is kept; an empty array leaves
            // tokenNo unchanged.
            for(int i=0;i< jsonArray.length();i++){

                JSONObject JO = jsonArray.getJSONObject(i);
                tokenNo= JO.getString("TokenNo");

            }
            // Same checks as CheckMosambbe, now with the token set, except that the text is parsed
            // with Double.parseDouble directly rather than through parseAmount.
            if (transactionType.equals("cbwp") || transactionType.equals("pwcb")) {

                if(!amountEdit.getText().toString().equals("")
                        && !orderEdit.getText().toString().equals("")) {
                    if (Double.parseDouble(amountEdit.getText().toString()) > 0 && Double.parseDouble(orderEdit.getText().toString()) > 0){
                    resultView.setText(R.string.transaction);
                        jarClient.startTransaction(transactionType, container, orderEdit.getText().toString(),
                                amountEdit.getText().toString(),cashMemoNo,tokenNo,consId);
                    }else{
                        Toast.makeText(getApplicationContext(), "Amount should be greater than 0",
                                Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Enter amount",
                            Toast.LENGTH_LONG).show();
                }

            } else if (transactionType.equals("sale")) {
                if(!amountEdit.getText().toString().equals("")) {
                    if (Double.parseDouble(amountEdit.getText().toString()) > 0){
                    amount= amountEdit.getText().toString();
                    resultView.setText(R.string.transaction);
                        jarClient.startTransaction(transactionType, container, "00",
                                amountEdit.getText().toString(),cashMemoNo,tokenNo,consId);
                    }else{
                        Toast.makeText(getApplicationContext(), "Amount should be greater than 0",
                                Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "Enter amount",
                            Toast.LENGTH_LONG).show();
                }
            }
        }else{
            pageStatus=1;
            Toast.makeText(RennetixMainActivity.this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

}
