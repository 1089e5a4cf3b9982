/*
 * Takes payment for an LPG delivery by UPI: it builds a UPI pay link from the order amount and
 * shows it as a QR code, then asks a web API whether that payment arrived. Once the paid amount
 * matches, it calls the advance-payment page, and a response code of 4 from that call triggers the
 * process page that records the delivery. The two pages reply through the two postResult
 * callbacks, and each turns a "SUC#code" reply into a dialog, a retry, or an offline record. The
 * fields amount, transactionRef and requestUrl are shared by every step, so the QR code must be
 * generated before verifying or posting. Closing a final dialog broadcasts the home action, which
 * this screen also listens for to finish itself.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.WriterException;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that takes the PaymentWebserviceCallback reply from the process page and the
 * WebserviceCallback reply from the advance-payment page. It tells the two apart by which
 * postResult overload is called.
 */
public class UPIPayment extends SmartLPG implements PaymentWebserviceCallback, WebserviceCallback {

    private static final String TAG = "UPIPayment";
    /**
     * Customer's payer address as returned by the payment-status API, shown in the result dialog.
     */
    private String CustomerVpa;
    /**
     * Device id sent as imei in the process request.
     */
    public String Devid;

    /**
     * Order data read from the launching Intent; amount is set later, in generateUpiQrCode, to the
     * rounded payable amount, and requestUrl holds the last URL built, which an offline record
     * stores.
     */
    String consumerNumber,consFlag,amount,actualPrice,requestUrl,closeType,discount,cashMemoNo,smartCardNo;
    private Button verifypayment;
    SessionManager sessionManager;
    /**
     * Starts at 1 and is raised on each click of the single Retry dialog, so that dialog is
     * offered only while it is 3 or less.
     */
    int retryCount = 1;
    /**
     * Filled from the payment-status JSON; TransactionAmount keeps the raw text as returned,
     * before rounding.
     */
    private String StatusCode,TransactionAmount;
    private ProgressBar mProgress;
    private TextView mTextDesc,mTextDesc1,mTextDesc2;
    private ImageView mImageQR;
  
    // Encoded QR bitmap
    private Bitmap mBitmapQR;
  
    // String to encode
    private String mEncodeString;
    private ProgressDialog progDialog;

    private String sDistributorCode;
    private String sConsumerNo;
    /**
     * Reference embedded in the QR link and later used to query the payment status, so it must not
     * change between generating the code and verifying it.
     */
    private String transactionRef;
    /**
     * Created lazily on the first verify tap and stopped in onDestroy, so repeated verify taps
     * reuse one Volley queue.
     */
    private RequestQueue requestQueue;


    /**
     * Closes this screen when any component broadcasts Constants.ACTION_HOME, including the
     * broadcasts this activity sends itself after a final dialog.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UPIPayment.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upi_payment);
        sessionManager=new SessionManager(this);
        // All extras arrive as strings; actualProdPrice must parse as a float, or
        // generateUpiQrCode throws when it is called below.
        actualPrice = getIntent().getStringExtra("actualProdPrice");
        consumerNumber = getIntent().getStringExtra("Consumer_number");
        closeType = getIntent().getStringExtra("close_type");
        discount = getIntent().getStringExtra("eligible_discount");
        consFlag = getIntent().getStringExtra("consflag");
        cashMemoNo = getIntent().getStringExtra("cashMemoNo");
        smartCardNo = getIntent().getStringExtra("smartCardno");
        try {
            // Reading the telephony device id can throw, for example without permission, so the
            // failure is only printed.
            Devid = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Devid ends up as the IMEI stored in the session, whatever the telephony lookup returned.
        Devid = sessionManager.getImei();
        verifypayment = findViewById(R.id.verifypayment1);
        mImageQR = findViewById(R.id.imageQR);
        mProgress = findViewById(R.id.progressGenerate);
        // Builds amount, transactionRef and the QR bitmap; everything after this (verify, advance
        // pay, process) depends on those fields.
        generateUpiQrCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        unregisterReceiver(myReceiver);
        if (requestQueue != null) {
            // Cancels pending status requests so their listeners don't touch a destroyed activity.
            requestQueue.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so that a home broadcast from this or another screen finishes
        // this activity.
        registerReceiver(myReceiver,
                new IntentFilter(Constants.ACTION_HOME));

    }



  
    /**
     * AsyncTask implementation to generate encoded QR image off the main UI thread.
     *
     * Returns boolean indicating result of encoding as Integer (0 for failure, 1 for success).
     */
    private class AsyncGenerateQRCode extends AsyncTask<Integer, Void, Integer> {
    
