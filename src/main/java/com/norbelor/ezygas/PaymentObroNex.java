/*
 * Prices a cylinder refill after its eligible discount, adds a card convenience fee, and starts a
 * card payment through the SDK when the submit button is tapped. On a successful result the
 * returned transaction id is sent in two server requests: an advance-payment record, then a
 * delivery-closing request with location, weight and discount. Replies are "#"-separated strings
 * of a status and a code, and each code leads to a dialog, a retry or a save to the offline
 * database. Callbacks share state through fields: transactionId, the last built paymentUrl,
 * retryCount and pendingProcessRef. A Constants.ACTION_HOME broadcast closes the screen.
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obronex.sdk.ObronexApiConfig;
import com.obronex.sdk.ObronexPayApis;
import com.obronex.sdk.TransactionDetails;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * This screen charges the discounted cylinder price by card through the Obronex SDK, reports the
 * payment to advpay.aspx and the delivery to processex.aspx, and keeps failed posts in the offline
 * database.
 */
public class PaymentObroNex extends SmartLPG implements View.OnClickListener, AdvanceBeforePay,
        PaymentWebserviceCallback, WebserviceCallback {

    /**
     * Rebuilt in every onCreate from the session's API key with currency INR; being static, it
     * holds the configuration of the most recently created screen.
     */
    public static ObronexApiConfig API_CONFIG;
    /**
     * The delivery person's mobile number from the session, passed as the user name when the card
     * payment starts.
     */
    public static String userName;
    /**
     * Product price minus eligible discount, without the convenience fee; this is the sum charged
     * by card and the amount written to an offline record.
     */
    double amount;
    /**
     * Intent extras read in onCreate. prodprice and eligibleDis must be numeric strings, and
     * consumerFlag "A" makes the delivery request send smartCardno as the consumer number.
     */
    String prodprice, consumerFlag, consumerNo, selectedCard, strMinMass, strCALIMit, strMaxMass, smartCardno,
            discount, eligibleDis, closeType, availableBalance;
    /**
     * Weight bounds from preferences. A bound stays 0 while its preference is blank, so with both
     * unset any positive weight falls into the above-range case.
     */
    double minMass, maxMass;
    AppLocationService locationService;
    TextView conv_feev, cylinderAmount_one, total_one, orginal_cylinderAmt, eligible_discount_amt;
    Button submit_one;
    String paymentUrl;
    /**
     * Start at 0 and keep the last fix; when no location is returned, the delivery request sends
     * the previous values, 0 on the first request.
     */
    double latitude = 0, longitude = 0;
    SessionManager sessionManager;
    /**
     * imei holds the session's device id, sent with the delivery request; transRefNo is not
     * written in this class.
     */
    String imei, transRefNo;
    /**
     * Discounted amount plus fee; it is only displayed, never charged or stored.
     */
    Double totalAmount;
    String lpgWeight;
    /**
     * Counts taps on the single-button retry dialog. Starting at 1 allows three retries before the
     * failure is saved offline.
     */
    int retryCount = 1;
    /**
     * Card transaction id from a successful payment result; it is reused as tranref on every retry
     * and stored with offline records.
     */
    String transactionId;
    /**
     * Transaction reference of a delivery request put off because both location providers were
     * off; it is non-null only until onResume replays it.
     */
    String pendingProcessRef;

    /**
     * Loads the weight bounds and the intent data, then computes and shows the amounts. No payment
     * or request starts until the submit button is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_obronex);
        sessionManager = new SessionManager(PaymentObroNex.this);
        API_CONFIG = new ObronexApiConfig(ConstantsObroNexApiConfig.authMode, sessionManager.getApiKey(), "EZY GAS", "INR", ConstantsObroNexApiConfig.appMode, true,
                ConstantsObroNexApiConfig.preferredChannel);
        userName = sessionManager.getDeliveryBoyMNo();
        SharedPreferences paramsPrferences = getSharedPreferences("pdcweight", MODE_PRIVATE);

        // minMass is read from key "Sexp" and maxMass from key "Smax". Until they are stored the
        // default " " is kept out of Double.parseDouble, and the bound stays 0.
        strMinMass = paramsPrferences.getString("Sexp", " ");
        strCALIMit = paramsPrferences.getString("Smin", " ");
        strMaxMass = paramsPrferences.getString("Smax", " ");
        if (!strMinMass.trim().isEmpty()) minMass = Double.parseDouble(strMinMass);
        if (!strMaxMass.trim().isEmpty()) maxMass = Double.parseDouble(strMaxMass);

        locationService = new AppLocationService(this);
        conv_feev = findViewById(R.id.conveyance_fee);
        cylinderAmount_one = findViewById(R.id.cylinder_amt);
        total_one = findViewById(R.id.total_amt);
        submit_one = findViewById(R.id.submit);
        orginal_cylinderAmt = findViewById(R.id.orginal_cylinder_amt);
        eligible_discount_amt = findViewById(R.id.eligible_discount_amt);
        prodprice = getIntent().getStringExtra("actualProdPrice");
        consumerFlag = getIntent().getStringExtra("consflag");
        consumerNo = getIntent().getStringExtra("consumerNo");
        selectedCard = getIntent().getStringExtra("selectedCard");
        smartCardno = getIntent().getStringExtra("smartCardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDis = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");
        lpgWeight = getIntent().getStringExtra("lpgweight");

        // Example: prodprice "1000" and eligible_discount "40" give amount 960. "Debit Card" adds
        // 0.75% (7.2) for a total of 967.2; any other card value adds 1.5% (14.4) for 974.4. A
        // non-numeric extra makes parseDouble throw, and a null selectedCard fails on equals.
        double discountAmount = Double.parseDouble(prodprice) - Double.parseDouble(eligibleDis);
        amount = discountAmount;
        double conveniencePer = selectedCard.equals("Debit Card") ?
                Double.parseDouble("0.75") : Double.parseDouble("1.5");
        double conveyanceFee = ((conveniencePer / 100) * amount);
        totalAmount = amount + conveyanceFee;
        // Only the displayed fee and total are rounded; the card payment starts with the unrounded
        // amount.
        orginal_cylinderAmt.setText(": Rs. " + prodprice);
        eligible_discount_amt.setText(": Rs. " + eligibleDis);
        cylinderAmount_one.setText(": Rs. " + discountAmount);
        total_one.setText(": Rs. " + roundToTwoDecimals(totalAmount));
        conv_feev.setText(": Rs. " + roundToTwoDecimals(conveyanceFee));
        // imei is replaced by the session value, also when getDeviceId throws.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        imei = sessionManager.getImei();
        // Carriage returns are removed so the weight parses as a number and goes into the delivery
        // URL without them.
        if ((lpgWeight != null) && !lpgWeight.equals("")) {
            lpgWeight = lpgWeight.replaceAll("\\r", "");
        }
        submit_one.setOnClickListener(this);
    }

    /**
     * Writes a delivery status for the consumer with today's date to the sync database before any
     * connection check, so it is written even offline. With no connection nothing is posted:
     * ACTION_HOME is broadcast, which finishes this screen through myReceiver, the back-pressed
     * flag is set and a toast is shown.
     */
    private void callBeforAdncePaymentWebservice(String activeURL) {
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(PaymentObroNex.this);
        String currentDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        syncDatabaseHelper.updateDeliveryStatus(consumerNo, currentDate);
        if (ConnectionDetector.isConnected(PaymentObroNex.this)) {
            new AdavanceBeforePoatTask(PaymentObroNex.this, PaymentObroNex.this).execute(activeURL);
        } else {
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED = true;
            showToastMsg("2131230834");
        }
    }

    /**
     * Handles the advance-payment reply. With status SUC, code 0 shows the payment-not-added
     * message, code 1 does nothing and any other code shows a "Time Out" toast. A status other
     * than SUC is ignored.
     */
    @Override
    public void AdvanceBeforepostResult(String result, String transRefNo) {
        Logger.log("This is before Advance ::::" + result);
        String str[] = result.split("#");
        String replyStatus = str[0];
        Log.i("replyStatus", "" + replyStatus);
        if (replyStatus.equalsIgnoreCase("SUC")) {
            String replyCode = str[1].trim();
            Log.i("replyCode", "" + replyCode);
            switch (replyCode) {
                case "0":
                    showCustomResponseSuccessAlertDialog("Success",
                            "" + getResources().getString(R.string.PAYMENTNOTADDED),
                            getResources().getString(R.string.Ok));
                    break;
                case "1":
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_LONG).show();
                    break;
            }// switch
        }
    }

    /**
     * Formats with "#.##" and parses the text back. Locale.US keeps "." as the decimal separator,
     * so Double.valueOf can read it under any device locale. The format drops trailing zeros: 7.20
     * gives 7.2. Halves round half-even.
     */
    double roundToTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * The dialog cannot be cancelled, so the screen closes only through its OK button, which
     * finishes the activity.
     */
    protected void showMessageDialog(String message) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(message);
        alert.setButton(getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        dialog.dismiss();
                    }
                });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Builds the advance-payment request with the card transaction id as consflag. It sends the
     * undiscounted prodprice as both amt and Totalamount, vendor EZTP, tax 0, pay mode CL and
     * insert flag A. It overwrites paymentUrl, which callProcessURL then replaces unless that
     * request is put off.
     */
    public void advance(String transRef) {
        String activeUrl = sessionManager.getURL();
        String consumernoparam = "consno=" + consumerNo;
        String amtparam = "&amt=" + prodprice;
        String merchantIdparam = "&merchant=" + sessionManager.getDistributorCode();
        String consflagparam = "&consflag=" + transRef;
        String wamtparam = "&Totalamount=" + prodprice;
        paymentUrl = activeUrl + "advpay.aspx?" + consumernoparam
                + amtparam + merchantIdparam + "&vendor=" + "EZTP"
                + consflagparam + "&Taxamount=0"
                + wamtparam + "&Paymentmode=CL&CardType=&InsertFlag=A";
        callBeforAdncePaymentWebservice(paymentUrl);
        Logger.log("this is Before Advance pay input::::" + paymentUrl);
    }

    /**
     * The switch is on the result code. 2001, the same value onClick passes as the request code,
     * is treated as a completed card payment. A parse failure there is printed and nothing further
     * happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 2001:
                try {
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("responseData"));

                    TransactionDetails transactionDetails = TransactionDetails.getTransactionDetails(jsonObject);
                    String transactionDetailsString = "Auth : " + transactionDetails.getAuthCode();
                    transactionDetailsString += "\nAmount : " + String.format("%.2f", transactionDetails.getTotalAmount());
                    transactionDetailsString += "\nTxn :" + transactionDetails.getTransactionId();
                    transactionId = transactionDetails.getTransactionId();

                    // A product price of exactly "1.00" refuses the delivery and returns to the
                    // main menu. Neither request is posted, although the card payment has already
                    // gone through.
                    if (prodprice.equals("1.00")) {
                        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("")
                                .setContentText("Refill delivery not allowed")
                                .setConfirmText("OK")
                                .showCancelButton(true)
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        Intent intent1 = new Intent(PaymentObroNex.this, MainMenu.class);
                                        startActivity(intent1);
                                    }
                                })
                                .show();
                    } else {
                        // Both requests start one after the other, and their replies arrive
                        // through separate callbacks in whatever order the server answers.
                        // callProcessURL may put off its request until location services are on.
                        advance(transactionId);
                        callProcessURL(transactionId);
                    }
                    if (transactionDetails.isSignatureAttached()) {
                        transactionDetailsString += "\nSignature attached.";
                    } else {
                        transactionDetailsString += "\nSignature not captured.";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Any other result code is a failure. The SDK's errorCode and errorMessage are
                // shown, or a generic text if the extra is missing or not JSON. The message is
                // never empty, so the closing dialog always appears.
                String messageString;
                try {
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("responseData"));
                    messageString = "Error:" + jsonObject.get("errorCode");
                    messageString += "\n" + jsonObject.get("errorMessage");
                } catch (Exception e) {
                    e.printStackTrace();
                    messageString = "Error:\n Could not complete transation.";
                }
                if (messageString.length() > 0) {
                    showMessageDialog(messageString);
                    break;
                }
        }
    }

    /**
     * Charges the discounted amount, without the fee, using request code 2001, with EMI
     * ineligibility set to false. Any exception while starting is discarded, so a tap that fails
     * to start shows nothing.
     */
    @Override
    public void onClick(View view) {
        try {
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            Hashtable<String, Object> emiParams = new Hashtable<String, Object>();
            params.put("markEMINotEligible", false);
            ObronexPayApis.create(API_CONFIG)
                    .startCardPayment(this, 2001,
                            userName, amount, 0.0, "", 0.0,
                            "",
                            "", emiParams, params);
        } catch (Exception e) {

        }
    }

    /**
     * Finishes this screen on ACTION_HOME, which is broadcast on offline paths and by the cancel
     * button of the retry dialog.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in every onResume.
        unregisterReceiver(myReceiver);
    }

    /**
     * Registers the home receiver. If a delivery request is waiting and either provider is now on,
     * it replays that request. The pending reference is cleared before the call, so it is replayed
     * once, and callProcessURL stores it again if it still finds both providers off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
        if ((pendingProcessRef != null) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            String transRef = pendingProcessRef;
            pendingProcessRef = null;
            callProcessURL(transRef);
        }

    }

    /**
     * Handles an advance-payment reply of the form "status#code". With status SUC, codes 0 to 3, 5
     * and 6 show a titled message, code 4 shows the payment-closed dialog, and any other code
     * shows the raw reply. A status other than SUC also shows the raw reply.
     */
    @Override
    public void postResult(String result) {
        Logger.log("This is Advancc pay respone ::::" + result);
        String str[] = result.split("#");
        String replyStatus = str[0];
        if (replyStatus.equalsIgnoreCase("SUC")) {
            String replyCode = str[1].trim();
            switch (replyCode) {
                case "0":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.NoSuchConsumer),
                            getResources().getString(R.string.Ok));
                    break;
                case "1":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.Invaliddeviceidentification),
                            getResources().getString(R.string.Ok));
                    break;
                case "2":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.Invalidmerchantidentification),
                            getResources().getString(R.string.Ok));
                    break;
                case "3":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.Invalidamount),
                            getResources().getString(R.string.Ok));
                    break;
                // Its only button dismisses the dialog and leaves the screen open.
                case "4":
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentObroNex.this);

                    // Setting Dialog Title
                    alertDialog.setTitle(getResources().getString(R.string.PaymentSuccessful));
                    // Setting Dialog Message
                    alertDialog.setMessage(getResources().getString(R.string.PaymentClosedSuccesfully));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getResources().getString(R.string.VerifyPayment), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    // Showing Alert Message
                    alertDialog.create().show();
                    break;
                case "5":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.Anerroroccurred),
                            getResources().getString(R.string.Ok));
                    break;
                case "6":
                    showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                            getResources().getString(R.string.InsufficientAdvance),
                            getResources().getString(R.string.Ok));
                    break;
                default:
                    showCustomResponseAlertDialog(getResources().getString(R.string.Errort),
                            "" + result,
                            getResources().getString(R.string.Ok));
                    break;
            }// switch
        } else {
            showCustomResponseAlertDialog(getResources().getString(R.string.Errort),
                    "" + result,
                    getResources().getString(R.string.Ok));
        }
    }

    /**
     * Handles the delivery-closing reply. A status other than the success constant means the
     * request did not complete, so the request is saved offline. Otherwise the "#"-separated reply
     * is decoded by code, and error messages get the distributor, consumer and current time added
     * as context.
     */
    @Override
    public void postResult(String result, String status) {
        if (status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            String str[] = result.split("#");
            String replyStatus = str[0];
            StringBuilder sb = new StringBuilder();
            Calendar calender = Calendar.getInstance();
            System.out.println("Current time => " + calender.getTime());// current time
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = simpledateformat.format(calender.getTime());
            String consParam = getResources().getString(R.string.distributor_codeone)
                    + sessionManager.getDistributorCode() + "\n";
            consParam += getResources().getString(R.string.ConsumerNoone)
                    + consumerNo + "\n";
            if ((date != null) && !date.equals("")) {
                consParam += "Current Date Time:" + date + "\n";
            }
            if (replyStatus.equalsIgnoreCase("SUC")) {
                String replyCode = str[1].trim();
                // Codes 0 and 2 go through the limited retry dialog, which stops after three
                // retries and then saves offline.
                switch (replyCode) {
                    case "0":
                        showAlertDialogWithRetryButton();
                        break;
                    case "1":
                        sb.append(getResources().getString(R.string.AlreadyDelivered) + "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    case "2":
                        showAlertDialogWithRetryButton();
                        break;
                    case "3":
                        // For codes 3, 4 and 5, a smart card number of exactly 16 characters shows
                        // the plain success dialog. Any other length, or a null number, shows the
                        // smart-card success dialog.
                        if (smartCardno != null) {
                            if (smartCardno.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered),
                                        getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "4":
                        if (smartCardno != null) {
                            if (smartCardno.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered),
                                        getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "5":
                        if (smartCardno != null) {
                            if (smartCardno.length() == 16) {
                                showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success),
                                        getResources().getString(R.string.Successfullydelivered),
                                        getResources().getString(R.string.Ok));
                            } else {
                                showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                        getResources().getString(R.string.Successfullydelivered));
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(PaymentObroNex.this,
                                    getResources().getString(R.string.Successfullydelivered));
                        }
                        break;
                    case "6":
                        sb.append(getResources().getString(R.string.TransactionNotAllowed) + "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    // Shows the message, then opens the retry and cancel dialog, which has no
                    // retry limit.
                    case "7":
                        sb.append(getResources().getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo) +
                                "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseAlertDialog(getResources().getString(R.string.Success), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case "8":
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case "9":
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case "A":
                        sb.append(getResources().getString(R.string.Orderalreadydeliveredorcancelled) +
                                "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    case "B":
                        sb.append(getResources().getString(R.string.Thisisnotavalidcashmemono) +
                                "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    case "C":
                        sb.append(getResources().getString(R.string.Nosuchdeliveryboy) + "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    case "D":
                        sb.append(getResources().getString(R.string.InvalidSystemDate) + "\n" + consParam);
                        sb.append("Module : " + "Digital payment process" + "\n");
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                    case "E":
                        // The exact text "Error" in the third "#" field means retry; any other
                        // text is shown to the user, and a missing one shows the error alone.
                        if (str.length > 2 && str[2].equals("Error")) {
                            showAlertDialogWithRetryAndCancelButtons();
                        } else {
                            if ((str.length > 2) && !str[2].equals("")) {
                                sb.append(result.split("#")[2] + "\n" + consParam);
                                sb.append("Module : " + "Digital payment process" + "\n");
                            }
                            showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),
                                    String.valueOf(sb),
                                    getResources().getString(R.string.Ok));
                        }
                        break;
                    // An unknown code shows the whole raw reply with context; an empty reply
                    // leaves the dialog body empty.
                    default:
                        if ((result != null) && !result.equals("")) {
                            sb.append(result + "\n" + consParam);
                            sb.append("Module : " + "Digital payment process" + "\n");
                        }
                        showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),
                                String.valueOf(sb),
                                getResources().getString(R.string.Ok));
                        break;
                }// switch
            } else {
                if ((result != null) && !result.equals("")) {
                    sb.append(result + "\n" + consParam);
                    sb.append("Module : " + "Digital payment process" + "\n");
                }
                showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort), String.valueOf(sb),
                        getResources().getString(R.string.Ok));
            }
        } else {
            // The same path is taken when the limited retries run out and when the device is
            // offline.
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * Writes the same dated delivery status as the advance path before posting. Offline, the
     * request is saved to the offline database at once, ACTION_HOME closes the screen, and a toast
     * says the data was saved locally.
     */
    private void callPaymentWebservice(String activeURL) {
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(PaymentObroNex.this);
        String currentDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        syncDatabaseHelper.updateDeliveryStatus(consumerNo, currentDate);
        if (ConnectionDetector.isConnected(PaymentObroNex.this)) {
            new PaymentPostTask(PaymentObroNex.this, PaymentObroNex.this).execute(activeURL);
        } else {
            storeFailedTransToOfflineDB();
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED = true;
            showToastMsg(getResources().getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase));
        }
    }

    /**
     * Builds and posts the delivery-closing request for transRef. The location is read before the
     * provider check, and a null fix leaves the previous latitude and longitude in place.
     */
    private void callProcessURL(String transRef) {
        Location location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
        // getting GPS status
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, the user is only sent to location settings. Nothing is posted
        // now; onResume calls this method again once a provider is enabled.
        if (!isGPSEnabled && !isNetworkEnabled) {
            pendingProcessRef = transRef;
            startLocationSettings();
        } else {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                Log.i("latitude", "" + latitude);
                Log.i("longitude", "" + longitude);

            }

            SessionManager sessionManager = new SessionManager(PaymentObroNex.this);
            String controlparam = "Y";

            StringBuilder url = new StringBuilder();
            url.append(sessionManager.getURL());
            url.append("processex.aspx?");
            url.append("&DelBoy=" + sessionManager.getDeliveryBoyCode());
            url.append("&PIN=" + sessionManager.getPinNo());
            url.append("&pc1=" + latitude);
            url.append("&pc2=" + longitude);
            url.append("&param=" + controlparam);
            url.append("&cl=F");
            url.append("&camt=0");
            url.append("&wamt=" + prodprice);
            url.append("&mertype=" + "EZTP");
            url.append("&consflag=" + consumerFlag);

            // Consumer flag "A" identifies the customer by smart card number and any other flag by
            // consumer number; a null consumerFlag makes equals throw.
            if (consumerFlag.equals("A")) {
                url.append("&consno=" + smartCardno);
            } else {
                url.append("&consno=" + consumerNo);
            }

            url.append("&tranref=" + transRef);
            url.append("&imei=" + imei);
            url.append("&merchant=" + sessionManager.getDistributorCode());
            url.append("&paymode=CL");
            url.append("&Discount=" + eligibleDis);
            url.append("&TranType=" + "Online");
            url.append("&payCloseType=" + "EZ");

            // Example with minMass 14.0 and maxMass 14.5: a weight of 14.2 sends EW, 13.9 sends MW
            // and 14.8 sends PW. A blank weight sends no weight parameters at all.
            if ((lpgWeight != null) && !lpgWeight.equals("")) {
                url.append("&ActualWeight=" + lpgWeight);
                double wtdouble = Double.parseDouble(lpgWeight);

                if ((wtdouble <= maxMass) && (wtdouble >= minMass)) {
                    url.append("&WeightFlag=EW");
                } else if (wtdouble < minMass) {
                    url.append("&WeightFlag=MW");
                } else {
                    url.append("&WeightFlag=PW");
                }

                // With a weight present, the URL carries two payCloseType parameters, EZ first and
                // then CA.
                url.append("&payCloseType=" + "CA");
            }

            // The URL is saved in the field before posting, so an offline save or a failed status
            // stores exactly this request.
            paymentUrl = url.toString();
            callPaymentWebservice(paymentUrl);
        }
    }

    /**
     * Retry re-posts the delivery request with the same transaction id, with no count limit.
     * Cancel broadcasts ACTION_HOME, which finishes this screen.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {
        showAlertDialogWithPSTVAndNGTVButtons(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callProcessURL(transactionId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        });
    }

    /**
     * Both the tap handler and the check below use retryCount. Trace: a failing reply at counts 1,
     * 2 and 3 shows the dialog, and each tap retries and increments. A fourth failing reply, at
     * count 4, skips the dialog and saves the request offline.
     */
    private void showAlertDialogWithRetryButton() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (retryCount <= 3) {
                    callProcessURL(transactionId);
                }
                retryCount++;
            }
        };

        if (retryCount <= 3) {
            showAlertDialogWithPSTVAButton(onClickListener);
        } else {
            storeFailedTransToOfflineDB();
        }
    }

    /**
     * The dialog's button opens the system location settings. Returning from them triggers
     * onResume, which replays any pending delivery request.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
                getResources().getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Writes the consumer, the card mode, the discounted amount, the transaction id and whichever
     * request URL was built last to the offline database, then shows the failure message.
     */
    public void storeFailedTransToOfflineDB() {
        OfflineDatabaseHelper offlineDb = new OfflineDatabaseHelper(PaymentObroNex.this);
        OfflineData offlineData = new OfflineData();
        offlineData.setConsumerNo(consumerNo);
        offlineData.setPaymentMode("Card");
        offlineData.setAmount(amount + "");
        offlineData.setTransRefNo(transactionId);
        offlineData.setUrl(paymentUrl);
        // Seconds since the epoch, not milliseconds.
        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        offlineDb.addOfflineItem(offlineData);
        showCustomResponseSuccessAlertDialog("Failed",
                Constants.PAYMENT_WEBSERVICE_FAILED_MSG,
                "OK");
    }
}
