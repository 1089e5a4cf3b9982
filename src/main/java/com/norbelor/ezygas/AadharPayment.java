/*
 * Collects a gas delivery's payment through the LannoNex SDK, then closes the delivery on the
 * app's server. onCreate reads the delivery, rounds the price, builds a transaction reference and
 * signs in; on success, pay starts the payment with paymentOption. A paid result posts
 * advpayex.aspx, answered in postResult(String); its code 4 posts process.aspx, answered in
 * postResult(String, String), which picks a dialog, a retry or an offline record. requestUrl
 * always holds the last URL built, and that is what an offline record saves.
 */
package com.norbelor.ezygas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.lannonex.merchantsdk.LannoNexSdk;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the delivery's payment through the LannoNex SDK's Aadhaar option, signed in with the
 * distributor's credentials that DigitalPayment stored in "projectdetailsxyz". A paid sale closes
 * the delivery as UPIPayment does: advpayex.aspx, then process.aspx on code 4.
 */
public class AadharPayment extends SmartLPG implements WebserviceCallback, PaymentWebserviceCallback {

    /**
     * Package fields, so a subclass such as BhartQrPayment can set another SDK option and offline
     * label in an instance initializer.
     */
    String paymentOption = "aadhaar";
    String offlinePaymentMode = "Aadhaar Payment";
    SessionManager sessionManager;
    String actualPrice, consumerNumber, discount, consFlag, cashMemoNo, smartCardNo, amount, transactionRef, requestUrl;
    /**
     * Counts process.aspx retries for codes 0 and 2.
     */
    int retryCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
        actualPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNumber = getIntent().getStringExtra("Consumer_number");
        discount = getIntent().getStringExtra("eligible_discount");
        consFlag = getIntent().getStringExtra("consflag");
        cashMemoNo = getIntent().getStringExtra("cashMemoNo");
        smartCardNo = getIntent().getStringExtra("smartCardno");
        // With at most zero fraction digits, the pattern's ".00" is dropped and the price becomes
        // a whole number: 812.60 gives "813", and because DecimalFormat rounds halves to even,
        // 812.5 gives "812".
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMaximumFractionDigits(0);
        amount = df.format(Float.parseFloat(actualPrice));
        // For example, distributor 1234, consumer 5678 and amount 813 give "D1234C5678A813D"
        // followed by the current milliseconds.
        transactionRef = "D" + sessionManager.getDistributorCode() + "C" + consumerNumber + "A" + amount + "D" + System.currentTimeMillis();

