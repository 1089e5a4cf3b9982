/*
 * Sends an invoice by SMS or e-mail. The user enters a mobile number, prefilled from the session,
 * and an e-mail address. A query URL carrying the distributor code, consumer number, contact
 * details and amount is then sent through PostTask. The reply arrives in postResult and is shown
 * in a dialog that closes the screen when dismissed. An ACTION_HOME broadcast also closes the
 * screen.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

public class SMSInvoice extends SmartLPG  implements View.OnClickListener, WebserviceCallback{

    String amount,Consumer_number;
    SessionManager sessionManager;
    EditText phoneEditText,emailEditText;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsinvoice);
        sessionManager=new SessionManager(this);
        // The amount and consumer number are kept exactly as received and are appended to the
        // request without encoding.
        amount = getIntent().getStringExtra("actualProdPrice");
        Consumer_number = getIntent().getStringExtra("Consumer_number");
        System.out.printf("SmsInvoice Activity Payment",amount);
        phoneEditText=findViewById(R.id.ed_phone);
        emailEditText=findViewById(R.id.ed_email);
        submitButton=findViewById(R.id.bnt_sub);
        // Prefills the field from the session; getMobile must not return null here.
        phoneEditText.setText(sessionManager.getMobile().toString());
        submitButton.setOnClickListener(this);
    }

    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            finish();

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume, which must have run before this.
        unregisterReceiver(myReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(myReceiver, new IntentFilter(
                Constants.ACTION_HOME));

    }

    @Override
    public void onClick(View arg0) {
        // Only the mobile field is required. An empty e-mail field is sent as an empty email
        // parameter.
        if(!phoneEditText.getText().toString().equals(""))
        {
            String distributorCode,consNo,mobno,email,amt;
            String url=sessionManager.getURL();
            url=url+"smsinv.aspx?";
            distributorCode="distcode="+sessionManager.getDistributorCode();
            consNo="&consno="+Consumer_number;
            // Only the phone number and e-mail are percent-encoded, so a phone entered as "98 76"
            // is sent as "98%2076".
            mobno="&mobno="+Uri.encode(phoneEditText.getText().toString());
            email="&email="+Uri.encode(emailEditText.getText().toString());
            amt="&amt="+amount;
            // Parameters go in the order distcode, consno, mobno, email, amt, after the session's
            // base URL and "smsinv.aspx?".
            url=url+distributorCode+consNo+mobno+email+amt;

            callWebservice(url);
        }
        else
        {
            showToastMsg(getResources().getString(R.string.PleaseenterMobileNo));
        }

    }
    private void callWebservice(String url) {
        // When offline, the request is not sent and a network alert is shown instead.
        if(ConnectionDetector.isConnected(SMSInvoice.this))
        {
            new PostTask(SMSInvoice.this, Constants.LOADER_MESSAGE,(WebserviceCallback)SMSInvoice.this).execute(url);
        }
        else
        {
            showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
        }
    }
    @Override
    public void postResult(String result) {
        // response is '#'-separated; the third part is the message to show
        String repo = result;
        // Precondition: the reply must have at least three '#'-separated parts, or res[2] throws.
        // For example, "1#OK#Invoice sent" shows "Invoice sent".
        String res[] = repo.split("#");
        String repoMsg = res[2].toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(SMSInvoice.this);
        // The dialog cannot be cancelled, so the user must press OK, which finishes the activity.
        builder.setMessage(repoMsg).setCancelable(false)
                .setTitle(getResources().getString(R.string.app_name_new))
                .setPositiveButton(getResources().getString(R.string.Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                SMSInvoice.this.finish();

                            }
                        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
}
