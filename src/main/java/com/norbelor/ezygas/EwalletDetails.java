/*
 * Takes a delivery payment from a mobile-number wallet in two network steps, then reports the
 * delivery to the process.aspx page under the session's web URL. Sending a valid ten-digit number
 * posts a request without an OTP. A success reply reveals the OTP field, and paying posts the same
 * fields plus the OTP to the same walletpay endpoint. postResult(String) tells the two replies
 * apart by whether requestJson holds an OTP; a successful payment stores txnId and calls
 * callProcessURL, which builds processUrl and hands it to PaymentPostTask. The coded reply arrives
 * in postResult(String, String), which shows a dialog, offers retries or saves the URL to the
 * offline database.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.JSonPostTask;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EwalletDetails extends SmartLPG implements View.OnClickListener , PaymentWebserviceCallback , WebserviceCallback{

    TextView consumerNumberView,amountView;
    String actualPrice,consumerNumber,consumerFlag;
    SessionManager sessionManager;
    String baseUrl="https://stg-posservice.snapdeal.com:443/v0/pos/";
    EditText mobileNumberField, otpField;
    LinearLayout otpLayout;
    Button sendOtpButton, payNowButton;
    JSONObject requestJson;
    Double txnAmount;
    /**
     * Built in onCreate as the consumer number followed by the session's cash memo or invoice
     * number; it is sent in both wallet requests and is an input to the auth token.
     */
    public String transactionRefNo;
    /**
     * Set only from a successful OTP payment reply; together with a null processUrl it makes
     * onResume resume the process call.
     */
    String txnId;
    public String Devid;
    AppLocationService locationService;
    /**
     * Stay 0.0 until a network location is obtained, and keep the last fix across retries.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    /**
     * Null until callProcessURL builds it; the same value is what storeFailedTransToOfflineDB
     * saves as the item's URL.
     */
    String processUrl;
    String walletId;
    /**
     * Counts retries offered for reply codes 0 and 2; starting at 1 allows three retries before
     * the delivery is saved offline.
     */
    int retryCount = 1;
    /**
     * matches() needs the whole entry to match, so only exactly ten digits pass; a space, a plus
     * sign or a country prefix is rejected.
     */
    String mobileNumberRegex = "[0-9]{10}";
    String smartCardNo;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_otp:
                // walletId is stored before validation, but it only reaches a request after
                // passing the regex, and the field is disabled once the OTP request succeeds, so
                // the pay request reuses that number.
                walletId = mobileNumberField.getText().toString();
                if(walletId.matches(mobileNumberRegex)){
                    try {
                        jsonDataWithoutOTP();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    showToastMsg("please enter valid mobile number");
                }
                break;
            case R.id.btn_paynow:
                // The only check on the OTP here is that it is not empty.
                if (otpField.getText().toString().length() > 0) {
                    try {
                        jsonDataWithOTP();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToastMsg("Please Enter OTP");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewallet_details);
        sessionManager=new SessionManager(EwalletDetails.this);
        locationService = new AppLocationService(EwalletDetails.this);
        consumerNumberView = findViewById(R.id.consumer_num_val);
        amountView = findViewById(R.id.amount_val);
        otpField = findViewById(R.id.otp_et);
        sendOtpButton = findViewById(R.id.btn_send_otp);
        payNowButton = findViewById(R.id.btn_paynow);
        otpLayout = findViewById(R.id.ll_otp);
        mobileNumberField = findViewById(R.id.mobile_num_val);

        // The extras must be present, and actualProdPrice must parse as a decimal, because the
        // wallet amount below is computed from it.
        actualPrice = getIntent().getExtras().getString("actualProdPrice");
        consumerNumber = getIntent().getExtras().getString("consumerNo");
        consumerFlag = getIntent().getExtras().getString("consflag");
        smartCardNo = getIntent().getStringExtra("smartcardno");

        consumerNumberView.setText(""+consumerNumber);
        amountView.setText(""+actualPrice);

        // wallet amount is the product price plus a 1.5% charge
        double actualProdPrice = Double.parseDouble(actualPrice);
        // Example: a price of 500 gives 500 + 0.015 × 500 = 507.5, which the request builders send
        // as 50750 after multiplying by 100 and rounding.
        txnAmount = actualProdPrice + ((Double.parseDouble("1.5") / 100) * actualProdPrice);
        transactionRefNo = consumerNumber + sessionManager.getCashMemoOrinvoiceNo();

        sendOtpButton.setOnClickListener(this);
        payNowButton.setOnClickListener(this);

        // If reading the device ID throws, for example a SecurityException for a missing
        // permission, the IMEI saved in the session is used instead; Devid is the terminal ID in
        // both requests and the imei parameter in processUrl.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            Devid = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            Devid = sessionManager.getImei();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Any ACTION_HOME broadcast, including the one this screen sends offline or on cancel,
        // finishes this activity through myReceiver.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
        // callProcessURL returns without building processUrl when both location providers are off
        // and the settings prompt is shown; on coming back, a known txnId with no processUrl
        // resumes the process call.
        if (txnId != null && processUrl == null) {
            callProcessURL();
        }
    }
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * requestJson still holds the last request sent, so the presence of its OTP key decides
     * whether this reply answers the payment or the OTP request.
     */
    @Override
    public void postResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            if (requestJson.has("OTP")) {

                String responseDescription = jsonObject.optString("responseDescription");

                if(responseDescription.equalsIgnoreCase("success")) {
                    txnId = jsonObject.optString("txnId");
                    callProcessURL();

                }else{
                    showToastMsg(""+responseDescription);
                }

            } else {

                String responseDescription = jsonObject.optString("responseDescription");

                if(responseDescription.equalsIgnoreCase("success")) {
                    showToastMsg("Please enter OTP sent to your mobile");
                    // Locks the number so the pay request goes to the same walletId that received
                    // the OTP, and reveals the OTP entry.
                    otpLayout.setVisibility(View.VISIBLE);
                    sendOtpButton.setEnabled(false);
                    mobileNumberField.setEnabled(false);

                }else{
                    showToastMsg(""+responseDescription);
                }

            }
        } catch (JSONException e) {
            // Malformed JSON leaves the screen unchanged apart from a toast, so the user can press
            // the same button again.
            e.printStackTrace();
            showToastMsg("Invalid response from server, please try again");
        }
    }
    /**
     * Builds the same fields as jsonDataWithoutOTP plus the entered OTP; each call makes a fresh
     * timestamp and token.
     */
    private void jsonDataWithOTP() throws JSONException {

        Authentication authentication = new Authentication();

        requestJson = new JSONObject();
        requestJson.put("merchantID", 1);
        requestJson.put("terminalID", Devid);
        requestJson.put("transactionRefNumber", transactionRefNo);
        requestJson.put("walletID", ""+walletId);

        // The amount goes in hundredths: 507.5 becomes 50750; Math.round returns a long, rounding
        // half up.
        long totalAmt = Math.round(txnAmount * 100);

        requestJson.put("txnAmount", totalAmt);

        // Two-digit day, month and year followed by 24-hour hours, minutes and seconds, with no
        // separators.
        CharSequence txnDate = DateFormat.format("ddMMyyHHmmss", new Date().getTime());

        requestJson.put("txnDatenTime", txnDate);
        requestJson.put("ProcCode", "10");
        // The token inputs are the merchant ID as the string "1", the device ID and the
        // transaction reference, matching the merchantID, terminalID and transactionRefNumber
        // fields above.
        String token = authentication.getToken("1", Devid, transactionRefNo).toString();

        requestJson.put("authToken", "" + token);
        requestJson.put("OTP", otpField.getText().toString());
        callWebservice(requestJson, "walletpay");

    }

    /**
     * Asks for an OTP; the fields match the pay request minus the OTP key, and that missing key is
     * what postResult checks.
     */
    private void jsonDataWithoutOTP() throws JSONException {

        Authentication authentication = new Authentication();

        requestJson = new JSONObject();
        requestJson.put("merchantID",1);
        requestJson.put("terminalID", Devid);
        requestJson.put("transactionRefNumber", transactionRefNo);
        requestJson.put("walletID", ""+walletId);
        requestJson.put("txnAmount", Math.round(txnAmount * 100));

        CharSequence txnDate = DateFormat.format("ddMMyyHHmmss", new Date().getTime());

        requestJson.put("txnDatenTime", txnDate);
        requestJson.put("ProcCode", "10");
        String token = authentication.getToken("1", Devid, transactionRefNo).toString();

        requestJson.put("authToken", "" + token);

        callWebservice(requestJson, "walletpay");
    }

    /**
     * JSonPostTask gets this activity as its callback, so the reply arrives in postResult(String);
     * offline, only a toast is shown and nothing is queued.
     */
    private void callWebservice(JSONObject encryptData, String url) {

        if (ConnectionDetector.isConnected(EwalletDetails.this)) {
            new JSonPostTask(EwalletDetails.this, url, EwalletDetails.this).execute(encryptData);
        } else {
            showToastMsg(Constants.NO_INTERNET);
        }


    }


    /**
     * Runs after a successful wallet payment, on each retry and from onResume; it needs txnId to
     * be set, since that goes into the tranref parameter.
     */
    private void callProcessURL() {
        // Only the network provider is asked for a fix; when it returns null, latitude and
        // longitude keep their earlier values, 0.0 on the first call.
        Location location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off, only the settings prompt is shown and processUrl stays null,
        // which lets onResume retry later.
        if (!isGPSEnabled && !isNetworkEnabled) {
            startLocationSettings();
        } else {
            if (location != null) {
                //getting latitude,longitude
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            SessionManager sessionManager = new SessionManager(EwalletDetails.this);
            String weburl = sessionManager.getURL();
            String consumerNo = "&consno=" + consumerNumber;
            String deliveryBoy = "&DelBoy=" + sessionManager.getDeliveryBoyCode();
            String password = "&PIN=" + sessionManager.getPinNo();
            String latitudeForProcess = "&pc1=" + latitude;
            String longitudeForProcess = "&pc2=" + longitude;
            String camt = "&camt=" + 0;
            // wamt carries actualPrice, not txnAmount, so the 1.5% charge is not included, and
            // camt is fixed at 0.
            String wamt = "&wamt=" + actualPrice;
            String consumerFlagforprocess = "&consflag=" + consumerFlag;
            String txnRef = "&tranref=" + txnId;
            String imei = "&imei=" + Devid;

            String merchantCode = "&merchant="+sessionManager.getDistributorCode();

            // The fixed flags param=Y, cl=F and paymode=CL are inserted as written between the
            // per-order parameters.
            processUrl = weburl + "process.aspx?" + consumerNo + deliveryBoy + password + latitudeForProcess + longitudeForProcess
                    + "&param=Y&cl=F" + camt + wamt + consumerFlagforprocess + txnRef + imei + merchantCode + "&paymode=CL";

            callPaymentWebservice(processUrl);
        }
    }

    private void callPaymentWebservice(String paymentUrl) {

        SyncDatabaseHelper syncDB = new SyncDatabaseHelper(this);

        Date date = new Date();
        CharSequence dateString = DateFormat.format("yyyy-MM-dd", date.getTime());

        // The delivery status is updated in the sync database with today's date as yyyy-MM-dd
        // before the connection check, so it is recorded whether or not the upload happens now.
        syncDB.updateDeliveryStatus(consumerNumber,dateString.toString());

        if (ConnectionDetector.isConnected(this)) {
            // PaymentPostTask delivers its outcome to postResult(String, String) with a status
            // key.
            new PaymentPostTask(this, EwalletDetails.this).execute(paymentUrl);
        } else {
            // Offline, the URL is saved for later, the ACTION_HOME broadcast closes this screen,
            // and BACK_PRESSED is set in the shared Constants.
            storeFailedTransToOfflineDB();
            Intent intent = new Intent().setAction(Constants.ACTION_HOME);
            sendBroadcast(intent);
            Constants.BACK_PRESSED=true;

            showToastMsg("Due to Internet problem Data saved in mobile database.");
        }
    }

    /**
     * Only the success key leads to parsing the reply; any other key saves the delivery offline.
     */
    @Override
    public void postResult(String result, String key) {
        int status;
        if (key.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {

            // Replies look like SUC#code or SUC#E#message; a reply whose first token is not SUC is
            // shown raw in an error dialog.
            String[] output = result.split("#");
            if (output[0].equalsIgnoreCase("SUC")) {
                String finalresult = output[1].trim();
                // Codes 0 to 9 map to themselves and A to E map to 10 to 14; for example SUC#B
                // gives 11 and shows the invalid cash memo message, while an unknown code gives -1
                // and shows the raw reply.
                switch (finalresult) {
                    case "0":
                        status = 0;
                        break;
                    case "1":
                        status = 1;
                        break;
                    case "2":
                        status = 2;
                        break;
                    case "3":
                        status = 3;
                        break;
                    case "4":
                        status = 4;
                        break;
                    case "5":
                        status = 5;
                        break;
                    case "6":
                        status = 6;
                        break;
                    case "7":
                        status = 7;
                        break;
                    case "8":
                        status = 8;
                        break;
                    case "9":
                        status = 9;
                        break;
                    case "A":
                        status = 10;
                        break;
                    case "B":
                        status = 11;
                        break;
                    case "C":
                        status = 12;
                        break;
                    case "D":
                        status = 13;
                        break;
                    case "E":
                        status = 14;
                        break;
                    default:
                        status = -1;
                }
                // Codes 0 and 2 offer a counted retry, 8 and 9 offer retry or cancel without a
                // limit, and 3, 4 and 5 show the delivery success message.
                switch (status) {
                    case 0:
                        showAlertDialogWithRetryButton();
                        break;
                    case 1:
                        showCustomResponseSuccessAlertDialog("Success", "Already Delivered", "OK");
                        break;
                    case 2:
                        showAlertDialogWithRetryButton();
                        break;
                    case 3:
                        // A 16-character smart card number gets the plain success dialog; a null
                        // or other-length number gets the dialog that also covers the smart card.
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog("Success",Constants.DELIVERY_SUCCESS,"OK");
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                        }
                        break;
                    case 4:
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog("Success",Constants.DELIVERY_SUCCESS,"OK");
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                        }
                        break;
                    case 5:
                        if (smartCardNo != null) {
                            if (smartCardNo.length() == 16) {
                                showCustomResponseSuccessAlertDialog("Success",Constants.DELIVERY_SUCCESS,"OK");
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this,Constants.DELIVERY_SUCCESS);
                        }
                        break;
                    case 6:
                        showCustomResponseSuccessAlertDialog("Success", "Transaction Not Allowed", "OK");
                        break;
                    case 7:
                        showCustomResponseSuccessAlertDialog("Success","Please enter either Consumer No. or EZYGAS Card No","OK");
                        break;
                    case 8:
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case 9:
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case 10:
                        showCustomResponseSuccessAlertDialog("Success","Order already delivered or cancelled","OK");
                        break;
                    case 11:
                        showCustomResponseSuccessAlertDialog("Success","This is not a valid cash memo no","OK");
                        break;
                    case 12:
                        showCustomResponseSuccessAlertDialog("Success","No such delivery boy","OK");
                        break;
                    case 13:
                        showCustomResponseSuccessAlertDialog("Success","Invalid System Date","OK");
                        break;
                    case 14:
                        // Code E carries a third token: the literal Error offers retry or cancel,
                        // and any other text is shown as the message.
                        if(output[2].equals("Error")) {
                            showAlertDialogWithRetryAndCancelButtons();
                        }else{
                            showCustomResponseSuccessAlertDialog("Success",output[2],"OK");
                        }
                        break;
                    default:
                       showCustomResponseErrorAlertDialog("Error", result, "OK");

                }
            } else {
                showCustomResponseErrorAlertDialog("Error", result, "OK");
            }
        } else {

            // A non-success key, as from a failed request, saves the process URL offline.
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * Starting from 1, the first three code 0 or 2 replies each show the retry dialog and each tap
     * adds one; the fourth such reply finds 4 and saves the delivery offline instead.
     */
    private void showAlertDialogWithRetryButton() {
        DialogInterface.OnClickListener pstvBtnlstner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if(retryCount <= 3) {

                    callProcessURL();
                }
                retryCount = retryCount + 1;
            }
        };
        if (retryCount <= 3) {
            showAlertDialogWithPSTVAButton(pstvBtnlstner);
        } else {
            storeFailedTransToOfflineDB();
        }
    }
    /**
     * These retries are not counted; cancel sends ACTION_HOME, which finishes this activity
     * through myReceiver.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {
        DialogInterface.OnClickListener pstvBtnlstner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callProcessURL();
            }
        };
        DialogInterface.OnClickListener ngtvBtnlstner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        };
        showAlertDialogWithPSTVAndNGTVButtons(pstvBtnlstner,ngtvBtnlstner);
    }
    /**
     * Opens the system location settings; returning triggers onResume, which retries the process
     * call when txnId is set.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener("Location Services Disabled", "Please enable location services.", "Enable",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alertDialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
    }
    /**
     * Saves the consumer number, product price, processUrl and a Unix timestamp in seconds as one
     * offline item, then shows the failure dialog; the payment mode and reference are stored as
     * the fixed values Cash and 0.
     */
    public void storeFailedTransToOfflineDB() {

        OfflineDatabaseHelper offlineDatabaseHelper = new OfflineDatabaseHelper(this);

        OfflineData offlineData = new OfflineData();
        offlineData.setConsumerNo(consumerNumber);
        offlineData.setPaymentMode("Cash");
        offlineData.setAmount(actualPrice);
        offlineData.setTransRefNo(String.valueOf(0));
        offlineData.setUrl(processUrl);
        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));

        offlineDatabaseHelper.addOfflineItem(offlineData);

        showCustomResponseSuccessAlertDialog("Failed", Constants.PAYMENT_WEBSERVICE_FAILED_MSG, "OK");

    }

}