        @Override
        protected void onPreExecute() {
        }
    
        @Override
        protected Integer doInBackground(Integer... tempMarg) {
            // Verify that caller passed margin argument
            if (tempMarg.length != 1) {
                // The single argument is the QR margin; any other count aborts the task with an
                // exception.
                throw new IllegalArgumentException("Must pass QR Code margin value as argument");
            }

            try {
                int imageMargin = tempMarg[0];
              
                // Encodes mEncodeString as a 400 by 400 pixel black-on-white image; the bitmap is
                // kept in a field because onPostExecute reads it on the UI thread.
                mBitmapQR = GenerateQR.generateBitmap(mEncodeString, 400, 400,
                        imageMargin, Color.BLACK, Color.WHITE);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid arguments for encoding QR");
                e.printStackTrace();
                // Returning 0 tells onPostExecute to show the encode error instead of an image.
                return 0;
            } catch (WriterException e) {
                Log.e(TAG, "QR Writer unable to generate code");
                e.printStackTrace();
                return 0;
            }
            return 1;
        }
    
        @Override
        protected void onProgressUpdate(Void... values) {
            // No code execution to monitor right now.. nothing to do here
        }
    
        @Override
        protected void onPostExecute(Integer integer) {
            // Dismiss progress bar
            mProgress.setVisibility(View.GONE);
          
            // Check if returned integer is zero for fail or non-zero for success
            if (integer != 0) {
                // Display encoded bitmap
                mImageQR.setImageBitmap(mBitmapQR);
                // The image is made visible only after a successful encode.
                mImageQR.setVisibility(View.VISIBLE);

            } else {
                // Display failure message
                if (mTextDesc != null) {
                    // Falls back to a toast when no description view is set.
                    mTextDesc.setText(getString(R.string.encode_error));
                    mTextDesc.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(UPIPayment.this, getString(R.string.encode_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    private void callProcessWebService() {
        // Builds the process.aspx request that records the delivery with paymode UA, no cash
        // (camt=0) and the rounded UPI amount as wamt. Reached after advance payment returns code
        // 4 or from a Retry click.
        StringBuilder payBuilder = new StringBuilder();
        payBuilder.append(sessionManager.getURL());
        payBuilder.append("process.aspx?");
        payBuilder.append("&DelBoy="+sessionManager.getDeliveryBoyCode()); // delboy code
        payBuilder.append("&PIN="+sessionManager.getPinNo());
        payBuilder.append("&param=Y");
        payBuilder.append("&cl=F");
        payBuilder.append("&camt=0");
        payBuilder.append("&wamt="+amount);

        payBuilder.append("&consflag="+consFlag);
        // consFlag must be non-null here; flag "A" sends the smart card number as consno, any
        // other flag sends the consumer number.
        if (consFlag.equals("A")){
            payBuilder.append("&consno="+smartCardNo);
        }else {
            payBuilder.append("&consno="+sConsumerNo);
        }
        // Passes the same reference that was in the QR link, tying this record to the UPI payment.
        payBuilder.append("&tranref="+transactionRef);
        payBuilder.append("&imei="+Devid);
        payBuilder.append("&merchant="+sessionManager.getDistributorCode());
        payBuilder.append("&paymode=UA");
        payBuilder.append("&Discount="+discount);
        payBuilder.append("&TranType=Online");
        payBuilder.append("&payCloseType="+"UA");

        // Stored in requestUrl so that a failed or offline attempt can be saved with the exact URL
        // to replay.
        requestUrl = payBuilder.toString();
        callPaymentWebservice(requestUrl);
        Logger.log("this is process method input:::"+requestUrl);
    }
    /*********
     * Process Data after Delivery.
     ***********/
    private void callPaymentWebservice(String url) {
        // Marks the delivery as done today in the sync database before checking the network, so
        // the status is updated even when the request can't be sent. It then posts through
        // PaymentPostTask, whose reply arrives in postResult(String, String).
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(this);
        Date currentDate = new Date();
        String date = DateFormat.format("yyyy-MM-dd", currentDate).toString();
        // Date is formatted as yyyy-MM-dd.
        syncDatabaseHelper.updateDeliveryStatus(sConsumerNo, date);
        // call webservice
        if (ConnectionDetector.isConnected(this)) {
            // execute post async url
            new PaymentPostTask(this, this).execute(url);
        } else {
            // With no connection the request is queued offline, and the home broadcast closes this
            // screen through myReceiver.
            storeFailedTransToOfflineDB();
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            // Sets the shared flag Constants.BACK_PRESSED before the user is told the data was
            // kept on the device.
            Constants.BACK_PRESSED = true;
            showToastMsg("Due to Internet problem Data saved in mobile database.");
        }
    }
    /*********
     * Call advance payment webservice.
     ***********/
    private void callWebservice(String requestUrl) {
        // Same delivery-status update as callPaymentWebservice, but posts the advance-payment URL
        // with a loader message, and the reply comes to postResult(String).
        SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(this);
        Date currentDate = new Date();
        String date = DateFormat.format("yyyy-MM-dd", currentDate).toString();
        syncDatabaseHelper.updateDeliveryStatus(sConsumerNo, date);
        // call webservice
        if (ConnectionDetector.isConnected(this)) {
            // execute post async url
            new PostTask(this, Constants.LOADER_MESSAGE, this)
                    .execute(requestUrl);
        } else {
            // Unlike the process call, an offline advance-payment call is not stored; the user
            // only sees a network alert.
            showCustomAlertDialog("NETWORK",Constants.NO_INTERNET,"Ok");
        }
    }

    private void decimalToString() {
    }


    /**
     * Handles the process.aspx reply; status tells whether the post itself succeeded, and a
     * transport failure is saved offline.
     */
    @Override
    public void postResult(String result, String status) {

        Logger.log("this is Process response :::"+result);
        Logger.log("This is adv status"+status);
        if (status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS)) {
            // Replies are "#"-separated: first field "SUC", then a one-character code, and for
            // code E a message in the third field.
            String Data[] = result.split("#");
            if (Data[0].equalsIgnoreCase("SUC")) {
                int inval = -1;
                // Maps the code character to a number: digits stay as they are and A to E become
                // 10 to 14, so "SUC#B" gives 11, "This is not a valid cash memo no". Any other
                // text gives -1, which shows the raw reply.
                switch (Data[1].trim()) {
                    case "0":
                        inval = 0;
                        break;

                    case "1":
                        inval = 1;
                        break;

                    case "2":
                        inval = 2;
                        break;
                    case "3":
                        inval = 3;
                        break;
                    case "4":
                        inval = 4;
                        break;
                    case "5":
                        inval = 5;
                        break;
                    case "6":
                        inval = 6;
                        break;
                    case "7":
                        inval = 7;
                        break;
                    case "8":
                        inval = 8;
                        break;
                    case "9":
                        inval = 9;
                        break;

                    case "A":
                        inval = 10;
                        break;
                    case "B":
                        inval = 11;
                        break;
                    case "C":
                        inval = 12;
                        break;
                    case "D":
                        inval = 13;
                        break;
                    case "E":
                        inval = 14;
                        break;

                    default:
                        inval = -1;
                        break;
                }
                // Codes 0 and 2 use the counted Retry dialog, 8 and 9 the Retry/Cancel dialog, 3
                // to 5 mean delivered, and the rest end with a message.
                switch (inval) {
                    case 0:

                        // Retries here count towards the three-attempt limit kept in retryCount.
                        showAlertDialogWithRetryButton();
                        break;
                    case 1:
                        showCustomResponseAlertDialogUPI("Success","Already Delivered","OK");

                        break;
                    case 2:
                        showAlertDialogWithRetryButton();
                        break;

                    case 3:
                        // A 16-character smart card number gets the plain success dialog that
                        // closes the screen; a null or other-length number gets the parent's
                        // success-and-smart dialog.
                        if (smartCardNo != null) {
                            if (smartCardNo.length()==16) {
                                showCustomResponseAlertDialogUPI("Success",Constants.DELIVERY_SUCCESS,"OK");
                            }
                            else {
                                showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);

                        }
                        break;
                    case 4:
                        if (smartCardNo != null) {
                            if (smartCardNo.length()==16) {
                                showCustomResponseAlertDialogUPI("Success",Constants.DELIVERY_SUCCESS,"OK");
                            }
                            else {
                                showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);

                        }
                        break;
                    case 5:
                        if (smartCardNo != null) {
                            if (smartCardNo.length()==16) {
                                showCustomResponseAlertDialogUPI("Success",Constants.DELIVERY_SUCCESS,"OK");
                            }
                            else {
                                showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);
                            }
                        } else {
                            showCustomResponseSuccessAndSmartAlertDialog(this, Constants.DELIVERY_SUCCESS);

                        }
                        break;
                    case 6:
                        showCustomResponseAlertDialogUPI("Success","Transaction Not Allowed","OK");
                        break;
                    case 7:
                        showCustomResponseAlertDialogUPI("Success","Please enter either Consumer No. or EZYGAS Card No","OK");
                        break;
                    case 8:
                        showAlertDialogWithRetryAndCancelButtons();
                        break;
                    case 9:
                        showAlertDialogWithRetryAndCancelButtons();
                        break;

                    case 10:
                        showCustomResponseAlertDialogUPI("Success","Order already delivered or cancelled","OK");
                        break;

                    case 11:
                        showCustomResponseAlertDialogUPI("Success","This is not a valid cash memo no","OK");
                        break;
                    case 12:
                        showCustomResponseAlertDialogUPI("Success","No such delivery boy","OK");
                        break;

                    case 13:
                        showCustomResponseAlertDialogUPI("Success","Invalid System Date","OK");
                        break;

                    case 14:

                        // Code E carries text in the third field: "SUC#E#Error" offers
                        // Retry/Cancel, while "SUC#E#Stock low" shows "Stock low". A reply with
                        // only two fields throws here.
                        if (result.split("#")[2].equals("Error")) {
                            showAlertDialogWithRetryAndCancelButtons();
                        }
                        else {
                            showCustomResponseAlertDialogUPI("Success",result.split("#")[2],"OK");
                        }

                        break;

                    default:
                        showCustomResponseErrorAlertDialog("Error",result,"OK");
                        break;

                }

            } else {
                // Any reply not starting with "SUC" is shown as an error with its full text.
                showCustomResponseErrorAlertDialog("Error",result,"OK");

            }

        } else {
            // The post itself failed, so the delivery is kept offline with the process URL in
            // requestUrl.
            storeFailedTransToOfflineDB();
        }

    }

    /**
     * Final dialog: OK closes this activity and broadcasts the home action, so other screens
     * listening for it close too.
     */
    public void showCustomResponseAlertDialogUPI(String title, String message, String buttontext) {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitle(title);
        customDialog.setMessage(message);
        customDialog.setButton(buttontext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customDialog.cancel();
                UPIPayment.this.finish();
                // The broadcast is sent after finish() has been requested; myReceiver may also get
                // it.
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        });
        customDialog.show();
    }

    /**
     * Retry/Cancel dialog for codes 8, 9 and the E error; its retries don't touch retryCount, so
     * they have no limit.
     */
    private void showAlertDialogWithRetryAndCancelButtons() {

        showAlertDialogWithPSTVAndNGTVButtons(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resends the process request with the same transactionRef and amount.
                callProcessWebService();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only broadcasts the home action, which closes this screen through
                // myReceiver.
                sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            }
        });
    }

