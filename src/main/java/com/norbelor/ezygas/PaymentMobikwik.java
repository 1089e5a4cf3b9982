/*
 * Takes an LPG payment from a Mobikwik wallet in two clicks, first send-OTP and then pay, both
 * routed through callWallet. callWallet records the method in walletMethod, so postResult(String)
 * knows which reply it is reading. A successful debit passes its refId to callProcessURL, whose
 * reply arrives in postResult(String, String). Some codes there offer a retry through
 * retryListener. A close that cannot be sent, or that fails, is saved to the offline database.
 */
package com.norbelor.ezygas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.MobiPostTask;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * Mobikwik wallet payment: an OTP to the wallet's mobile, the wallet debit of the price plus the
 * Mobikwik fee with that OTP, then the delivery close through process.aspx as in EwalletDetails.
 * Wallet calls carry the HMAC checksum of their values (in parameter order) from MobikwikChecksum.
 */
public class PaymentMobikwik extends SmartLPG implements View.OnClickListener, WebserviceCallback, PaymentWebserviceCallback {
    /**
     * Sent as merchantname in both wallet calls, so it is also part of each checksum input.
     */
    private static final String MERCHANT_NAME = "EZY GAS";
    private static final String SECRET_KEY = "YOUR_MOBIKWIK_SECRET_KEY";
    SessionManager sessionManager;
    String actualPrice, consumerNumber, consumerFlag, smartCardNo, walletAmount, orderId, walletMethod, refId, processUrl;
    EditText mobileNumberField, otpField;
    /**
     * Starts at 1 and is tested before its increment, so replies 0 or 2 get three retry prompts
     * (at 1, 2 and 3) and the fourth goes to the offline store; it is never reset.
     */
    int retryCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewallet_details);
        sessionManager = new SessionManager(this);
        actualPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNumber = getIntent().getStringExtra("consumerNo");
        consumerFlag = getIntent().getStringExtra("consflag");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        double price = Double.parseDouble(actualPrice);
        // The fee constant is a percentage of the price, added to it and rounded to two decimals
        // with a dot in any locale: price 800 with fee 2 gives 816.00. Only the wallet is charged
        // this amount.
        walletAmount = String.format(Locale.US, "%.2f", price + Double.parseDouble(Constants.WALLET_MOBIKWIK_CONVEEFEE) / 100 * price);
        // Consumer number followed by the cash memo or invoice number, sent as orderid in the
        // debit.
        orderId = consumerNumber + sessionManager.getCashMemoOrinvoiceNo();
        ((TextView) findViewById(R.id.consumer_num_val)).setText(consumerNumber);
        ((TextView) findViewById(R.id.amount_val)).setText(walletAmount);
        mobileNumberField = findViewById(R.id.mobile_num_val);
        otpField = findViewById(R.id.otp_et);
        findViewById(R.id.btn_send_otp).setOnClickListener(this);
        findViewById(R.id.btn_paynow).setOnClickListener(this);
        // Paired with the unregister in onDestroy; the retry dialog's negative button sends this
        // same action.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    @Override
    public void onClick(View view) {
        String mobile = mobileNumberField.getText().toString();
        String mid = sessionManager.getMID();
        // Both buttons need exactly ten digits, so an invalid number stops either click before any
        // request.
        if (!mobile.matches("[0-9]{10}")) {
            showToastMsg(getString(R.string.PleaseentervalidMobileNo));
        } else if (view.getId() == R.id.btn_send_otp) {
            // The checksum is built from the values in this pair order, so adding or moving a pair
            // changes both the query and the checksum.
            callWallet(Constants.MOBI_GEN_OTP, "amount", walletAmount, "cell", mobile, "merchantname", MERCHANT_NAME,
                    "mid", mid, "msgcode", "504", "tokentype", "1");
        } else if (otpField.getText().toString().length() == 0) {
            showToastMsg(getString(R.string.PleaseEnterOTP));
        } else {
            callWallet(Constants.MOBI_PAY, "amount", walletAmount, "cell", mobile, "comment", "LPG refill",
                    "merchantname", MERCHANT_NAME, "mid", mid, "msgcode", "503", "orderid", orderId,
                    "otp", otpField.getText().toString(), "txntype", "debit");
        }
    }

    /**
     * params alternates name and value and must have even length, or params[i + 1] overruns. Each
     * value goes URL-encoded into the query and raw, in single quotes, into the checksum text:
     * amount 816.00 and cell 9876543210 give '816.00''9876543210'. The query keeps a trailing '&',
     * onto which checksum= is appended.
     */
    private void callWallet(String method, String... params) {
        StringBuilder query = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(params[i]).append('=').append(Uri.encode(params[i + 1])).append('&');
            values.append('\'').append(params[i + 1]).append('\'');
        }
        // Set before the request is sent, so the reply handler reads the method that produced it.
        walletMethod = method;
        if (ConnectionDetector.isConnected(this)) {
            new MobiPostTask(this, Constants.LOADER_MESSAGE, this).execute(Constants.SERVER_ADDRESS_MOBIKWIK_GENOTP + method + query
                    + "checksum=" + MobikwikChecksum.calculateCheckSumForService(values.toString(), SECRET_KEY));
        } else {
            showToastMsg(Constants.NO_INTERNET);
        }
    }

    /**
     * Wallet reply (JSON): statuscode "0" is success, else statusdescription tells why. A debit
     * reply's refId becomes the delivery's transaction reference.
     */
    @Override
    public void postResult(String result) {
        try {
            JSONObject reply = new JSONObject(result);
            // optString gives an empty string for a missing field, so a reply without statuscode
            // counts as a failure.
            if (!"0".equals(reply.optString("statuscode"))) {
                showToastMsg(reply.optString("statusdescription"));
            } else if (walletMethod.equals(Constants.MOBI_GEN_OTP)) {
                showToastMsg(getString(R.string.EnterWalletOTP));
                // Once the OTP is sent, the number and the send button are locked, so the debit
                // uses the number the OTP went to and no second OTP can be asked for.
                findViewById(R.id.ll_otp).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_send_otp).setEnabled(false);
                mobileNumberField.setEnabled(false);
            } else {
                refId = reply.optString("refId");
                callProcessURL();
            }
        } catch (JSONException e) {
            showCustomResponseErrorAlertDialog("Error", result, "OK");
        }
    }

    private void callProcessURL() {
        // With both location providers off, the dialog only opens the location settings, and
        // nothing is sent or stored offline.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showCustomAlertDialogWithListener(getString(R.string.LocationServicesDisabled), getString(R.string.Pleaseenablelocationservices),
                    getString(R.string.Enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
            return;
        }
        // Only the network provider is read; with no fix, 0.0 is sent for both coordinates.
        Location location = new AppLocationService(this).getLocation(LocationManager.NETWORK_PROVIDER);
        // wamt is the plain price without the fee and camt is 0. The URL is kept in processUrl so
        // that a failed close stores it with the offline record.
        processUrl = sessionManager.getURL() + Constants.PROCESS_MTD + "&consno=" + consumerNumber
                + "&DelBoy=" + sessionManager.getDeliveryBoyCode() + "&PIN=" + sessionManager.getPinNo()
                + "&pc1=" + (location == null ? 0.0 : location.getLatitude()) + "&pc2=" + (location == null ? 0.0 : location.getLongitude())
                + "&param=Y&cl=F&camt=0&wamt=" + actualPrice + "&consflag=" + consumerFlag + "&tranref=" + refId
                + "&imei=" + sessionManager.getImei() + "&merchant=" + sessionManager.getDistributorCode() + "&paymode=CL";
        // Runs before the send, so the local status is set whether the close goes online or
        // offline, and again on each retry.
        new SyncDatabaseHelper(this).updateDeliveryStatus(consumerNumber, DateFormat.format("yyyy-MM-dd", new Date()).toString());
        if (ConnectionDetector.isConnected(this)) {
            new PaymentPostTask(this, this).execute(processUrl);
        } else {
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * process.aspx reply "SUC#code[#text]", handled as in EwalletDetails.
     */
    @Override
    public void postResult(String result, String key) {
        // Any key other than success stores the close offline without parsing result.
        if (!key.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            storeFailedTransToOfflineDB();
            return;
        }
        String[] output = result.split("#");
        // The code is the trimmed second field only when the first is SUC: "SUC# 3" gives "3",
        // while "SUC" alone or "ERR#3" give an empty code that falls to the default error.
        String code = output[0].equalsIgnoreCase("SUC") && output.length > 1 ? output[1].trim() : "";
        switch (code) {
            case "0":
            case "2":
                if (retryCount++ <= 3) {
                    showAlertDialogWithPSTVAButton(retryListener);
                } else {
                    storeFailedTransToOfflineDB();
                }
                break;
            case "1":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.AlreadyDelivered), "OK");
                break;
            case "3":
            case "4":
            case "5":
                // A 16-character smart card number gets the plain success dialog; a null or other
                // number gets the smart-card variant.
                if (smartCardNo != null && smartCardNo.length() == 16) {
                    showCustomResponseSuccessAlertDialog("Success", Constants.DELIVERY_SUCCESS, "OK");
                } else {
                    showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);
                }
                break;
            case "6":
                showCustomResponseSuccessAlertDialog("Error", getString(R.string.TransactionNotAllowed), "OK");
                break;
            case "7":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo), "OK");
                break;
            case "A":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.Orderalreadydeliveredorcancelled), "OK");
                break;
            case "B":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.Thisisnotavalidcashmemono), "OK");
                break;
            case "C":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.Nosuchdeliveryboy), "OK");
                break;
            case "D":
                showCustomResponseSuccessAlertDialog("Success", getString(R.string.InvalidSystemDate), "OK");
                break;
            case "E":
                // "E#Error", or "E" with no text, retries like 8 and 9; any other text is shown.
                if (output.length > 2 && !output[2].trim().equals("Error")) {
                    showCustomResponseSuccessAlertDialog("Success", output[2].trim(), "OK");
                    break;
                }
            case "8":
            case "9":
                showAlertDialogWithPSTVAndNGTVButtons(retryListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
                    }
                });
                break;
            default:
                showCustomResponseErrorAlertDialog("Error", result, "OK");
        }
    }

    /**
     * Each retry goes back through callProcessURL, so the location check, the coordinates and
     * processUrl are all redone.
     */
    private final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            callProcessURL();
        }
    };

    private void storeFailedTransToOfflineDB() {
        OfflineData offlineData = new OfflineData();
        offlineData.setConsumerNo(consumerNumber);
        offlineData.setPaymentMode("Mobikwik");
        // The stored amount is the plain price, not the wallet amount with the fee.
        offlineData.setAmount(actualPrice);
        offlineData.setTransRefNo(refId);
        offlineData.setUrl(processUrl);
        // Whole seconds since the epoch; 5999 ms becomes 5.
        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        new OfflineDatabaseHelper(this).addOfflineItem(offlineData);
        showCustomResponseSuccessAlertDialog("Failed", Constants.PAYMENT_WEBSERVICE_FAILED_MSG, "OK");
    }
}
