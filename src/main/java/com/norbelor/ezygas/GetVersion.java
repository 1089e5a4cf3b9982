/*
 * Looks up version information for the session's distributor and, when the reply's IsPDC is Y,
 * opens Questions with the version and this screen's delivery extras. onCreate builds the GET URL
 * and starts PostTaskNew, whose reply arrives in postResult. In every other case nothing is opened
 * and this screen stays as it is. An ACTION_HOME broadcast, registered in onResume, finishes it.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTaskNew;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVersion extends SmartLPG implements WebserviceCallback {
    SessionManager sessionManager;
    String statusMessage="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getversion);
        sessionManager=new SessionManager(GetVersion.this);

        // The distributor code comes from the session and is appended unencoded as the only query
        // parameter.
        String dcode="distributorCode="+sessionManager.getDistributorCode();
        String url="http://www.api-host.example/webapi/api/GetVersionInfo?"+dcode;

        callWebservice(url);
    }
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }
    private void callWebservice(String url) {
        // Offline, only an alert is shown and no request is made.
        if (ConnectionDetector.isConnected(GetVersion.this)) {
            new PostTaskNew(GetVersion.this, Constants.LOADER_MESSAGE,GetVersion.this).execute(url);
        } else {
            showCustomAlertDialog("NETWORK", Constants.NO_INTERNET, "Ok");
        }
    }

    @Override
    public void postResult(String result) {
        // These start as null so that a failed parse makes the check below false and nothing is
        // opened.
        String statusCode = null, status = null, message,distributorCode = null, isPdc = null,languageCode,recordsFlag = null, version = null;
        try {
            JSONObject jsonObject = new JSONObject(result);
            statusCode = jsonObject.getString("StatuCode");
            status = jsonObject.getString("Status");
            message = jsonObject.getString("Message");

            // If Data holds several entries, the loop keeps the last entry's values; an empty
            // array leaves them null.
            JSONArray jsonArray = jsonObject.getJSONArray("Data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                distributorCode=jsonObject1.getString("DistributorCode");
                isPdc=jsonObject1.getString("IsPDC");
                languageCode=jsonObject1.getString("LanguageCode");
                recordsFlag=jsonObject1.getString("RecordsFlag");
                version=jsonObject1.getString("Version");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The literals are the receivers, so null values simply fail the checks; both comparisons
        // ignore case.
        if ("1".equalsIgnoreCase(statusCode) && "Success".equalsIgnoreCase(status)) {
            if("Y".equalsIgnoreCase(isPdc)){
                // Forwards the order's extras unchanged; an extra missing from this intent is
                // passed on as null.
                Intent in=new Intent(GetVersion.this,Questions.class);
                in.putExtra("VERSION",""+version);
                in.putExtra("actualProdPrice", getIntent().getStringExtra("actualProdPrice"));
                in.putExtra("consumerNo", getIntent().getStringExtra("consumerNo"));
                in.putExtra("consflag", getIntent().getStringExtra("consflag"));
                in.putExtra("cashMemoOrinvoiceNo", getIntent().getStringExtra("cashMemoOrinvoiceNo"));
                in.putExtra("transationRef", getIntent().getStringExtra("transationRef"));
                in.putExtra("Consumer_Number", getIntent().getStringExtra("Consumer_Number"));
                in.putExtra("CashMemoDate", getIntent().getStringExtra("CashMemoDate"));
                in.putExtra("smartcardno", getIntent().getStringExtra("smartcardno"));
                startActivity(in);
            }
        }
    }
}