    /*********
     * Show Alert Dialog with Retry button
     **********/
    private void showAlertDialogWithRetryButton() {
        // show alert dialog
        DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trace: the first failure shows Retry at count 1, and clicks raise it to 2, 3,
                // then 4. The failure after the third retry finds 4 and goes offline.
                if (retryCount <= 3)
                    callProcessWebService();
                retryCount++;
            }

        };
        // The count is checked again because a failure can arrive after the last allowed retry.
        if (retryCount <= 3)
            showAlertDialogWithPSTVAButton(onclickListener);
        else
            storeFailedTransToOfflineDB();
    }

    /**
     * Sets amount and transactionRef and starts the QR encode; must run before verify, since the
     * status query and later posts read these fields.
     */
    public void generateUpiQrCode() {

        sDistributorCode = String.valueOf(sessionManager.getDistributorCode());
        sConsumerNo = consumerNumber;


        // Throws if the actualProdPrice extra is missing or not numeric.
        Float payableAmount = Float.parseFloat(actualPrice);
        DecimalFormat df = new DecimalFormat("0.00");
        // Lowering the maximum to 0 also drops the two required decimals, so the amount is a whole
        // number rounded half-even: 450.6 becomes "451", 449.5 becomes "450".
        df.setMaximumFractionDigits(0);
        amount = df.format(payableAmount);

        // Example: distributor 123, consumer 456 and amount 451 give "D123C456A451D" plus the
        // current epoch milliseconds, so repeated attempts get distinct references.
        transactionRef = "D" + sDistributorCode + "C" + sConsumerNo + "A" + amount+"D"+String.valueOf(System.currentTimeMillis());

        verifypayment.setVisibility(View.VISIBLE);
        // UPI deep link naming the payee address built from the distributor code, the payee name,
        // the reference (tr), a note, the amount (am) and currency INR. A payer app scanning the
        // code fills in these values.
        mEncodeString = "upi://pay?pa=lpgmerchant." + sDistributorCode + "@axisbank&pn=gasdistributor&tr=" + transactionRef + "&tn=LPGgasPayment&am=" + amount + "&cu=INR&";

        mProgress.setVisibility(View.VISIBLE);
        // Encoding runs on a background thread; the spinner shown here is hidden in onPostExecute.
        new AsyncGenerateQRCode().execute(GenerateQR.MARGIN_AUTOMATIC);
    }

    /*************
     * Verify Payment
     ***************************/
    public void onClickVerifyPayment(View v)
    {
        // Shows the spinner until the status request answers or fails.
        mProgress.setVisibility(View.VISIBLE);
        JSON_DATA_WEB_CALL();
    }

    /**
     * Asks the payment API for the UPI payment recorded under transactionRef with a GET request;
     * the body goes to JSON_PARSE_DATA_AFTER_WEBCALL.
     */
    public void JSON_DATA_WEB_CALL(){
        final String url = "upi/getupipayment?tr="+transactionRef;
        Logger.log("This is urlupuiuiuhttps://smartlpg.example/webapi/api/" + url);
        StringRequest jsArrayRequest = new StringRequest(
                Request.Method.GET,
                "https://smartlpg.example/webapi/api/" + url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("This is urlupuiuiu:::" + response);
                        // Hidden before parsing so the spinner stops even if parsing throws.
                        mProgress.setVisibility(View.INVISIBLE);
                        try {
                            JSON_PARSE_DATA_AFTER_WEBCALL(response);
                        } catch (JSONException e) {
                            // Malformed or incomplete JSON, such as a missing status key, is
                            // treated as payment not received.
                            Logger.log("this is exception");
                            AlertDialog.Builder builtt = new AlertDialog.Builder(UPIPayment.this);

                            // Set the Alert Dialog Title
                            builtt.setTitle("Payment Not Recived");

                            builtt.setCancelable(true);
                            builtt.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            AlertDialog alertDialog = builtt.create();
                            // Show the Alert Dialog box
                            alertDialog.show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgress.setVisibility(View.INVISIBLE);
                        Toast.makeText(UPIPayment.this, "Data can not load", Toast.LENGTH_SHORT).show();
                        Log.i("error", "" + error.toString());
                    }
                }) {
            // Returns an empty map; a GET carries its only parameter, tr, in the URL.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // One queue is kept for the activity's life and reused for later taps.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        jsArrayRequest.setShouldCache(false);
        // 20-second timeout with zero retries and no caching, so each tap asks the server afresh.
        jsArrayRequest.setRetryPolicy(
                new DefaultRetryPolicy(20000, 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        requestQueue.add(jsArrayRequest);
    }

    /**
     * Reads the status and, for each payment entry, compares its rounded amount with amount. A
     * match shows a dialog whose OK starts the advance-payment call; a mismatch only reports the
     * partial amount.
     */
    public void JSON_PARSE_DATA_AFTER_WEBCALL(String response) throws JSONException {

        JSONObject jsonObject = new JSONObject(response);

        // The key is read as "StatuCode"; a reply without it throws JSONException, which the
        // caller shows as payment not received.
        StatusCode = jsonObject.getString("StatuCode");

        // "0" means no payment found; any other status is expected to carry a Data array.
        if (!StatusCode.equals("0")){
            Logger.log("This is msg");
            JSONArray jsonArray = jsonObject.getJSONArray("Data");

            // Each entry opens its own dialog, so several payments under one reference give
            // several dialogs.
            for(int i = 0; i<jsonArray.length(); i++){
                Logger.log("This is msg");
                JSONObject obj = jsonArray.getJSONObject(i);

                CustomerVpa = obj.getString("customerVpa");
                TransactionAmount = obj.getString("transactionAmount");

                Float totalAmount = Float.parseFloat(TransactionAmount);
                DecimalFormat df = new DecimalFormat("0.00");
                df.setMaximumFractionDigits(0);
                // Rounded like amount so the two compare as whole rupees: 450.6 paid becomes "451"
                // and matches an expected "451".
                String trAmount = df.format(totalAmount);

                AlertDialog.Builder builder = new AlertDialog.Builder(UPIPayment.this);
                Logger.log("trAmount"+trAmount);
                // String comparison of the two rounded values; any difference counts as a partial
                // payment.
                if (amount.equals(trAmount)){
                    Logger.log("testing :::::;"+trAmount);
                    // Set the Alert Dialog Title
                    builder.setTitle("Payment Recived");
                    // Set the Alert Dialog Message
                    builder.setMessage("CustomerVpa=" + CustomerVpa + "\n" + "\n" + "TransactionAmount=" + TransactionAmount);

                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    String url = sessionManager.getURL();
                                    String str_consno = "&consno=" + sConsumerNo;
                                    String str_imei = "&imei=" + sessionManager.getImei();
                                    String str_merchant = "&merchant=" + sessionManager.getDistributorCode();
                                    String str_amount = "&amt=" + amount;
                                    String str_consflag = "&consflag=" + consFlag;
                                    String str_cashmemo = "&CashMemoNo=" + cashMemoNo;
                                    String str_dboycode = "&dboycode=" + sessionManager.getDeliveryBoyCode();
                                    // Builds advpayex.aspx with consumer, IMEI, merchant, the
                                    // rounded amount, flag, cash memo and delivery-boy code;
                                    // stored in requestUrl before posting.
                                    requestUrl = url + "advpayex.aspx?" + str_consno + str_imei + str_merchant + str_amount + str_consflag + str_cashmemo + str_dboycode;
                                    callWebservice(requestUrl);
                                    Logger.log("this is Advance pay input::::"+requestUrl);

                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    // Show the Alert Dialog box
                    alertDialog.show();
                }

                else
                {
                    // A mismatch shows the received amount and doesn't continue the delivery; the
                    // user can verify again later.
                    builder.setTitle("Payment Recived");
                    builder.setMessage("Not Full Amount Recived.  \n\n Recived Amount is = "+TransactionAmount+"\n"+"\n"+"CustomerVpa="+CustomerVpa);

                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }); AlertDialog alertDialog = builder.create();
                    // Show the Alert Dialog box
                    alertDialog.show();
                }
            }
        }
        else {
            // Status "0": no payment yet under this reference.
            AlertDialog.Builder bu = new AlertDialog.Builder(UPIPayment.this);
            Logger.log("This is outside");
            // Set the Alert Dialog Title
            bu.setTitle("Payment Not Recived");

            bu.setCancelable(true);
            bu.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog ale = bu.create();
            // Show the Alert Dialog box
            ale.show();
        }
    }

    /**
     * Handles the advpayex.aspx reply; only code 4 continues to the process call, and every other
     * outcome ends with a closing dialog.
     */
    @Override
    public void postResult(String result) {
        Logger.log("This is Advancc pay respone ::::"+result);
        // Same "SUC#code" format as the process reply, with codes 0 to 6 only; "SUC#4" leads on to
        // the process call.
        String Data[] = result.split("#");
        if (Data[0].equalsIgnoreCase("SUC")) {
            int val = -1;
            switch (Data[1].trim()) {
                case "0":
                    val = 0;
                    break;

                case "1":
                    val = 1;
                    break;

                case "2":
                    val = 2;
                    break;
                case "3":
                    val = 3;
                    break;
                case "4":
                    val = 4;
                    break;
                case "5":
                    val = 5;
                    break;
                case "6":
                    val = 6;
                    break;

                default:
                    val = -1;
                    break;
            }
            switch (val) {
                case 0:
                    showCustomResponseAlertDialogUPI("Success", "No such consumer no.", "OK");
                    break;
                case 1:
                    showCustomResponseAlertDialogUPI("Success", "Invalid device identification", "OK");
                    break;
                case 2:
                    showCustomResponseAlertDialogUPI("Success", "Invalid merchant identification", "OK");
                    break;
                case 3:
                    showCustomResponseAlertDialogUPI("Success", "Invalid amount.", "OK");
                    break;
                case 4:
                    // Advance payment accepted, so the delivery is recorded through process.aspx.
                    callProcessWebService();
                    break;
                case 5:
                    showCustomResponseAlertDialogUPI("Success", "An error occurred", "OK");
                    break;
                case 6:
                    showCustomResponseAlertDialogUPI("Success", "Insufficient Advance", "OK");
                    break;

                default:
                    // Unknown codes and replies not starting with "SUC" show the raw reply and
                    // close the screen on OK.
                    showCustomResponseAlertDialogUPI("Error", ""+result, "OK");
                    break;

            }
        }
        else {
            showCustomResponseAlertDialogUPI("Error", ""+result, "OK");
        }
    }
    /**
     * Saves the transaction offline so it can be resent later, then shows the failure dialog.
     */
    public void storeFailedTransToOfflineDB() {
        OfflineDatabaseHelper offlineDatabaseHelper = new OfflineDatabaseHelper(this);
        OfflineData offlineData = new OfflineData();
        offlineData.setConsumerNo(sConsumerNo);
        offlineData.setPaymentMode("UPI Payment");
        offlineData.setAmount(actualPrice);
        // The reference is stored as "0", not transactionRef.
        offlineData.setTransRefNo("0");
        // requestUrl is whichever URL was built last, normally the process request; it is null if
        // none was built yet.
        offlineData.setUrl(requestUrl);
        // Timestamp in whole epoch seconds.
        offlineData.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000L));
        offlineDatabaseHelper.addOfflineItem(offlineData);
        showCustomResponseSuccessAlertDialog("Failed",Constants.PAYMENT_WEBSERVICE_FAILED_MSG,"OK");
    }
}