        // Missing credentials become empty strings and are still passed to setAppInfo.
        SharedPreferences credentials = getSharedPreferences("projectdetailsxyz", MODE_PRIVATE);
        final String mid = credentials.getString("SPM_ID", "");
        final String secureToken = credentials.getString("SPAgreegator_ID", "");
        LannoNexSdk.setMerchantName(this, credentials.getString("SPDistributor_Name", ""));
        // pay runs only from the sign-in's success callback; a failed sign-in shows the
        // payment-not-added dialog and leaves the screen open.
        LannoNexSdk.setAppInfo(mid, secureToken, this, new LannoNexSdk.IAppInitializationListener() {
            @Override
            public void onSuccess(String response) {
                pay(mid, secureToken);
            }

            @Override
            public void onFailure(String errorMsg) {
                showCustomAlertDialog(getString(R.string.Failed), getString(R.string.PAYMENTNOTADDED), getString(R.string.Ok));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }

    private void pay(String mid, String secureToken) {
        Map<String, String> paymentData = new HashMap<>();
        paymentData.put("Amount", amount);
        paymentData.put("MerchantTxnNo", transactionRef);
        paymentData.put("CurrencyCode", "356");
        paymentData.put("MerchantID", mid);
        paymentData.put("SecureToken", secureToken);
        paymentData.put("PaymentType", paymentOption);
        // Consumer number and cash memo joined by '#'; for example, 5678 and 901 give "5678#901".
        paymentData.put("addlParam2", consumerNumber + "#" + cashMemoNo);
        paymentData.put("DeviceID", sessionManager.getImei());
        LannoNexSdk.makePayment(this, paymentData, LannoNexSdk.DIALOG, new LannoNexSdk.IAppPaymentResponseListener() {
            @Override
            public void onPaymentResponse(int resultCode, Map<String, String> data) {
                // Either a responseCode of "0000" or a txnStatus of SUC counts as paid; any other
                // result, including RESULT_OK with REJ, shows the failure dialog.
                if (resultCode == RESULT_OK && ("0000".equals(data.get("responseCode")) || "SUC".equals(data.get("txnStatus")))) {
                    requestUrl = sessionManager.getURL() + "advpayex.aspx?" + "&consno=" + consumerNumber + "&imei=" + sessionManager.getImei()
                            + "&merchant=" + sessionManager.getDistributorCode() + "&amt=" + amount + "&consflag=" + consFlag
                            + "&CashMemoNo=" + cashMemoNo + "&dboycode=" + sessionManager.getDeliveryBoyCode();
                    // The local delivery row gets today's date before the connection check, so it
                    // is marked even when offline.
                    updateDeliveryStatus();
                    if (ConnectionDetector.isConnected(AadharPayment.this)) {
                        new PostTask(AadharPayment.this, Constants.LOADER_MESSAGE, AadharPayment.this).execute(requestUrl);
                    } else {
                        // Without a connection only the alert is shown; no offline record is made
                        // at this step.
                        showCustomAlertDialog("NETWORK", Constants.NO_INTERNET, "Ok");
                    }
                } else {
                    showCustomAlertDialog(getString(R.string.Failed), getString(R.string.PAYMENTNOTADDED), getString(R.string.Ok));
                }
            }
        });
    }

    private void updateDeliveryStatus() {
        new SyncDatabaseHelper(this).updateDeliveryStatus(consumerNumber, DateFormat.format("yyyy-MM-dd", new Date()).toString());
    }

    private void callProcessWebService() {
        // consno is the smart card number when consFlag is "A", otherwise the consumer number;
        // paymode and payCloseType are both UA.
        requestUrl = sessionManager.getURL() + "process.aspx?" + "&DelBoy=" + sessionManager.getDeliveryBoyCode() + "&PIN=" + sessionManager.getPinNo()
                + "&param=Y&cl=F&camt=0&wamt=" + amount + "&consflag=" + consFlag + "&consno=" + (consFlag.equals("A") ? smartCardNo : consumerNumber)
                + "&tranref=" + transactionRef + "&imei=" + sessionManager.getImei() + "&merchant=" + sessionManager.getDistributorCode()
                + "&paymode=UA&Discount=" + discount + "&TranType=Online&payCloseType=UA";
        // Marked again, so the date is refreshed for the process step too.
        updateDeliveryStatus();
        if (ConnectionDetector.isConnected(this)) {
            new PaymentPostTask(this, this).execute(requestUrl);
        } else {
            // Without a connection, the home broadcast is sent and BACK_PRESSED is set before the
            // toast.
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED = true;
            showToastMsg("Due to Internet problem Data saved in mobile database.");
        }
    }

    /** The advpayex.aspx answer: SUC#4 goes on to process.aspx, other codes end here. */
    @Override
    public void postResult(String result) {
        // Anything not starting with SUC, in any case, or lacking a second field, gives an empty
        // code, and the raw reply is then shown as an error.
        String[] data = result.split("#");
        String code = data[0].equalsIgnoreCase("SUC") && data.length > 1 ? data[1].trim() : "";
        // Indexed by the code's digit; for example, "SUC#2" shows Invalidmerchantidentification.
        // Slot 4 is 0 because that code is handled before the lookup.
        int[] messages = {R.string.NoSuchConsumer, R.string.Invaliddeviceidentification, R.string.Invalidmerchantidentification,
                R.string.Invalidamount, 0, R.string.Anerroroccurred, R.string.InsufficientAdvance};
        if (code.equals("4")) {
            callProcessWebService();
        } else if (code.matches("[0-6]")) {
            showCustomResponseAlertDialog(getString(R.string.Success), getString(messages[Integer.parseInt(code)]), "OK");
        } else {
            showCustomResponseAlertDialog(getString(R.string.Errort), result, "OK");
        }
    }

    /** The process.aspx answer, handled as UPIPayment handles it. */
    @Override
    public void postResult(String result, String status) {
        // Any status other than success stores the process.aspx URL offline, since requestUrl
        // holds it at this point.
        if (!status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            storeFailedTransToOfflineDB();
            return;
        }
        String[] data = result.split("#");
        // Parsed as in postResult(String): "SUC#3" gives "3", and anything else an empty code that
        // falls to default.
        String code = data[0].equalsIgnoreCase("SUC") && data.length > 1 ? data[1].trim() : "";
        // retry reposts process.aspx with the same transactionRef; cancel sends the app home.
        DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callProcessWebService();
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        };
        switch (code) {
            case "0":
            case "2":
                // retryCount starts at 1 and is tested before the increment, so three retry
                // dialogs are offered; a fourth 0 or 2 answer stores the transaction offline.
                if (retryCount++ <= 3) {
                    showAlertDialogWithPSTVAButton(retry);
                } else {
                    storeFailedTransToOfflineDB();
                }
                break;
            case "1":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.AlreadyDelivered), "OK");
                break;
            case "3":
            case "4":
            case "5":
                // A 16-character smart card number gets the plain success dialog; otherwise
                // showCustomResponseSuccessAndSmartAlertDialog is used.
                if (smartCardNo != null && smartCardNo.length() == 16) {
                    showCustomResponseAlertDialog(getString(R.string.Success), Constants.DELIVERY_SUCCESS, "OK");
                } else {
                    showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);
                }
                break;
            case "6":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.TransactionNotAllowed), "OK");
                break;
            case "7":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo), "OK");
                break;
            case "8":
            case "9":
                // Codes 8 and 9 offer retry or going home, with no limit from retryCount.
                showAlertDialogWithPSTVAndNGTVButtons(retry, cancel);
                break;
            case "A":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.Orderalreadydeliveredorcancelled), "OK");
                break;
            case "B":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.Thisisnotavalidcashmemono), "OK");
                break;
            case "C":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.Nosuchdeliveryboy), "OK");
                break;
            case "D":
                showCustomResponseAlertDialog(getString(R.string.Success), getString(R.string.InvalidSystemDate), "OK");
                break;
            case "E":
                // Code E carries a third field: the word Error offers retry or cancel, and any
                // other text is shown as the message, as in "SUC#E#Card blocked".
                if (data[2].equals("Error")) {
                    showAlertDialogWithPSTVAndNGTVButtons(retry, cancel);
                } else {
                    showCustomResponseAlertDialog(getString(R.string.Success), data[2], "OK");
                }
                break;
            default:
                showCustomResponseErrorAlertDialog("Error", result, "OK");
        }
    }

    /**
     * Saves what a later resend needs: the current requestUrl, the unrounded actualPrice, the
     * transactionRef and a Unix time in seconds.
     */
    private void storeFailedTransToOfflineDB() {
        OfflineData offlineData = new OfflineData();
        offlineData.setConsumerNo(consumerNumber);
        offlineData.setPaymentMode(offlinePaymentMode);
        offlineData.setAmount(actualPrice);
        offlineData.setTransRefNo(transactionRef);
        offlineData.setUrl(requestUrl);
        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        new OfflineDatabaseHelper(this).addOfflineItem(offlineData);
        showCustomResponseSuccessAlertDialog("Failed", Constants.PAYMENT_WEBSERVICE_FAILED_MSG, "OK");
    }
}
