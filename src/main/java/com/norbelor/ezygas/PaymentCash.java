/*
 * Collects a cash payment for a gas cylinder delivery and reports it to the server. onCreate reads
 * the consumer, price and cylinder weight from the launching intent and the weight limits from
 * shared preferences. Tapping submit builds a process request URL with location, weight flag and
 * device details, marks the delivery as done in the local sync database, and posts the URL through
 * PaymentPostTask. postResult parses the reply of the form flag#code[#message], then shows a
 * result dialog, offers a retry, or queues the URL in the offline database. An ACTION_HOME
 * broadcast, also sent by the cancel button, closes the screen.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCash extends SmartLPG implements View.OnClickListener, PaymentWebserviceCallback {

    /**
     * Filled with the intent's price in onCreate; the request sends actualPrice, not this field's
     * current text.
     */
    EditText cylinderAmountField;
    Button submitButton;

    // Source Data
    String actualPrice, consumerNo, consumerNumberAlt, consFlag, smartCardNo, quantity, uniqueConsumerId;


    /**
     * Set in onCreate and used by postResult and requestcylinder; callProcessURL makes its own
     * local SessionManager instead.
     */
    SessionManager sessionManager;

    /**
     * Kept after each submit so storeFailedTransToOfflineDB can queue the exact URL that was last
     * sent.
     */
    String processUrl;

    /**
     * Both start at 0.0 and keep the last known fix, so a request made with no location available
     * sends 0.0 or the previous coordinates.
     */
    double latitude = 0.0, longitude = 0.0;

    /**
     * Sent as the imei parameter; onCreate finally sets it from the session, whatever the
     * telephony lookup returned.
     */
    public String Devid;
    AppLocationService locationService;


    /**
     * Text forms of the weight limits read from the "pdcweight" preferences; the limits below are
     * parsed from the Sexp and Smax entries.
     */
    String weightLowText, weightMinText, weightMaxText;
    /**
     * Both stay 0.0 when parsing fails, and then any positive weight is flagged as over the limit.
     */
    double weightLowLimit, weightHighLimit;

    /**
     * Measured cylinder weight from the intent, with carriage returns stripped; when null or
     * empty, no weight parameters are added to the request.
     */
    String lpgWeight = "";

    /**
     * Registered in onResume and unregistered in onDestroy; any ACTION_HOME broadcast, including
     * the one from the cancel button, closes this screen.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            PaymentCash.this.finish();
        }
    };
    /**
     * Counts the taps on the single-button retry dialog; three retries are allowed before the
     * payment is queued offline.
     */
    int retryCount = 1;
    String requestPath;
    String responseMessage;
    int reserveCount = 0;
    int reserveFlag = 0;

    @Override
    public void onClick(View view) {
        // The submit button is the only view that registers this listener, so every click starts a
        // process request.
        callProcessURL();
    }


    private void callProcessURL() {
        // Reads the last network-provider location before the provider checks, so a null result
        // simply leaves the previous coordinates in place.
        Location location = locationService.getLocation("network");

        // isGPSEnabled, isNetworkEnabled and locationManager are inherited from SmartLPG; both
        // providers must be off before the settings prompt is shown.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            startLocationSettings();
        } else {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            SessionManager sessionManager = new SessionManager(PaymentCash.this);
            StringBuilder sb = new StringBuilder();

            // The session supplies the base URL, delivery boy code, PIN and distributor code; the
            // rest are fixed cash-mode values or come from the intent.
            sb.append(sessionManager.getURL());
            sb.append("process.aspx?");
            sb.append("&consno=" + consumerNo);
            sb.append("&DelBoy=" + sessionManager.getDeliveryBoyCode());
            sb.append("&PIN=" + sessionManager.getPinNo());
            sb.append("&pc1=" + latitude);
            sb.append("&pc2=" + longitude);
            sb.append("&param=Y");
            sb.append("&cl=F");
            sb.append("&camt=" + actualPrice);
            sb.append("&wamt=0");
            sb.append("&consflag=" + consFlag);
            sb.append("&tranref=0");
            sb.append("&imei=" + Devid);
            sb.append("&merchant=" + sessionManager.getDistributorCode());
            sb.append("&paymode=CA");
            sb.append("&Discount=");
            sb.append("&TranType=Online");
            sb.append("&payCloseType=CA");


            // Weight flag rule: EW when inside the limits, MW when below the low limit, PW
            // otherwise. With limits 14.0 and 14.5, a weight of 14.2 gives EW, 13.8 gives MW and
            // 14.9 gives PW.
            if (lpgWeight != null && !lpgWeight.equals("")) {
                sb.append("&ActualWeight=" + lpgWeight);

                double lpgWeightDB = Double.parseDouble(lpgWeight);
                if (lpgWeightDB <= weightHighLimit && lpgWeightDB >= weightLowLimit) {
                    sb.append("&WeightFlag=EW");
                } else if (lpgWeightDB < weightLowLimit) {
                    sb.append("&WeightFlag=MW");
                } else {
                    sb.append("&WeightFlag=PW");
                }
            }

            // Stored in the field before posting, so a later offline store saves this same URL.
            processUrl = sb.toString();
            // the PIN is masked so it does not end up in the log
            Logger.log("this is Before Advance pay input::::"
                    + processUrl.replace("&PIN=" + sessionManager.getPinNo(), "&PIN=****"));
            // Also updates the local delivery status before the network call is made.
            callPaymentWebservice(processUrl);
        }
    }

    //(AsyncTask) - webservice call
    private void callPaymentWebservice(String url) {
        // update delivery status in db
        SyncDatabaseHelper db = new SyncDatabaseHelper(PaymentCash.this);
        // Marks the delivery as done for today before the result is known, so the local record is
        // updated even when the post fails and the request goes offline.
        String currentDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        // Consumer flag "A" means the record is keyed by the alternate consumer number; any other
        // flag uses consumerNo. storeFailedTransToOfflineDB uses the same rule.
        if (consFlag.equals("A")) {
            db.updateDeliveryStatus(consumerNumberAlt, currentDate);
        } else {
            db.updateDeliveryStatus(consumerNo, currentDate);
        }
        // Runs the request asynchronously; PaymentPostTask reports back through postResult with a
        // status and the raw reply.
        new PaymentPostTask(PaymentCash.this, PaymentCash.this).execute(url);
    }

    //(WebserviceCallback) - webservice callback
    @Override
    public void postResult(String result, String status) {
        // Only a non-success status from the task reaches the offline queue; a success status with
        // a non-SUC reply just shows an error dialog.
        if (status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            // The reply is split on "#": "SUC#3" gives flag SUC and code 3, and "SUC#E#msg" also
            // carries a message in the third part.
            String flag = result.split("#")[0];
            StringBuilder sb = new StringBuilder();

            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());


            // Footer for the error texts: distributor code, the alternate consumer number and the
            // current time, one per line.
            String distributorcode = getResources().getString(R.string.distributor_codeone) + sessionManager.getDistributorCode() + "\n";
            distributorcode = distributorcode + getResources().getString(R.string.ConsumerNoone) + consumerNumberAlt + "\n";
            if (formattedDate != null && !formattedDate.equals("")) {
                distributorcode = distributorcode + "Current Date Time:" + formattedDate + "\n";
            }

            // Codes 0 and 2 use the limited retry dialog, 8 and 9 the retry-or-cancel dialog, and
            // 3, 4 and 5 mean success. The other letters and digits map to fixed error messages,
            // and any unknown code shows the raw reply.
            if (flag.equalsIgnoreCase("SUC")) {
                String setFlag = result.split("#")[1].trim();
                switch (setFlag) {
                    case "0":
                        // Each further 0 or 2 reply counts against the three-retry limit; after
                        // that the request is queued offline.
                        showAlertDialogWithRetryButton();
                        break;
                    case "1":
                        // Already Delivered
                        sb.append(getResources().getString(R.string.AlreadyDelivered) + "\n" + distributorcode);
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                    case "2":
                        showAlertDialogWithRetryButton();
                        break;
                    case "3":
                        // Success
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "4":
                        // Success
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "5":
                        // Success
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentCash.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "6":
                        // Transactions Not Allowed
                        sb.append(getResources().getString(R.string.TransactionNotAllowed) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;

                    case "7":
                        //Entered ConsumerNo and SMCNo
                        sb.append(getResources().getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                    case "8":
                        showAlertDialogWithRetryAndCancelButtons();

                        break;
                    case "9":
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case "A":
                        // Order Already Delivered or Cancelled
                        sb.append(getResources().getString(R.string.Orderalreadydeliveredorcancelled) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                    case "B":
                        // Invalid CashMemo
                        sb.append(getResources().getString(R.string.Thisisnotavalidcashmemono) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                    case "C":
                        // Invalid Deliveryboy
                        sb.append(getResources().getString(R.string.Nosuchdeliveryboy) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                    case "D":
                        // Invalid SystemDate
                        sb.append(getResources().getString(R.string.InvalidSystemDate) + "\n" + distributorcode);
                        sb.append("Module : Process\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;

                    // "SUC#E#Error" offers retry or cancel, and "SUC#E#Card blocked" shows that
                    // text with the footer. With no third part the dialog body is empty.
                    case "E":
                        // Exception
                        String[] parts = result.split("#");
                        String message = parts.length > 2 ? parts[2] : "";
                        if (message.equals("Error")) {
                            showAlertDialogWithRetryAndCancelButtons();
                        } else if (!message.equals("")) {
                            sb.append(message + "\n" + distributorcode);
                            sb.append("Module : Process\n");
                            showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                    String.valueOf(sb), getResources().getString(R.string.Ok));
                        } else {
                            showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                    String.valueOf(sb), getResources().getString(R.string.Ok));
                        }
                        break;
                    // An unknown code after SUC shows the whole raw reply, not just the code, with
                    // the footer.
                    default:
                        // Exception
                        if (result != null && !result.equals("")) {
                            sb.append(result + "\n" + distributorcode);
                            sb.append("Module : Process\n");
                        }
                        showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb), getResources().getString(R.string.Ok));
                        break;
                }
            } else {
                // A reply whose first part is not SUC is shown in full as an error; nothing is
                // queued offline in this case.
                if (result != null && !result.equals("")) {
                    sb.append(result + "\n" + distributorcode);
                    sb.append("Module : Process\n");
                }
                showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),
                        String.valueOf(sb), getResources().getString(R.string.Ok));
            }
        } else {
            // Reached when the task reports a failure status; the payment is queued for later
            // sending and the user sees it as delivered.
            storeFailedTransToOfflineDB(); //if webservice fails
        }
    }

    /**
     * Queues the last process URL so it can be resent later, then tells the user the delivery
     * succeeded. Called on network failure and once the retry limit is used up.
     */
    public void storeFailedTransToOfflineDB() {
        OfflineDatabaseHelper db = new OfflineDatabaseHelper(PaymentCash.this);
        OfflineData item = new OfflineData();

        if (consFlag.equals("A")) {
            item.setConsumerNo(consumerNumberAlt);
        } else {
            item.setConsumerNo(consumerNo);
        }
        item.setPaymentMode("Cash");
        item.setAmount(actualPrice);
        item.setTransRefNo("0");
        item.setUrl(processUrl);
        // Timestamp is in whole seconds since the epoch, not milliseconds.
        item.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        // The record is saved with flag "I", the state it is stored in on first queuing.
        item.setFlag("I");

        db.addOfflineItem(item);

        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
    }

    /**
     * Retry builds a fresh URL with a new location reading and does not touch retryCount, so these
     * codes can be retried without limit.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {


        showAlertDialogWithPSTVAndNGTVButtons(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callProcessURL();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        });
    }

    /**
     * Trace: retryCount starts at 1, so the first three 0 or 2 replies show the dialog. Each tap
     * sends again and raises the count, and after the third tap it is 4, so the next such reply
     * goes to the offline store.
     */
    private void showAlertDialogWithRetryButton() {
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The count is raised after the request is started; the reply arrives
                // asynchronously, after the increment has happened.
                if (retryCount <= 3) {
                    callProcessURL();
                }
                retryCount++;
            }
        };

        if (retryCount <= 3) {
            showAlertDialogWithPSTVAButton(positive);
        } else {
            storeFailedTransToOfflineDB();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onResume; this call expects the receiver to still be
        // registered.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here means ACTION_HOME only reaches this screen after it has been resumed at
        // least once.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_cash);


        locationService = new AppLocationService(PaymentCash.this);


        // Shared weight limits file; a missing key gives " ", which fails to parse, so that limit
        // and any after it stay 0.0.
        SharedPreferences sharedpreferences = getSharedPreferences("pdcweight", Context.MODE_PRIVATE);

        weightLowText = sharedpreferences.getString("Sexp", " ");
        weightMinText = sharedpreferences.getString("Smin", " ");
        weightMaxText = sharedpreferences.getString("Smax", " ");

        // Both limits are parsed in one try block, so a bad low value also leaves the high limit
        // unparsed at 0.0.
        try {
            weightLowLimit = Double.parseDouble(weightLowText);
            weightHighLimit = Double.parseDouble(weightMaxText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Get data from intent
        actualPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNo = getIntent().getStringExtra("consumerNo");
        consumerNumberAlt = getIntent().getStringExtra("Consumer_Number");
        consFlag = getIntent().getStringExtra("consflag");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        quantity = getIntent().getStringExtra("quantity");
        uniqueConsumerId = getIntent().getStringExtra("ucid");
        lpgWeight = getIntent().getStringExtra("lpgweight");

        cylinderAmountField = findViewById(R.id.cylinder_amt);
        submitButton = findViewById(R.id.submit);

        cylinderAmountField.setText(actualPrice);

        sessionManager = new SessionManager(PaymentCash.this);

        // Removes carriage returns so the weight can be parsed as a number and appended to the
        // URL.
        if (lpgWeight != null && !lpgWeight.equals("")) {
            lpgWeight = lpgWeight.replaceAll("\\r", "");
        }

        submitButton.setOnClickListener(this);

        // The telephony lookup can throw without phone-state permission; the exception is caught
        // and logged.
        try{
            TelephonyManager telephonyManager1 = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Devid=telephonyManager1.getDeviceId();
        }catch(Exception e){
            e.printStackTrace();
        }
        // The imei sent with every request is the value held in the session.
        Devid = sessionManager.getImei();

    }

    /**
     * Asks whether to issue a new card. Yes opens SmartCardVerify and closes this screen; No shows
     * the normal delivery-success dialog instead.
     */
    public void createSmartcard() {


        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(PaymentCash.this);
        // Setting Dialog Title
        alertDialog2.setTitle(getResources().getString(R.string.EZYGASCard));


        // Setting Dialog Message
        alertDialog2
                .setMessage("Do you want to issue new EZYGAS card?");

        // On pressing the Yes button.

        alertDialog2.setPositiveButton(getResources().getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent=new Intent(PaymentCash.this,SmartCardVerify.class);
                        startActivity(intent);
                        finish();
                    }
                    });


        // on pressing No button
        alertDialog2.setNegativeButton(getResources().getString(R.string.No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));

                        dialog.cancel();
                    }
                });



        // Showing Alert Message

        alertDialog2.show();
    }

    /**
     * Posts a cylinder request for this consumer through Volley with form parameters from the
     * session and the intent. The JSON reply's StatuCode "1" means success and shows the server
     * message; any other code shows a short failure toast.
     */
    public void requestcylinder() {
        requestPath="Requset/GenerateCylreq";

        StringRequest activationRequest = new StringRequest(Request.Method.POST, "https://smartlpg.example/webapi/api/" + requestPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i("activationresponse", "" + response);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The key is read as "StatuCode"; a missing key or malformed JSON throws
                    // JSONException, which is only logged.
                    String code = jsonObject.getString("StatuCode"); //1 success

                    String Statuscode = jsonObject.getString("Status");

                    responseMessage = jsonObject.getString("Message");


                    Log.i("activationresponsee", "" + responseMessage);

                    Log.i("StatuCod", "" + Statuscode);



                    // Success shows the message twice, once in a dialog that must be dismissed
                    // with OK and once as a long toast.
                    if (code.equals(String.valueOf(1))) {

                        AlertDialog.Builder Builder=new AlertDialog.Builder(PaymentCash.this);
                        Builder.setTitle("Request Successful");
                        Builder.setMessage(""+responseMessage);
                        Builder.setCancelable(false);
                        Builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog=Builder.create();
                        alertDialog.show();




                        Toast.makeText(getApplicationContext(),""+responseMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PaymentCash.this, "Data not Submit", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, so the user gets no feedback when the
                // request fails.
                Log.i("error", "" + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("pdistcode", sessionManager.getDistributorCode());
                params.put("puniqeconsumerid", uniqueConsumerId);
                params.put("pconsumerno", consumerNo);
                params.put("pisread", "N");
                params.put("pisactive", "Y");
                params.put("preqtakenby", sessionManager.getDeliveryBoyCode());
                params.put("preqsource", "Mobile");
                params.put("pflag", "IN");
                return params;
            }
        };

        // A new request queue is created for each call rather than shared.
        Volley.newRequestQueue(PaymentCash.this).add(activationRequest);

    }
    /**
     * Called when neither GPS nor network location is on. The Enable button opens the system
     * location settings, and the user must submit again after returning.
     */
    public void startLocationSettings() {
        // Opens the location settings screen
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
            }
        };
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
                getResources().getString(R.string.Pleaseenablelocationservices), getResources().getString(R.string.Enable), l);
    }
}
