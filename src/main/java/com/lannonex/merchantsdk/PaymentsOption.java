/*
 * Hosts the payment-option screen and passes each outcome it handles back to the SDK through
 * LannoNexSdk.onPaymentResponse. onCreate calls clearTransactions first and then takes one of
 * three paths: it shows PaymentOptionsFragment with the launch extras when a JWT token and a
 * non-empty payment option list are saved in the AppSdk preferences, it reports code 4 when that
 * list is saved but empty, or it runs Application.setAppInfo and relaunches itself on success. A
 * result sent back by another app through the interapp scheme arrives in onNewIntent, which posts
 * a server-to-server advice, records the reply through DBHelper and finishes. onPause and onResume
 * write a back/fore flag to the preferences, and SaveTransaction and StoreTransaction read that
 * flag to decide whether to close. The static paymentsOption field lets other code reach the live
 * instance.
 */
package com.lannonex.merchantsdk;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsOption extends FragmentActivity {
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    /**
     * merchantTxnNo, invoiceNo and merchantId are filled from the launch extras on the fragment
     * path of onCreate; merchantTxnNo is also the fallback reference in onNewIntent and the
     * enquiry key in onResume.
     */
    String merchantTxnNo="",checksum="",hid="",appId="",invoiceNo="",userName="",merchantId="";
    Intent startIntent;
    /**
     * When true, onResume shows the check-status popup; onNewIntent resets it to false before
     * handling the returned result.
     */
    boolean showConfirmDialog;
    ProgressDialog progressDialog;
    SharedPreferences prefs ;
    /**
     * Set in onCreate and returned by getInstace; onDestroy clears it only if it still points at
     * the instance being destroyed.
     */
    public static PaymentsOption paymentsOption;
    /**
     * Copied from the optional launch extras and added to the advice request only when non-empty.
     */
    String addlParam1Value,addlParam2Value;

    /**
     * Reads the class name of the top activity in the first running task; SaveTransaction uses it
     * to tell whether this screen is currently in front. get(0) expects at least one running task.
     */
    private String getTopActivityName() {
        String activityName;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        activityName = cn.getClassName().toString();
        return activityName;
    }

    /**
     * Looks up the token stored for a merchant transaction number; any DBHelper exception is only
     * logged, and the method then returns an empty string.
     */
    private String loadToken(String merchanttrxId) {
        DBHelper mydb;
        String token="";
        mydb = new DBHelper(getApplicationContext());
        try {
            token = mydb.getTokenFromMerchantTxn(merchanttrxId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Copies the known result keys into strings that default to empty, and opens NoticationPopUp
     * only when responseCode is "0000"; any other code shows nothing. PorC is forwarded unchanged
     * as transPorC ("P" or "C" from StoreTransaction).
     */
    private void openResultPopUp(Context _contect, Map<String, String> stringStringMap, String PorC) {
        String respcode="",paydatetime="",merchantTxnNo="",paymentID="",despStr="",merchantId="";
        if(stringStringMap.get("responseCode")!= null)
            respcode = stringStringMap.get("responseCode").toString();
        if(stringStringMap.get("paymentDateTime")!= null)
            paydatetime = Utility.getFormattedDate(stringStringMap.get("paymentDateTime").toString());
        if(stringStringMap.get("merchantTxnNo")!= null)
            merchantTxnNo = stringStringMap.get("merchantTxnNo").toString();
        if(stringStringMap.get("paymentID")!= null)
            paymentID = stringStringMap.get("paymentID").toString();
        if(stringStringMap.get("respDescription")!= null)
            despStr = stringStringMap.get("respDescription").toString();

        if(stringStringMap.get("merchantId")!= null)
            merchantId = stringStringMap.get("merchantId").toString();

        if(respcode.equals("0000")) {
            Intent intent=new Intent(_contect, NoticationPopUp.class);
            intent.putExtra("respCode", respcode);
            intent.putExtra("paymentDateTime", paydatetime);
            intent.putExtra("merchantTxnNo", merchantTxnNo);
            intent.putExtra("paymentID", paymentID);
            intent.putExtra("transPorC", PorC);
            intent.putExtra("desp", despStr);
            intent.putExtra("merchantId", merchantId);
            startActivity(intent);
        }
    }

    /**
     * Sends the payment result back to the server: it shows a spinner, posts the fields as a
     * form-encoded body and reports through LannoNexSdk. A network failure reports 3, a reply
     * missing an expected JSON field reports 2, and an exception while building the request
     * reports 2. A parsed reply reports RESULT_OK with every response field as an extra.
     */
    private void sendAdvice(String _transId, String _response, String _message, String _refNo, String _authID, String _invoice) {
        // The requestID sent to the server is the token saved for this merchant reference, or
        // empty if the lookup failed.
        String requestId = loadToken(_refNo);
           progressDialog = new ProgressDialog(PaymentsOption.this);
           progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           progressDialog.setMessage("Please wait...");
           progressDialog.setIndeterminate(true);
           progressDialog.setCanceledOnTouchOutside(false);
           progressDialog.show();

        try {
        
          Context context = getApplicationContext();
          AsyncHttpClient httpClient = new AsyncHttpClient();
          // Up to 30 seconds to connect and 30 seconds per response, with one retry.
          httpClient.setConnectTimeout(30000);
          httpClient.setMaxRetriesAndTimeout(1,30000);
           httpClient.setTimeout(30000);
          RequestParams params = new RequestParams();
          // Local time stamp of 14 digits, ordered from year down to seconds.
          String transact = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
          params.put("merchantID", merchantId);
          params.put("_pgClientID", merchantId);
          params.put("merchantTxnNo", _refNo);
          params.put("requestID", requestId);
          params.put("responseDescription", _message);
          params.put("responseCode", _response);
          params.put("txnID", _transId);
          params.put("authID", _authID);
          params.put("invoiceNo", _invoice);
          params.put("responseDateTime", transact);

          // Additional parameters are sent only when they are non-empty, so a null or "" value
          // leaves the key out entirely.
          if (addlParam1Value!= null && !addlParam1Value.equals("")) {
            params.put("addlParam1", addlParam1Value);
          }

          if (addlParam2Value!= null && !addlParam2Value.equals("")) {
              params.put("addlParam2", addlParam2Value);
          }

          // Turns the parameters into one url-encoded body so it can be posted with an explicit
          // content type.
          StringEntity entity = (StringEntity) params.getEntity(null);
          entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

          // The advice URL comes from APISettings, with callType=S2S appended as a query
          // parameter.
          httpClient.post(context, APISettings.getApiSettings().getPgAdvice() + "?callType=S2S",entity,"application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
              @Override
              public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                  progressDialog.dismiss();
                  super.onFailure(statusCode, headers, throwable, errorResponse);
                  final Intent intent = new Intent();
                  LannoNexSdk.onPaymentResponse(0, 3, intent);
                  finish();
              }

              @Override
              public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                  progressDialog.dismiss();
                  super.onFailure(statusCode, headers, errorResponse, throwable);
                  final Intent intent = new Intent();
                  LannoNexSdk.onPaymentResponse(0, 3, intent);
                  finish();
              }

              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                  progressDialog.dismiss();
                  try {

                      // respdesciption and respCode both hold responseCode. "0000" marks the row
                      // SUC and picks up paymentDateTime and paymentID when present; any other
                      // code marks it REJ and leaves paymentID empty.
                      String respdesciption = response.get("responseCode").toString();
                      // getString throws JSONException when txnID, respDescription or
                      // merchantTxnNo is missing, which sends control to the catch that reports 2.
                      String respCode = response.getString("responseCode");
                      String tranid = response.getString("txnID");
                      String respdes = response.getString("respDescription");
                      String refno = response.getString("merchantTxnNo");
                      String paymentDate = "";
                      String paymentID = "";
                      String status = "";
                      if (respdesciption.equals("0000")) {
                          status = "SUC";
                          if (response.has("paymentDateTime")) {
                              if (response.getString("paymentDateTime") != null) {
                                  paymentDate = response.getString("paymentDateTime");
                              }
                          }

                          if (response.has("paymentID")) {
                              if (response.getString("paymentID") != null) {
                                  paymentID = response.getString("paymentID");
                              }
                          }
                      }
                      else {
                          status = "REJ";
                      }


                      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                      try {
                          if (response.has("paymentDateTime")) {
                              if (response.getString("paymentDateTime") != null) {
                                  paymentDate = response.getString("paymentDateTime");
                              }
                          }
                          paymentDate = sdf.format(paymentDate);

                      } catch (Exception nfe) {
                          nfe.printStackTrace();
                      }
                      // The database row is updated before the caller is notified, so a caller
                      // reading the database after the callback sees the server status.
                      updateTxnWithResponse(tranid, respCode, status, respdes, refno, paymentID, paymentDate);
                      Map<String,String> responseMap =new HashMap<>();
                      // Each value is stringified with String.valueOf, so a null becomes "null"
                      // and nested objects arrive as their JSON text.
                      Map<String,Object> responseObject =Utility.toMap(response);
                      Intent intent = new Intent();
                      for (Object v : responseObject.keySet()) {
                          intent.putExtra(String.valueOf(v), String.valueOf(responseObject.get(v)));
                      }
                      LannoNexSdk.onPaymentResponse(0, RESULT_OK, intent);
                      // Saves any refreshed access token from the response headers into the same
                      // AppSdk preferences that onCreate checks.
                      Utility.updateAccessToken(PaymentsOption.this.getApplicationContext().getSharedPreferences("AppSdk",
                              MODE_PRIVATE),headers);

                          progressDialog.dismiss();
                          finish();

                  } catch (JSONException e) {
                      progressDialog.dismiss();
                      e.printStackTrace();
                      final Intent intent = new Intent();
                      LannoNexSdk.onPaymentResponse(0, 2, intent);
                      finish();
                  }
              }
          });


        } catch (Exception e) {
            //finish the activity
            final Intent intent = new Intent();
            LannoNexSdk.onPaymentResponse(0, 2, intent);
            finish();
            e.printStackTrace();
        }
    }
    /**
     * Writes the server reply into the stored transaction; exceptions are only logged, so
     * reporting to the caller still goes ahead.
     */
    private void updateTxnWithResponse(String transactionNumber, String responseCode, String status, String responseDescription, String merchantTxnNo, String paymentID, String paydatetime) {
        DBHelper mydb = new DBHelper(getApplicationContext());
        try {
            mydb.UpdateTransctionWithServerResp(transactionNumber, responseCode, status, responseDescription, merchantTxnNo, paymentID, paydatetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs at the start of onCreate; a DBHelper failure is logged and start-up continues.
     */
    private void clearTransactions() {
        DBHelper mydb = new DBHelper(PaymentsOption.this);
        try {
            mydb.deletTranscation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The whole query string, including "?", "&" and "=", is percent-encoded by Uri.encode before
     * the custom scheme prefix is added. The receiving app must decode it as one piece, as
     * onNewIntent does for replies.
     */
    private void openEnquiry(String transref) {

        String strEnquiry = "?action=ENQUIRY&schemeName=interapp&appId="+appId+"&hid="+hid+"&checksum="+checksum+"&User_Name="+userName+"&Invoice_Number="+invoiceNo+"&Transaction_Ref="+transref+" ";
        System.out.println("qrystring===" + strEnquiry);
        String encoded = Uri.encode(strEnquiry);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("pogo" + "://" + encoded));
        startActivity(intent);
    }

    /**
     * Returns the most recently created instance, or null after that instance is destroyed.
     */
    public static PaymentsOption getInstace(){
        return paymentsOption;
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an instance already in the task, which then
     * receives the intent in onNewIntent instead of a new onCreate.
     */
    public void BringActivityToFront(){
        Intent startActivity = new Intent(getApplicationContext(), PaymentsOption.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startActivity);

    }
    public void CloseActivity(){
        finish();

    }
    /**
     * Every key and value in transMap must be a String, because the copy loop casts them outside
     * the try. After inserting the row, it reports code 5 when the launch MerchantTxnNo is present
     * and differs from the map's merchantTxnNo, and RESULT_OK otherwise. If a DBHelper insert
     * fails, it reports 2 and does not close.
     */
    public void SaveTransaction(Context context,Map transMap){

        Intent intent = new Intent();
        DBHelper mydb = new DBHelper(context);
        String activityName="";
        activityName=getTopActivityName();
        for (Object v : transMap.keySet()) {
            intent.putExtra((String) v, (String) transMap.get(v));
        }
        try {
            mydb.insertTransaction(transMap);
            if(startIntent.getSerializableExtra("MerchantTxnNo")!= null && !startIntent.getSerializableExtra("MerchantTxnNo").equals(transMap.get("merchantTxnNo"))){
                LannoNexSdk.onPaymentResponse(0, 5, intent);
            }
            else {
                LannoNexSdk.onPaymentResponse(0, RESULT_OK, intent);
            }
            // Closes when this screen is on top, or when another activity is on top and the last
            // lifecycle flag written was "back".
            if(!activityName.contains("PaymentsOption")){
                if (prefs.getString("paymentoptActivitystatus", null)!= null && prefs.getString("paymentoptActivitystatus", null).equals("back")){
                    CloseActivity();
                }
            }
            else {
                CloseActivity();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LannoNexSdk.onPaymentResponse(0, 2, intent);
        }
    }

    /**
     * Same code-5 versus RESULT_OK split as SaveTransaction, which it calls in both branches. When
     * the references differ, it always shows the popup as "P". When they match, it shows the popup
     * as "C" only if activityName is not this screen and the flag is "back"; otherwise it just
     * closes.
     */
    public void StoreTransaction(Context context,Map transMap,String activityName){

        System.out.println("tranRefNo==="+startIntent.getSerializableExtra("MerchantTxnNo"));
        System.out.println("activityName in store=="+activityName);
        Intent storeIntent = new Intent();
        for (Object v : transMap.keySet()) {
            storeIntent.putExtra((String) v, (String) transMap.get(v));
        }
        if(startIntent.getSerializableExtra("MerchantTxnNo")!= null && !startIntent.getSerializableExtra("MerchantTxnNo").equals(transMap.get("merchantTxnNo"))) {
            SaveTransaction(context, transMap);
            openResultPopUp(context, transMap,"P");
            if(!activityName.contains("PaymentsOption")){
                if (prefs.getString("paymentoptActivitystatus", null)!= null && prefs.getString("paymentoptActivitystatus", null).equals("back")) {
                    CloseActivity();
                }
            }
        }else{
            SaveTransaction(context, transMap);
            if(!activityName.contains("PaymentsOption")){
                if (prefs.getString("paymentoptActivitystatus", null)!= null &&
                        prefs.getString("paymentoptActivitystatus", null).equals("back")){
                    CloseActivity();
                    openResultPopUp(context, transMap, "C");
                }
            }else{
              CloseActivity();
            }

        }
    }

    /**
     * Only inserts the row: it reports nothing and does not close the screen.
     */
    public void StoreTxnForPogo(Map transMap){
        DBHelper mydb = new DBHelper(getApplicationContext());
        try {
            mydb.insertTransaction(transMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * super is not called, so back never closes the screen by itself. Only the "Cancel" button
     * reports RESULT_CANCELED and finishes.
     */
    @Override
    public void onBackPressed() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        final Intent intent = new Intent();
                        LannoNexSdk.onPaymentResponse(0, RESULT_CANCELED, intent);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to cancel the transaction?").setPositiveButton("Cancel", dialogClickListener)
                .setNegativeButton("Do not cancel", dialogClickListener).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_dialog);
        String strData="";
        // The instance and startIntent are set before anything else because SaveTransaction,
        // StoreTransaction and onNewIntent read them later.
        paymentsOption = this;
        startIntent = getIntent();
        clearTransactions();
        // An interapp launch reports code 5 but does not return, so start-up below still runs.
        // strData is only printed.
        if(getIntent().getScheme()!= null) {
            final Intent intent = new Intent();
            if(getIntent().getScheme().equals("interapp")) {
                Uri response = getIntent().getData();
                strData = Uri.decode(response.toString());
                LannoNexSdk.onPaymentResponse(0, 5, intent);
            }
        }

        System.out.println("decodedData in payment options=="+strData);

        prefs = getSharedPreferences("AppSdk", this.MODE_PRIVATE);
        // Required extras go through String.valueOf, so a missing one reaches the fragment as the
        // text "null". Optional extras are added only when present.
        if(prefs.getString("jwtTokenNew", null)!= null && prefs.getString("paymentopt", null)!=null && !prefs.getString("paymentopt", null).equals("")){
            Bundle bundle = new Bundle();
            bundle.putSerializable("Amount",String.valueOf(startIntent.getSerializableExtra("Amount")));
            bundle.putSerializable("MerchantTxnNo",String.valueOf(startIntent.getSerializableExtra("MerchantTxnNo")));
            bundle.putSerializable("CurrencyCode",String.valueOf(startIntent.getSerializableExtra("CurrencyCode")));
            bundle.putSerializable("MerchantID",String.valueOf(startIntent.getSerializableExtra("MerchantID")));
            bundle.putSerializable("SecureToken",String.valueOf(startIntent.getSerializableExtra("SecureToken")));
            bundle.putSerializable("CustomerEmailID",String.valueOf(startIntent.getSerializableExtra("CustomerEmailID")));
            bundle.putSerializable("InvoiceNo",String.valueOf(startIntent.getSerializableExtra("InvoiceNo")));
            bundle.putSerializable("MobileNo",String.valueOf(startIntent.getSerializableExtra("MobileNo")));
            bundle.putSerializable("DeviceID",String.valueOf(startIntent.getSerializableExtra("DeviceID")));
            if(startIntent.getSerializableExtra("PaymentType")!= null) {
                bundle.putSerializable("PaymentType", String.valueOf(startIntent.getSerializableExtra("PaymentType")));
            }
            if(startIntent.getSerializableExtra("addlParam1")!= null) {
                bundle.putSerializable("addlParam1", String.valueOf(startIntent.getSerializableExtra("addlParam1")));
                addlParam1Value = String.valueOf(startIntent.getSerializableExtra("addlParam1"));
            }
            if(startIntent.getSerializableExtra("addlParam2")!= null) {
                bundle.putSerializable("addlParam2", String.valueOf(startIntent.getSerializableExtra("addlParam2")));
                addlParam2Value = String.valueOf(startIntent.getSerializableExtra("addlParam2"));
            }
            if(startIntent.getSerializableExtra("paymentInstID")!= null) {
                bundle.putSerializable("paymentInstID", String.valueOf(startIntent.getSerializableExtra("paymentInstID")));
            }
            if(startIntent.getSerializableExtra("RequestFrom")!= null) {
                bundle.putSerializable("RequestFrom", String.valueOf(startIntent.getSerializableExtra("RequestFrom")));
            }
            if(startIntent.getSerializableExtra("invoiceList")!= null) {
                bundle.putSerializable("invoiceList", String.valueOf(startIntent.getSerializableExtra("invoiceList")));
            }
            Fragment paymentOptionFragment = new PaymentOptionsFragment();
            paymentOptionFragment.setArguments(bundle);
            merchantTxnNo = String.valueOf(startIntent.getSerializableExtra("MerchantTxnNo"));
            invoiceNo = String.valueOf(startIntent.getSerializableExtra("InvoiceNo"));//getting this from previous activity
            merchantId = String.valueOf(startIntent.getSerializableExtra("MerchantID"));
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragId, paymentOptionFragment);
            fragmentTransaction.commit();
        }
        else if(prefs.getString("paymentopt", null)!=null && prefs.getString("paymentopt", null).equals("")){
            final Intent intent = new Intent();
            LannoNexSdk.onPaymentResponse(0, 4, intent);
            finish();
        }

        else {
            progressDialog = new ProgressDialog(PaymentsOption.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Initializing..Please wait!");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            String mid = prefs.getString("mid", null).toString();
            String appId = prefs.getString("appId", null).toString();

            Application testClass = new Application();
            testClass.setAppInfo(mid, appId, this.getApplicationContext(), new Application.IAppInitializationListener() {
                @Override
                public void onSuccess(String success) {
                    progressDialog.dismiss();
                    finish();
                    // Restarts with the original intent, so a fresh onCreate re-checks the
                    // preferences that initialization has just written.
                    startActivity(getIntent());
                }

                @Override
                public void onFailure(String errorCode) {
                    progressDialog.dismiss();
                    final Intent intent = new Intent();
                    // Error codes "201" and "205" map to 4 and anything else maps to 3; for
                    // example, "205" gives 4 and "500" gives 3.
                    LannoNexSdk.onPaymentResponse(0, errorCode.equals("201") || errorCode.equals("205") ? 4 : 3, intent);
                    finish();
                }
            });
        }
    }

    /**
     * setIntent is not called, so startIntent and getIntent keep the original launch intent. Only
     * replies using the interapp scheme are handled.
     */
    @Override
    protected void onNewIntent(Intent _intent) {
        final Intent intent = new Intent();
        showConfirmDialog = false;
        if("interapp".equals(_intent.getScheme())) {
            Uri response = _intent.getData();
            String strResponse = "", strMessage = "", strAuthID = "", strTransID = "", strTransactionRef = "", strInvoiceNo = "";
            // The whole reply URI is decoded and parsed again, so parameters that arrive
            // percent-encoded as one block (as openEnquiry sends them) become readable query
            // parameters.
            String strrespData = Uri.decode(response.toString());
            Uri data = Uri.parse(strrespData);
            if (data != null) {
                if (data.getQueryParameter("RESPONSE") != null)
                    strResponse = data.getQueryParameter("RESPONSE");
                if (data.getQueryParameter("MESSAGE") != null)
                    strMessage = data.getQueryParameter("MESSAGE");
                if (data.getQueryParameter("AUTHID") != null)
                    strAuthID = data.getQueryParameter("AUTHID");
                if (data.getQueryParameter("TRANSID") != null)
                    strTransID = data.getQueryParameter("TRANSID");
                if (data.getQueryParameter("Transaction_Ref") != null) {
                    strTransactionRef = data.getQueryParameter("Transaction_Ref");
                }else{
                    // Without Transaction_Ref, the merchant number saved in onCreate is used to
                    // find the token and identify the advice.
                    strTransactionRef = merchantTxnNo;
                }
                if (data.getQueryParameter("Invoice_Number") != null)
                    strInvoiceNo = data.getQueryParameter("Invoice_Number");

            }else{
                LannoNexSdk.onPaymentResponse(0, 5, intent);
            }

            sendAdvice(strTransID, strResponse, strMessage, strTransactionRef, strAuthID,strInvoiceNo);
        }
    }

    @Override
    public void onPause() {
        // commit writes synchronously, so the "back" flag is already stored when SaveTransaction
        // or StoreTransaction read it.
        super.onPause();
        // Mark the activity as being in the background
        prefs.edit().putString("paymentoptActivitystatus", "back").commit();

    }

    @Override
    public void onResume() {
            super.onResume();

            prefs.edit().putString("paymentoptActivitystatus", "fore").commit();

            System.out.println("Responce sta=="+showConfirmDialog);

            // Check status sends an enquiry for merchantTxnNo; cancel finishes without reporting
            // any result.
            if(showConfirmDialog) {
                final Dialog regpopup = new Dialog(PaymentsOption.this);
                getWindow();
                regpopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                regpopup.setContentView(R.layout.regconfermationinfo);
                regpopup.setCanceledOnTouchOutside(false);

                Button checkstatbutton = regpopup.findViewById(R.id.checkstatId);
                Button canclebutton = regpopup.findViewById(R.id.cancel);

                checkstatbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openEnquiry(merchantTxnNo);
                    }
                });
                canclebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                regpopup.show();
            }

    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A relaunch such as the one after setAppInfo can create the new instance before the old
        // one is destroyed, and this check keeps the old one from clearing the new reference.
        if (paymentsOption == this) {
            paymentsOption = null;
        }
    }
}
