/*
 * Screen showing today's transaction summary for the signed-in delivery person. onCreate inflates
 * the layout, binds the text views, shows a progress dialog and starts a GET request built from
 * the distributor and delivery-person codes in SessionManager plus today's date. Volley hands the
 * reply on the main thread to JSON_PARSE_DATA_AFTER_WEBCALL, which copies the fields of the "Data"
 * array into string fields and writes them to the views; a toast reports any parse or network
 * failure. The broadcast receiver, registered in onResume and removed in onDestroy, closes the
 * screen when the home action is broadcast, and onDestroy also cancels the pending request by its
 * tag.
 */
package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsPreview extends SmartLPG {

    SessionManager sessionManager;
    ProgressDialog progressDialog;
    RequestQueue requestQueue;
    TextView distCodeView,deliveryBoyNameView,deliveredCountView,undeliveredCountView,cashCollectedView,
            cardPaymentView,advancePaymentView,pendingCashmemoAllView,pinBasedView,
            smartCardView,aadhaarView,defaultPinDeliveryView,aadhaarUpiView,rennetixView,
            pendingCashmemoSelfView,bharatQrView;

    /**
     * Raw strings from the last parsed record. A JSON null arrives as the text "null", which the
     * display step replaces with "0" for the count and amount fields.
     */
    String requestTimestamp,distributorCode,deliveryBoyCount,deliveredOrderCount,undeliveredOrderCount,
            totalCashCollected,totalCardPayment,totalAdvancePayment,totalAadhaarPayment,pendingCashmemoAll,pendingCashmemoSelf,
            aadhaarUpiAmount, upiAxisAmount,rennetixAmount,pinBasedDelivery, smartCardDelivery,
            deliveryViaDefaultPin,deliveryBoyName,bharatQrAmount;

    /**
     * Finishes the activity on any broadcast matching the Constants.ACTION_HOME filter while the
     * receiver is registered.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Builds the query from the session codes and getCurrentdate by plain concatenation, with no
     * URL encoding, so the date's slashes go into the query as they are. Each call creates a new
     * request queue and stores it in requestQueue; onDestroy calls requestQueue directly, so this
     * method must have run before the activity is destroyed.
     */
    private void JSON_DATA_WEB_CALL() {

        String URL_LINK = "transactionsummarydelboywise?distcode=" + sessionManager.getDistributorCode() + "&delboycode=" + sessionManager.getDeliveryBoyCode() + "&date=" + getCurrentdate() ;
        String url = "https://api.gasapp.example/webapi/api/" + URL_LINK;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("activationresponse", "" + response);
                        System.out.println("delboyreport" + response);
                        // The dialog is dismissed before parsing, so it closes even when parsing
                        // throws.
                        progressDialog.dismiss();
                        try {
                            // Any JSONException, including the one raised for an empty Data array,
                            // becomes a "Data Not Available" toast; other runtime exceptions are
                            // not caught here.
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
                        // Covers timeouts and HTTP or connection errors; the error text is shown
                        // unchanged in a toast.
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "" + error.toString(), Toast.LENGTH_SHORT).show();
                        Log.i("error", "" + error.toString());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        requestQueue = Volley.newRequestQueue(this);
        // The activity itself is the tag, so onDestroy can cancel only this screen's requests with
        // cancelAll(this).
        stringRequest.setTag(this);
        // Caching is off, so each opening fetches fresh totals instead of a stored reply.
        stringRequest.setShouldCache(false);
        // A 20-second timeout with zero retries means a slow server produces one error callback
        // after 20 s rather than repeated requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Formats the device's current date as two-digit day, two-digit month and four-digit year
     * separated by slashes; the English locale keeps the digits as plain ASCII.
     */
    private String getCurrentdate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String deviceDate = sdf.format(new Date());
        return  deviceDate;
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and returns
     * null before that layout exists.
     */
    private void initWidgets()
    {
        distCodeView        =   findViewById(R.id.dist_code);
        deliveryBoyNameView =   findViewById(R.id.name_of_delboy);
        deliveredCountView    =   findViewById(R.id.cnt_of_delorders);
        undeliveredCountView  =   findViewById(R.id.cnt_of_undelorders);
        cashCollectedView     =   findViewById(R.id.totcash_collect);
        cardPaymentView       =   findViewById(R.id.totpay_collect);
        advancePaymentView    =   findViewById(R.id.totamt_thrw_advpay);
        aadhaarView           =   findViewById(R.id.totamt_thrw_adhaar);
        aadhaarUpiView        =   findViewById(R.id.totamt_thrw_pyphiupi);
        rennetixView          =   findViewById(R.id.totamt_thrw_rennetix);
        pendingCashmemoAllView=   findViewById(R.id.tot_pend_cashmemo_insys);
        pendingCashmemoSelfView=   findViewById(R.id.tot_pend_cashmemo_self);
        pinBasedView          =   findViewById(R.id.pin_based_delv);
        smartCardView         =   findViewById(R.id.delv_via_sc);
        defaultPinDeliveryView=   findViewById(R.id.delv_via_totdel);
        bharatQrView          =   findViewById(R.id.totamt_thrw_pyphibq);
    }

    private void setTexrToWidgets(String distrcode)
    {

    }

    /**
     * Reads the "Data" array of the reply. getString throws JSONException when a key is missing,
     * and an empty array is turned into a JSONException too, so the caller shows the same toast
     * for both. Each loop pass overwrites the same fields, so with several records only the last
     * one is displayed.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jArray = jsonObject.getJSONArray("Data");
        if (jArray.length() == 0) {
            throw new JSONException("Data is empty");
        }

        new GetDataAdapter();
        for (int i = 0; i < jArray.length(); i++) {

            JSONObject json = jArray.getJSONObject(i);

            distributorCode = json.getString("DistributorCode");
            deliveryBoyCount = json.getString("Delivery Boy Count");
            deliveredOrderCount = json.getString("Count of Delivered Orders");
            undeliveredOrderCount = json.getString("Count of Undelivered Orders");
            totalCashCollected = json.getString("Total cash collected");
            totalCardPayment = json.getString("Total payment collected by card");
            totalAdvancePayment = json.getString("Total amount through advance payment");
            totalAadhaarPayment = json.getString("Total payment collected Aadhar");
            pendingCashmemoAll = json.getString("Pending Cashmemo All");
            pendingCashmemoSelf = json.getString("Pending Cashmemo Self");
            aadhaarUpiAmount = json.getString("Total payment collected Aadhar UPI");
            upiAxisAmount = json.getString("Total payment collected UPI Axix");
            rennetixAmount = json.getString("Total amount through Mosambi");
            pinBasedDelivery = json.getString("Pin Based Delivery");
            smartCardDelivery = json.getString("Delivery via SmartCard");
            deliveryViaDefaultPin = json.getString("Delivery via Default Pin");
            bharatQrAmount = json.getString("Total amount through Bharat QR");
            deliveryBoyName = json.getString("Delivery Boy Name");
        }

        // The distributor code and the name are shown as received, so a JSON null appears as
        // "null" here, unlike the fields below.
        distCodeView.setText(getResources().getString(R.string.Distcode)+distributorCode);
        deliveryBoyNameView.setText(": "+deliveryBoyName);

        // Each count or amount follows the same pattern: the text "null", in any case, becomes "0"
        // before display. A null delivered count therefore shows " 0", and a null cash total shows
        // ": 0".
        if (deliveredOrderCount.equalsIgnoreCase("null"))
        {
            deliveredOrderCount = "0";
            deliveredCountView.setText(" "+deliveredOrderCount);
        }
        else {
            deliveredCountView.setText(" "+deliveredOrderCount);
        }

        if(undeliveredOrderCount.equalsIgnoreCase("null"))
        {
            undeliveredOrderCount = "0";
            undeliveredCountView.setText(" "+undeliveredOrderCount);
        }
        else {
            undeliveredCountView.setText(" "+undeliveredOrderCount);
        }

        if (totalCashCollected.equalsIgnoreCase("null"))
        {
            totalCashCollected = "0";
            cashCollectedView.setText(": "+totalCashCollected);
        }
        else {
            cashCollectedView.setText(": "+totalCashCollected);
        }

        if (totalCardPayment.equalsIgnoreCase("null"))
        {
            totalCardPayment = "0";
            cardPaymentView.setText(": "+totalCardPayment);
        }
        else {
            cardPaymentView.setText(": "+totalCardPayment);
        }

        if (totalAdvancePayment.equalsIgnoreCase("null"))
        {
            totalAdvancePayment = "0";
            advancePaymentView.setText(": "+totalAdvancePayment);
        }
        else {
            advancePaymentView.setText(": "+totalAdvancePayment);
        }

        if (totalAadhaarPayment.equalsIgnoreCase("null"))
        {
            totalAadhaarPayment = "0";
            aadhaarView.setText(": "+totalAadhaarPayment);
        }
        else {
            aadhaarView.setText(": "+totalAadhaarPayment);
        }

        if (aadhaarUpiAmount.equalsIgnoreCase("null"))
        {
            aadhaarUpiAmount = "0";
            aadhaarUpiView.setText(": "+aadhaarUpiAmount);
        }
        else {
            aadhaarUpiView.setText(": "+aadhaarUpiAmount);
        }

        if (rennetixAmount.equalsIgnoreCase("null"))
        {
            rennetixAmount = "0";
            rennetixView.setText(": "+rennetixAmount);
        }
        else {
            rennetixView.setText(": "+rennetixAmount);
        }

        // Pending cash memo counts use the same null-to-"0" rule as the money totals and take the
        // ": " prefix.
        if (pendingCashmemoAll.equalsIgnoreCase("null"))
        {
            pendingCashmemoAll = "0";
            pendingCashmemoAllView.setText(": "+pendingCashmemoAll);
        }
        else {
            pendingCashmemoAllView.setText(": "+pendingCashmemoAll);
        }

        if (pendingCashmemoSelf.equalsIgnoreCase("null"))
        {
            pendingCashmemoSelf = "0";
            pendingCashmemoSelfView.setText(": "+pendingCashmemoSelf);
        }
        else {
            pendingCashmemoSelfView.setText(": "+pendingCashmemoSelf);
        }

        if (pinBasedDelivery.equalsIgnoreCase("null"))
        {
            pinBasedDelivery = "0";
            pinBasedView.setText(": "+pinBasedDelivery);
        }
        else {
            pinBasedView.setText(": "+pinBasedDelivery);
        }

        if (smartCardDelivery.equalsIgnoreCase("null"))
        {
            smartCardDelivery = "0";
            smartCardView.setText(": "+smartCardDelivery);
        }
        else {
            smartCardView.setText(": "+smartCardDelivery);
        }

        if (deliveryViaDefaultPin.equalsIgnoreCase("null"))
        {
            deliveryViaDefaultPin = "0";
            defaultPinDeliveryView.setText(": "+deliveryViaDefaultPin);
        }
        else {
            defaultPinDeliveryView.setText(": "+deliveryViaDefaultPin);
        }

        // The last field follows the same rule; the stored field is also updated, so it holds "0"
        // rather than "null" after display.
        if (bharatQrAmount.equalsIgnoreCase("null"))
        {
            bharatQrAmount = "0";
            bharatQrView.setText(": "+bharatQrAmount);
        }
        else {
            bharatQrView.setText(": "+bharatQrAmount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before initWidgets binds the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detailspreview);

        sessionManager = new SessionManager(this);

        initWidgets();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
        // The dialog is shown before the request starts, and onResponse or onErrorResponse dismisses it.
        progressDialog.show();

        // Timestamp made of month, day, four-digit year, hours, minutes, seconds and milliseconds
        // with no separators, seventeen digits in all, kept in requestTimestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHHmmssSSS", Locale.ENGLISH);
        String deviceDate = sdf.format(new Date());

        this.requestTimestamp = deviceDate;

        // Started last, after the views are bound and the dialog is showing, because the callbacks
        // dismiss that dialog and write to those views.
        JSON_DATA_WEB_CALL();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still tagged with this activity, so no callback touches a destroyed
        // screen, then stops the queue's threads.
        requestQueue.cancelAll(this);
        requestQueue.stop();
        // Dismissing here keeps the dialog's window from staying attached to a destroyed activity
        // when the screen closes while still loading.
        progressDialog.dismiss();
        // Pairs with the registration in onResume; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No matching unregister happens in onPause, so the receiver stays registered until
        // onDestroy and the broadcast finishes the screen even while it is paused.
        registerReceiver(myReceiver,
                new IntentFilter(Constants.ACTION_HOME));
    }
}
