/*
 * Screen where the user enters a consumer number to check it with the server before the questions
 * screen opens. On submit, the number is validated and a network location is read. If GPS or
 * network location is enabled, a scverify.aspx request is built with the number, delivery-boy
 * code, device id and distributor code. PostTask sends it and reports back to postResult, which
 * parses the '#'-separated reply and either opens Pdc_Questions with the returned id or shows a
 * no-such-consumer alert. A receiver registered in onResume for Constants.ACTION_HOME finishes
 * this activity, and onDestroy unregisters it.
 */
package com.norbelor.ezygas.PDC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

public class Pdc_ConsumerPin extends SmartLPG implements View.OnClickListener, WebserviceCallback {
    EditText consumerNoField;
    Button submitButton;
    String consumerNo;
    AppLocationService locationService;
    Context context = this;
    double latitude = 0, longitude = 0;
    SessionManager session;
    public String Devid;

    /**
     * The request is only sent when ConnectionDetector reports a connection; otherwise the network
     * alert is shown and postResult is never called.
     */
    private void callWebservice_dbc(String arg1) {
        if (ConnectionDetector.isConnected(this)) {

            PostTask webserviceHelper = new PostTask(
                    this, getResources().getString(R.string.LOADING),
                    this);
            webserviceHelper.execute(arg1);
        } else {
            showCustomAlertDialog(getResources().getString(R.string.NETWORK),
                    getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),
                    getResources().getString(R.string.Ok));
        }
    }

    /**
     * Any broadcast matching Constants.ACTION_HOME closes this screen.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * This only checks that the field is empty after trimming. "   " is rejected with a toast,
     * while " 123 " passes and is later used untrimmed by onClick.
     */
    private boolean isValidate() {
        boolean status = true;
        if (consumerNoField.getText().toString().trim()
                .equals("")) {
            showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));
            status = false;
        }


        return status;
    }

    public void callSmartCardSubmitUrl_dbc() {


        // The network location is read before the providers are checked, but it is only used when
        // at least one provider is enabled.
        Location net_loc = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, the user is sent to the settings dialog and no request goes
        // out.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            startLocationSettings();
        } else {

            // A null location leaves latitude and longitude at their previous values, which start
            // at 0.
            if (net_loc != null) {
                latitude = net_loc.getLatitude();
                longitude = net_loc.getLongitude();
            }


            // session.getURL() must end with a path separator, because the page name is appended
            // directly. The query begins "?&consno=", and only the consumer number is URL-encoded;
            // the other values are appended as stored.
            StringBuilder url = new StringBuilder();
            url.append(session.getURL());
            url.append("scverify.aspx?");
            url.append("&consno="+Uri.encode(consumerNo));
            url.append("&DelBoy="+session.getDeliveryBoyCode());
            url.append("&imei="+Devid);
            url.append("&merchant="+session.getDistributorCode());


            callWebservice_dbc(url.toString());
            Logger.log("This is issue input ::::" + url.toString());
        }
    }


    @Override
    public void onClick(View v) {
        if (isValidate()) {
            // The number is kept in a field because postResult forwards it to the questions
            // screen.
            consumerNo = consumerNoField.getText().toString();
            callSmartCardSubmitUrl_dbc();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdc__consumer_pin);
        session = new SessionManager(this);
        locationService = new AppLocationService(this);

        consumerNoField = findViewById(R.id.pdc_consumer_no);
        submitButton = findViewById(R.id.pdc_submit);
        submitButton.setOnClickListener(this);

        // Devid ends up as the session IMEI, replacing the telephony value, even if getDeviceId
        // throws.
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            Devid = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Devid is set to the session IMEI even when getDeviceId succeeds.
        Devid = session.getImei();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume and unregistered only in onDestroy, so it
        // stays active while the screen is paused.
        registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
    }


    @Override
    public void postResult(String inputLine) {
        Logger.log("This is issue output:::::" + inputLine);

        // The reply is '#'-separated as status#flag#code, plus a unique id when flag is "1".
        // "OK#1#B01#987" opens the questions screen for this consumer with ucid "987". At least three
        // fields are required, and four when flag is "1"; a reply with fewer than three shows an alert.
        String[] response = inputLine.split("#");
        if (response.length < 3) {
            showCustomAlertDialog(getResources().getString(R.string.NETWORK),
                    getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),
                    getResources().getString(R.string.Ok));
            return;
        }
        String result_status = response[0];
        String flag = response[1];
        String BDco_code = response[2];


        // The flag match ignores case; the status and code fields are read but do not affect which
        // branch runs.
        if (flag.equalsIgnoreCase("1")) {
            String uniqueid = response[3].trim();
            Intent i = new Intent(getApplicationContext(), Pdc_Questions.class);
            i.putExtra("ucid", uniqueid);
            i.putExtra("Consumer_Number", consumerNo);
            // The remaining extras are fixed values for this entry path: consflag "M", with an
            // empty memo/invoice number and an empty payment type.
            i.putExtra("consflag", "M");
            i.putExtra("cashMemoOrinvoiceNo", "");
            i.putExtra("payment_type", "");
            startActivity(i);

        } else {
            // Any flag other than "1" shows the no-such-consumer alert under the Success title.
            showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                    getResources().getString(R.string.NoSuchConsumer),
                    getResources().getString(R.string.Ok));
        }

    }


    /**
     * The dialog button only opens the system location settings. Nothing resends the request
     * afterwards, so the user has to submit again.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener(
                getResources().getString(R.string.LocationServicesDisabled),
                getResources()
                        .getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
    }

}
