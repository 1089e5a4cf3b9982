/*
 * Records the delivery that follows a completed digital payment. onCreate shows the payment
 * details, and its OK button either ends the flow or sends an advance-payment check through
 * callBeforAdncePaymentWebservice. The advance-check reply comes back to AdvanceBeforepostResult,
 * which can start callProcessWebService. That method builds the processing URL and posts it
 * through callPaymentWebservice, and the reply comes back to the two-argument postResult. Shared
 * fields keep the request data, the last process URL and the retry counters between these
 * callbacks. A failed post is saved offline by storeFailedTransToOfflineDB.
 */
package com.norbelor.ezygas.Rennetix;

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
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.norbelor.ezygas.AdavanceBeforePoatTask;
import com.norbelor.ezygas.AdvanceBeforePay;
import com.norbelor.ezygas.MainMenu;
import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ResultActivity extends SmartLPG implements AdvanceBeforePay, PaymentWebserviceCallback, WebserviceCallback {

    /**
     * Request data read from the launching intent and from preferences, kept as fields so that the
     * asynchronous callbacks and retries can rebuild the same URLs.
     */
    String smartCardNo, consumerFlag, amount, consumerNo, selectedCard, closeType, availableBalance, transactionId, processUrl, discount, eligibleDiscount, cashMemoNo,
            lpgWeight, expectedWeightText, minWeightText, maxWeightText, advancePayUrl;
    SessionManager sessionManager;
    /**
     * Bounds used by callProcessWebService to pick the WeightFlag for the reported cylinder
     * weight.
     */
    double minWeight, maxWeight;
    AppLocationService locationService;
    /**
     * advanceRetries starts at 1 and allows three retry dialogs for reply codes 0 and 2.
     * paymentRetryNumber is the retry count shown for code 6, such as "1/3". paymentRetries counts
     * the code 6 retries already taken, from 0 up to 3.
     */
    int advanceRetries = 1, paymentRetryNumber = 1, paymentRetries = 0;
    /**
     * Coordinates sent as pc1 and pc2. They stay 0, or keep their previous values, when no network
     * location is available.
     */
    double latitude = 0, longitude = 0;
    /**
     * Set when location providers are off so that onResume runs the process call again after the
     * user comes back from the settings screen.
     */
    boolean processPending = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // Weight limits come from the private "pdcweight" preferences. Both parsed keys must hold
        // numeric text, because Double.parseDouble throws NumberFormatException on the
        // single-space default.
        SharedPreferences preferences = getSharedPreferences("pdcweight", Context.MODE_PRIVATE);
        expectedWeightText = preferences.getString("Sexp", " ");
        minWeightText = preferences.getString("Smin", " ");
        maxWeightText = preferences.getString("Smax", " ");

        // minWeight is parsed from the "Sexp" value and maxWeight from "Smax". These two are the
        // bounds compared in callProcessWebService.
        minWeight = Double.parseDouble(expectedWeightText);
        maxWeight = Double.parseDouble(maxWeightText);

        locationService = new AppLocationService(this);

        sessionManager = new SessionManager(this);
        // Every extra is read as a String and may be null when the launching intent left it out.
        amount = getIntent().getStringExtra("Amount");
        consumerFlag = getIntent().getStringExtra("consflag");
        consumerNo = getIntent().getStringExtra("consumerNo");
        selectedCard = getIntent().getStringExtra("selectedCard");
        smartCardNo = getIntent().getStringExtra("smartcardno");
        discount = getIntent().getStringExtra("discount");
        eligibleDiscount = getIntent().getStringExtra("eligible_discount");
        closeType = getIntent().getStringExtra("close_type");
        availableBalance = getIntent().getStringExtra("available_balance");
        transactionId = getIntent().getStringExtra("TransactionId");
        cashMemoNo = getIntent().getStringExtra("str_cash_memono");
        lpgWeight = getIntent().getStringExtra("lpgweight");

        // Carriage returns are stripped so that the weight sent as ActualWeight and parsed later
        // carries none.
        if (lpgWeight != null && !lpgWeight.equals(""))
            lpgWeight = lpgWeight.replaceAll("\\r", "");

        StringBuilder details = new StringBuilder();
        Calendar c = Calendar.getInstance();

        System.out.println("Current time => " + c.getTime());


        // The time is formatted with the device's default locale and time zone, with 24-hour
        // hours.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = dateFormat.format(c.getTime());

        if (date1 != null && !date1.equals(""))
            details.append(getResources().getString(R.string.paymentDateTimee) + date1 + "\n");

        // The dialog text lists the payment time, transaction number, distributor code and
        // consumer number, one per line.
        details.append(getResources().getString(R.string.TransactionNo) + transactionId + "\n").
                append(getResources().getString(R.string.distributor_codeone) + sessionManager.getDistributorCode() + "\n").
                append(getResources().getString(R.string.ConsumerNo) + consumerNo + "\n");


        AlertDialog.Builder builder = new AlertDialog.Builder(ResultActivity.this);
        builder.setTitle(getResources().getString(R.string.PaymentSuccessful));
        builder.setMessage(String.valueOf(details));
        // The dialog cannot be cancelled, so the user must press OK, and only that button moves
        // the flow on.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An amount of exactly "1.00" blocks the refill and sends the user back to
                        // MainMenu. The match is on the text, so "1" or "1.0" take the
                        // advance-payment path instead.
                        if (amount.equals("1.00")) {
                            dialog.dismiss();
                            SweetAlertDialog sweetDlog = new SweetAlertDialog(ResultActivity.this, SweetAlertDialog.ERROR_TYPE);
                            sweetDlog.setTitleText("")
                                    .setContentText("Refill delivery not allowed")
                                    .setConfirmText("OK")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            // MainMenu is started without finishing this activity.
                                            Intent i = new Intent(ResultActivity.this, MainMenu.class);
                                            startActivity(i);
                                        }
                                    })
                                    .show();
                        } else {
                            dialog.dismiss();
                            // The advance-payment query carries the amount twice, as amt and as
                            // Totalamount, with a fixed zero tax. The transaction id goes in the
                            // consflag parameter. For an amount of 450.00, both amt and
                            // Totalamount are 450.00.
                            String url = sessionManager.getURL();
                            String str_consno = "consno=" + encodeParam(consumerNo);
                            String str_amt = "&amt=" + encodeParam(amount);
                            String str_distributorcode = "&merchant=" + encodeParam(sessionManager.getDistributorCode());
                            String str_tran_ref_number = "&consflag=" + encodeParam(transactionId);
                            String str_total_amt = "&Totalamount=" + encodeParam(amount);
                            advancePayUrl = url + "advpay.aspx?" + str_consno + str_amt + str_distributorcode + "&vendor=MOSB" + str_tran_ref_number + "&Taxamount=" + "0" + str_total_amt + "&Paymentmode=MS&CardType=" + "&InsertFlag=A";
                            // The URL is logged after the request has been started.
                            callBeforAdncePaymentWebservice(advancePayUrl);
                            Logger.log("this is Before Advance pay input::::" + advancePayUrl);
                        }

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();


    }

    /**
     * URL-encodes one query value as UTF-8. For example, "A B" becomes "A+B". A null value comes
     * back as null, and concatenation then writes it as the text "null".
     */
    private static String encodeParam(String value) {
        if (value == null)
            return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback returns the raw value only in
            // the case the checked exception makes possible.
            return value;
        }
    }

    /**
     * The delivery status is stamped with today's date before the connection check, so it is
     * updated whether or not the request can be sent.
     */
    private void callBeforAdncePaymentWebservice(String url) {
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(ResultActivity.this);
        CharSequence s = DateFormat.format("yyyy-MM-dd", new Date());
        String timeStamp = s.toString();
        syncDatabaseHelper.updateDeliveryStatus(consumerNo, timeStamp);
        if (ConnectionDetector.isConnected(ResultActivity.this)) {
            // The reply is delivered to AdvanceBeforepostResult through the AdvanceBeforePay
            // interface this activity implements.
            new AdavanceBeforePoatTask(ResultActivity.this, this).execute(url);
        } else {
            // Without a connection, ACTION_HOME is broadcast. That finishes this activity through
            // myReceiver while the receiver is registered.
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            // Sets the shared static flag in Constants, so the change is visible outside this
            // activity.
            Constants.BACK_PRESSED = true;
            showToastMsg("2131230834");
        }
    }

    /**
     * Posts the process URL. The reply returns to the two-argument postResult together with a
     * status string.
     */
    private void callPaymentWebservice(String url) {
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(ResultActivity.this);
        CharSequence s = DateFormat.format("yyyy-MM-dd", new Date());
        String timeStamp = s.toString();
        // As in the advance call, the delivery date is recorded before the connectivity check.
        syncDatabaseHelper.updateDeliveryStatus(consumerNo, timeStamp);


        if (ConnectionDetector.isConnected(ResultActivity.this)) {
            new PaymentPostTask(ResultActivity.this, this).execute(url);
        } else {
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED = true;
            // With no connection, the user sees the string resource text and is sent home by the
            // ACTION_HOME broadcast.
            showToastMsg(getResources().getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase));
        }
    }

    /**
     * Builds and posts the delivery-processing request. It is reached from an advance reply of 1,
     * a pay reply of 4, the retry dialogs and onResume.
     */
    private void callProcessWebService() {

        // The location is taken from the network provider before the provider checks, and it may
        // be null.
        Location location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);

        // isGPSEnabled, isNetworkEnabled and locationManager are not declared in this class, so
        // they come from SmartLPG.
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // When both providers are off, the request is deferred. The settings screen is opened, and
        // onResume retries once processPending is set.
        if (!isGPSEnabled && !isNetworkEnabled) {
            processPending = true;
            startLocationSettings();
        } else {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            // For consumer flag "A", the smart card number replaces consumerNo in this field.
            // Later delivery-status updates and offline records then use the card number.
            if (consumerFlag.equals("A"))
                consumerNo = smartCardNo;
            StringBuilder processURLBuilder = new StringBuilder();
            String url = sessionManager.getURL();
            processURLBuilder.append(url + "processex.aspx?");
            processURLBuilder.append("&consno=" + encodeParam(consumerNo));
            processURLBuilder.append("&DelBoy=" + encodeParam(sessionManager.getDeliveryBoyCode()));
            String pinParam = "&PIN=" + encodeParam(sessionManager.getPinNo());
            processURLBuilder.append(pinParam);
            // The coordinates are appended as plain double text, such as 0.0 when no location was
            // found.
            processURLBuilder.append("&pc1=" + latitude);
            processURLBuilder.append("&pc2=" + longitude);
            processURLBuilder.append("&param=Y");
            processURLBuilder.append("&cl=F");
            // The collected amount is always 0, and the whole amount is sent as wamt.
            processURLBuilder.append("&camt=" + "0");
            processURLBuilder.append("&wamt=" + encodeParam(amount));
            processURLBuilder.append("&consflag=" + encodeParam(consumerFlag));
            processURLBuilder.append("&tranref=" + encodeParam(transactionId));
            processURLBuilder.append("&imei=" + encodeParam(sessionManager.getImei()));
            processURLBuilder.append("&merchant=" + encodeParam(sessionManager.getDistributorCode()));
            processURLBuilder.append("&paymode=" + "MS");
            processURLBuilder.append("&Discount=" + encodeParam(eligibleDiscount));
            processURLBuilder.append("&TranType=" + "Online");
            processURLBuilder.append("&payCloseType=" + "EZ");
            // The weight flag is added only when a weight was passed. With minWeight 14.2 and
            // maxWeight 14.4, a weight of 14.3 gives EW, 14.0 gives MW and 14.6 gives PW. Both
            // bounds are inclusive for EW.
            if (lpgWeight != null && !lpgWeight.equals("")) {
                processURLBuilder.append("&ActualWeight=" + encodeParam(lpgWeight));
                // The weight text must be numeric here, or parseDouble throws
                // NumberFormatException.
                double weight = Double.parseDouble(lpgWeight);
                if (weight <= maxWeight && weight >= minWeight) {
                    processURLBuilder.append("&WeightFlag=EW");
                } else if (weight < minWeight){
                    processURLBuilder.append("&WeightFlag=MW");
                }else {
                    processURLBuilder.append("&WeightFlag=PW");
                }
            }
            // The URL is kept in processUrl so that storeFailedTransToOfflineDB can save it if the
            // post fails.
            processUrl = processURLBuilder.toString();
            callPaymentWebservice(processUrl);
            // The logged copy has the PIN value removed, leaving only "&PIN=".
            Logger.log("this is process method input:::" + processUrl.replace(pinParam, "&PIN="));
        }

    }

    /**
     * Posts a URL through PostTask. The reply goes to the one-argument postResult, and a missing
     * connection shows the no-internet dialog.
     */
    private void callWebservice(String url) {
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(ResultActivity.this);
        Date date = new Date();
        CharSequence s = DateFormat.format("yyyy-MM-dd", new Date());
        String timeStamp = s.toString();
        // The date is stamped on the delivery status before the connection check, as in the other
        // post helpers.
        syncDatabaseHelper.updateDeliveryStatus(consumerNo, timeStamp);
        if (ConnectionDetector.isConnected(ResultActivity.this)) {
            new PostTask(ResultActivity.this, Constants.LOADER_MESSAGE, this).execute(url);
        } else {
            showCustomAlertDialog("NETWORK", Constants.NO_INTERNET, "Ok");
        }
    }

    /**
     * Shows a dialog whose positive button reruns callProcessWebService and whose negative button
     * broadcasts ACTION_HOME. The counters are not touched, so the user can retry any number of
     * times.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {
        DialogInterface.OnClickListener retryContentClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                callProcessWebService();
            }
        };
        DialogInterface.OnClickListener cancelContentClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        };
        showAlertDialogWithPSTVAndNGTVButtons(retryContentClickListener, cancelContentClickListener);
    }

    /**
     * The retry limit for pay reply codes 0 and 2. With advanceRetries at 1, 2 and 3, a dialog is
     * shown, and each click calls the process again and adds one. When the next 0 or 2 reply
     * arrives with the counter at 4, the transaction is stored offline instead.
     */
    private void showAlertDialogWithRetryButton() {
        DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The limit is checked again at click time, so a dialog that is still open cannot
                // start a call past the limit.
                if (advanceRetries <= 3)
                    callProcessWebService();
                advanceRetries += 1;
            }
        };
        if (advanceRetries <= 3) {
            showAlertDialogWithPSTVAButton(continueClickListener);
        } else {
            storeFailedTransToOfflineDB();
        }

    }

    /**
     * Handles the advance-check reply, whose fields are separated by "#". A reply whose first
     * field is not "SUC" is ignored, so no dialog or toast appears.
     */
    @Override
    public void AdvanceBeforepostResult(String response, String result) {
        Logger.log("This is before Advance ::::" + response);
        String replyStatus, replyCode, sep = "#";
        // A "SUC" reply must have a second field, because temp[1] is read without a length check.
        String[] temp = response.split(sep);
        replyStatus = temp[0];
        Log.i("replyStatus", "" + replyStatus);


        if (replyStatus.equalsIgnoreCase("SUC")) {
            replyCode = temp[1].trim();
            Log.i("replyCode", "" + replyCode);
            // "SUC#0" means the payment was not added. "SUC#1" moves on to delivery processing.
            // Any other code only shows a "Time Out" toast.
            if (replyCode.equals("0")) {
                showCustomResponseSuccessAlertDialog("Success", getResources().getString(R.string.PAYMENTNOTADDED), getResources().getString(R.string.Ok));
            } else if (replyCode.equals("1")) {
                callProcessWebService();
            } else {
                Toast.makeText(getApplicationContext(), "Time Out", Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Shows the transaction id as the payment status. Pressing OK leads to the success dialog in
     * alertboxnew.
     */
    public void ShowDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ResultActivity.this);
        builder1.setTitle("Payment Status");

        builder1.setMessage(transactionId);

        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        alertboxnew();
                    }
                });



        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Shows the delivery-success dialog. Its Yes button broadcasts ACTION_HOME, opens MainMenu and
     * finishes this activity.
     */
    public void alertboxnew() {
        CustomDialog sweetAlertDialog;
        sweetAlertDialog = new CustomDialog(ResultActivity.this);
        sweetAlertDialog.setTitle("Success");
        sweetAlertDialog.setMessage(Constants.DELIVERY_SUCCESS);

        sweetAlertDialog.setButton("Yes", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The broadcast also closes other screens that listen for ACTION_HOME.
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
                startActivity(new Intent(getApplicationContext(), MainMenu.class));
                ResultActivity.this.finish();

            }
        });


        sweetAlertDialog.show();
    }

    /**
     * Handles a reply from PostTask. The code after "SUC#" is first mapped to a number from 0 to
     * 6, and any other value maps to -1. For example, "SUC#4" continues to delivery processing,
     * while "SUC#9" shows the whole reply as an error.
     */
    @Override
    public void postResult(String response) {
        Logger.log("This is Advancc pay respone ::::" + response);
        int result = -1;
        String replyStatus, replyCode = null, sep = "#";
        String[] temp = response.split(sep);
        replyStatus = temp[0];
        if (replyStatus.equalsIgnoreCase("SUC")) {
            replyCode = temp[1].trim();

            // A switch on a String compares with equals, so the codes must match exactly after
            // trimming, and "04" falls to -1.
            switch (replyCode) {
                case "0":
                    result = 0;
                    break;
                case "1":
                    result = 1;
                    break;
                case "2":
                    result = 2;
                    break;
                case "3":
                    result = 3;
                    break;
                case "4":
                    result = 4;
                    break;
                case "5":
                    result = 5;
                    break;
                case "6":
                    result = 6;
                    break;
                default:
                    result = -1;

            }
            switch (result) {
                case 0:
                    showCustomResponseAlertDialog("Success", "No such consumer no.", "OK");
                    break;
                case 1:
                    showCustomResponseAlertDialog("Success", "Invalid device identification", "OK");
                    break;
                case 2:
                    showCustomResponseAlertDialog("Success", "Invalid merchant identification", "OK");
                    break;
                case 3:
                    showCustomResponseAlertDialog("Success", "Invalid amount.", "OK");
                    break;
                case 4:
                    // Code 4 is the only successful result, and it leads into the process request.
                    callProcessWebService();
                    break;
                case 5:
                    showCustomResponseAlertDialog("Success", "An error occurred", "OK");
                    break;
                case 6:
                    showCustomResponseAlertDialog("Success", "Insufficient Advance", "OK");
                    break;
                default:
                    showCustomResponseAlertDialog("Error", "" + response, "OK");
                    break;
            }
        } else {
            // A reply that does not start with "SUC" is shown as is, under an "Error" title.
            showCustomResponseAlertDialog("Error", "" + response, "OK");
        }


    }

    /**
     * Handles the process reply from PaymentPostTask. Any status other than the success constant
     * stores the request offline and stops before the reply is parsed.
     */
    @Override
    public void postResult(String response, String advStatus) {
        Logger.log("this is Process response :::" + response);

        Logger.log("This is adv status" + advStatus);
        if (!advStatus.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            storeFailedTransToOfflineDB();
            return;
        }
        String result, sep = "#";
        // Fields are "#"-separated. The first is the status, the second is the result code, and
        // for code E a third field holds a message.
        String[] temp = response.split(sep);
        result = temp[0];

        // details stays empty for the codes that only open a dialog, and is filled only for the
        // codes that show a message.
        StringBuilder details = new StringBuilder();
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = df.format(c.getTime());

        // Distributor, consumer and time lines appended after each message
        String header = getResources().getString(R.string.distributor_codeone) + sessionManager.getDistributorCode() + "\n";
        // The header is built once and added below each message, with the distributor, the
        // consumer and the current time in yyyy-MM-dd HH:mm:ss form.
        header = header + getResources().getString(R.string.ConsumerNoone) + consumerNo + "\n";
        if (date1 != null && !date1.equals(""))
            header = header + "Current Date Time:" + date1 + "\n";

        // A "SUC" reply must have a second field, because temp[1] is read before the switch.
        if (result.equalsIgnoreCase("SUC")) {
            result = temp[1].trim();
            switch (result) {
                case "0":
                    // Codes 0 and 2 share the limited retry path, which stores the transaction
                    // offline once three retries are used.
                    showAlertDialogWithRetryButton();
                    break;

                case "1":
                    details.append(getResources().getString(R.string.AlreadyDelivered) + "\n" + header);
                    details.append("Module : Digital payment process\n");
                    showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "2":
                    showAlertDialogWithRetryButton();
                    break;
                case "3":
                    // Codes 3, 4 and 5 all mean delivered. A smart card number of exactly 16
                    // characters picks the plain success dialog, and any other or null value picks
                    // the smart-card variant.
                    if (smartCardNo != null && smartCardNo.length() == 16) {
                        showCustomResponseAlertDialognew(ResultActivity.this, getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                    } else {
                        showCustomResponseSuccessAndSmartAlertDialog(ResultActivity.this, getResources().getString(R.string.Successfullydelivered));
                    }
                    break;
                case "4":
                    if (smartCardNo != null && smartCardNo.length() == 16) {
                        showCustomResponseAlertDialognew(ResultActivity.this, getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                    } else {
                        showCustomResponseSuccessAndSmartAlertDialog(ResultActivity.this, getResources().getString(R.string.Successfullydelivered));
                    }
                    break;
                case "5":
                    if (smartCardNo != null && smartCardNo.length() == 16) {
                        showCustomResponseAlertDialognew(ResultActivity.this, getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered), getResources().getString(R.string.Ok));
                    } else {
                        showCustomResponseSuccessAndSmartAlertDialog(ResultActivity.this, getResources().getString(R.string.Successfullydelivered));
                    }
                    break;
                case "6":
                    // Code 6 allows three retries. The prompt shows 1/3, 2/3 and 3/3, and after
                    // the third retry paymentRetries is 3, so the next code 6 shows the cancelled
                    // error without a dialog.
                    if (paymentRetries < 3) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ResultActivity.this);
                        builder2.setTitle(getResources().getString(R.string.OrdernotProceed));
                        builder2.setMessage(getResources().getString(R.string.ClicktoRetry) + "  " + paymentRetryNumber + "/3");
                        builder2.setCancelable(false);
                        builder2.setPositiveButton(getResources().getString(R.string.Retry),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both counters move before the call, so the next code 6
                                        // prompt shows the next number.
                                        paymentRetries++;
                                        paymentRetryNumber++;
                                        dialog.dismiss();
                                        callProcessWebService();
                                    }
                                });

                        builder2.setNegativeButton(getResources().getString(R.string.Cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancelling shows the process-cancelled message and
                                        // leaves the counters unchanged.
                                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(getResources().getString(R.string.Processcancelled)), getResources().getString(R.string.Ok));
                                    }
                                });
                        builder2.show();

                    } else {
                        // Both cancellation paths show the same text, but here the error variant
                        // of the dialog is used.
                        showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort), String.valueOf(getResources().getString(R.string.Processcancelled)), getResources().getString(R.string.Ok));
                    }
                    break;
                case "7":
                    details.append(getResources().getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo) + "\n" + header);
                    details.append("Module : Digital payment process\n");

                    showCustomResponseAlertDialog(getResources().getString(R.string.Success), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "8":
                    // Codes 8 and 9 offer a retry with no limit, or a return home.
                    showAlertDialogWithRetryAndCancelButtons();
                    break;
                case "9":
                    showAlertDialogWithRetryAndCancelButtons();
                    break;

                case "A":
                    details.append(getResources().getString(R.string.Orderalreadydeliveredorcancelled) + "\n" + header);
                    details.append("Module : Digital payment process\n");
                    showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "B":
                    details.append(getResources().getString(R.string.Thisisnotavalidcashmemono) + "\n" + header);
                    details.append("Module : Digital payment process\n");
                    showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "C":
                    details.append(getResources().getString(R.string.Nosuchdeliveryboy) + "\n" + header);
                    details.append("Module : Digital payment process\n");
                    showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "D":
                    details.append(getResources().getString(R.string.InvalidSystemDate) + "\n" + header);
                    details.append("Module : Digital payment process\n");
                    showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
                case "E":
                    // Code E: a third field of "Error" offers retry; otherwise its text is shown
                    // with the header, and an empty or missing third field shows the dialog with
                    // no details.
                    if (temp.length > 2 && temp[2].equals("Error")) {
                        // Only the exact, case-sensitive text "Error" offers a retry.
                        showAlertDialogWithRetryAndCancelButtons();
                    } else {
                        if (temp.length > 2 && temp[2] != null && !temp[2].equals("")) {
                            details.append(temp[2] + "\n" + header);
                            details.append("Module : Digital payment process\n");
                        }
                        showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    }

                    break;


                // An unknown code after "SUC" shows the full raw reply, followed by the header.
                default:
                    // A null or empty reply leaves details empty, so the error dialog has no body.
                    if (response != null && !response.equals("")) {
                        details.append(response + "\n" + header);
                        details.append("Module : Digital payment process\n");
                    }
                    showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
                    break;
            }

        } else {
            // A reply that does not start with "SUC" is also shown raw under the error title.
            if (response != null && !response.equals("")) {
                details.append(response + "\n" + header);
                details.append("Module : Digital payment process\n");
            }
            showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort), String.valueOf(details), getResources().getString(R.string.Ok));
        }
    }


    /**
     * Closes this activity when ACTION_HOME is broadcast, including the broadcasts this class
     * sends itself.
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
        // The receiver is registered in onResume and unregistered here.
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume, so it listens only after the first onResume.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
        // The flag is cleared before the call, so a repeated resume does not send the request
        // twice. If providers are still off, callProcessWebService sets the flag again.
        if (processPending) {
            processPending = false;
            callProcessWebService();
        }
    }

    /**
     * Shows a dialog whose button opens the system location settings. When the user comes back,
     * onResume handles the pending process call.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled), getResources().getString(R.string.Pleaseenablelocationservices), getResources().getString(R.string.Enable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
    }

    /**
     * Saves the failed process URL with the amount, a fixed "UPI Payment" mode, a "0" transaction
     * reference and a timestamp in seconds, so the request can be sent later. processUrl holds
     * the last URL built by callProcessWebService.
     */
    public void storeFailedTransToOfflineDB() {
        // Each call adds a new offline record, so repeated failures store one record each.
        OfflineDatabaseHelper ohd = new OfflineDatabaseHelper(this);
        OfflineData od = new OfflineData();

        od.setConsumerNo(consumerNo);
        od.setPaymentMode("UPI Payment");
        od.setAmount(amount);
        od.setTransRefNo("0");
        od.setUrl(processUrl);
        // The timestamp is whole seconds, truncated. For example, 5250 ms is stored as "5".
        od.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        ohd.addOfflineItem(od);
        // The failure dialog is shown after the record has been added.
        showCustomResponseSuccessAlertDialog("Failed", Constants.PAYMENT_WEBSERVICE_FAILED_MSG, "OK");
    }
}
