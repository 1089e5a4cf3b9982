/*
 * Lets a delivery boy enter a consumer number and request a cylinder for that consumer. A click
 * validates the input, stores it in the session and builds a verification URL from the session
 * base URL, the consumer number, the delivery boy code, the device id and the distributor code.
 * PostTask runs that URL and returns the reply to postResult. On status "S", postResult sends a
 * cylinder request through Volley with the unique consumer id, the number and the coordinates.
 * When neither location provider is enabled, the user is sent to the location settings instead.
 */
package com.norbelor.ezygas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Dbcrequest extends SmartLPG implements View.OnClickListener,WebserviceCallback {

	public EditText dbc_consumer_no;
	public Button dbc_submit;
	public String dbcconsumerNo,Devid;
	/**
	 * Message holds the last cylinder request reply, curl is the path appended to the API base,
	 * and ucid comes from the fourth field of the verification reply.
	 */
	public String Message,Message1,curl,ucid;

	/*
	 * Location Services
	 */
	double latitude=0.0,longitude=0.0;
	AppLocationService locationService;

	SessionManager session;

	private RequestQueue requestQueue;

	/**
	 * Hands the URL to PostTask only when ConnectionDetector reports a connection. The result
	 * comes back through postResult because this activity is passed as the callback.
	 */
	private void callWebservice_dbc(String url) {
		if(ConnectionDetector.isConnected(Dbcrequest.this))
		{
			PostTask postTask = new PostTask(this, getResources().getString(R.string.LOADING), this);
			postTask.execute(url);
		}
		else
			showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
	}

	/**
	 * Only blank input after trimming is rejected. onClick then stores the trimmed text.
	 */
	private	boolean	isValidate()
	{
		boolean	bool=true;
		if(dbc_consumer_no.getText().toString().trim().equals(""))
		{
			bool=false;
			showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));
		}
		return bool;
	}
	public void	callSmartCardSubmitUrl_dbc()
	{
		// The network location is read before the provider check. If it is null, latitude and
		// longitude keep their previous values, which are 0.0 on the first try.
		Location loc=locationService.getLocation(LocationManager.NETWORK_PROVIDER);

		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With both the GPS and network providers off, no request is sent and only the settings
		// prompt is shown.
		if (!isGPSEnabled && !isNetworkEnabled) {
			startLocationSettings();

		} else {

			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}

			StringBuilder builder=new StringBuilder();
			builder.append(session.getURL());
			builder.append("scverify.aspx?");
			// Only the consumer number goes through Uri.encode; the other values are appended as
			// they are.
			builder.append("&consno="+Uri.encode(dbcconsumerNo));
			builder.append("&DelBoy="+session.getDeliveryBoyCode());
			builder.append("&imei="+Devid);
			builder.append("&merchant="+session.getDistributorCode());


			callWebservice_dbc(builder.toString());
			Logger.log("This is issue input ::::"+builder.toString());
		}
	}
	@Override
	public void onClick(View v) {

		// The number is saved to the session before the request, so it is kept even if the call
		// later fails.
		if(isValidate()){
			dbcconsumerNo = dbc_consumer_no.getText().toString().trim();
			session.setConsumerNumber(dbcconsumerNo);

			callSmartCardSubmitUrl_dbc();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dbcrequest_layout);	
		session = new SessionManager(this);

		locationService = new AppLocationService(Dbcrequest.this);

		dbc_consumer_no = findViewById(R.id.dbc_consumer_no);
		dbc_submit = findViewById(R.id.dbc_submit);

		dbc_submit.setOnClickListener(this);

		try{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
					.TELEPHONY_SERVICE);
			// This value is replaced at once by the session IMEI. If this call throws, the session
			// value is still read in the catch block.
			Devid = telephonyManager.getDeviceId();

			Devid = session.getImei();

		}catch(Exception e){
			e.printStackTrace();
			Devid = session.getImei();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Close the screen once the settings screen has been started
		if (Constants.SETTINGS_STARTED) {
			Constants.SETTINGS_STARTED = true; 
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	@Override
	public void postResult(String output) {

        Logger.log("This is issue output:::::"+output);

		// The reply is expected as "#"-separated fields: status, message, consumer number, unique
		// consumer id and, on success, a sub-status. With fewer than four fields the indexing
		// throws ArrayIndexOutOfBoundsException.
		String[] str=output.split("#");
		String statusCode=str[0];
		String statusMessage=str[1];
		String consno=str[2];
		int cons=consno.length();
		// For a 12-character number this gives 4: the first 4 characters are kept and eight
		// asterisks appended. Under 8 characters, no characters are kept.
		int	conscount=cons-8;

		ucid=str[3];

		// Only "SUC" (in any case) is handled. Any other status shows nothing to the user.
		if(statusCode.equalsIgnoreCase("SUC")) {
			String status=str[4];
			String maskedConsumerNo = consno.substring(0, Math.max(0, conscount)) + "********";

			// "S" leads to the cylinder request, "D" to the double-bottle dialog, and anything
			// else to the no-such-consumer dialog. Both dialogs use the Success title.
			if (status.equalsIgnoreCase("S")) {
				requestcylinder();

			} else if (status.equalsIgnoreCase("D")) {
				showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.CustomerAlreadyhavedoublebottleconnection_), getResources().getString(R.string.Ok));

			} else {
				showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.NoSuchConsumer), getResources().getString(R.string.Ok));

			}
		}
	}

	public void requestcylinder()
	{
		curl = "Requset/GenerateCylreq";
		
		
		// Posts to the request path. The reply is JSON with StatuCode, Status and Message, and
		// StatuCode "1" counts as success.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/webapi/api/"+curl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("activationresponse",""+response);
                        try {
                            JSONObject json = new JSONObject(response);

                            String StatuCode=json.getString("StatuCode");
                            String Status=json.getString("Status");
                            Message=json.getString("Message");

                            Log.i("activationresponsee",""+Message);
                            Log.i("StatuCod",""+Status);
                            if(StatuCode.equals(String.valueOf(1)))
                            {
                            	showCustomResponseAlertDialog("Request Succesfull",Message, "OK");
                            }
                            else
                            {
                            	showCustomResponseAlertDialog("Request Failed",Message, "OK");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("error",""+error.toString());
                        showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));

                    }
                }){
                @Override
                protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("pdistcode",session.getDistributorCode());
                params.put("puniqeconsumerid",ucid);
                params.put("pconsumerno",dbcconsumerNo);
                // These are 0.0 when no location was found.
                params.put("platitude", String.valueOf(latitude));
                params.put("plongitude", String.valueOf(longitude));
                params.put("pisread","N");
                params.put("pisactive","Y");
                params.put("preqtakenby",session.getDeliveryBoyCode());
                params.put("preqsource","EZY App");
                params.put("pflag","IN");
                return params;

                }

            };


        // The queue is created once, reused for later requests and stopped in onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

                // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }
	/**
	 * Only shows a dialog; its button opens the system location settings. onResume finishes this
	 * screen when Constants.SETTINGS_STARTED is true.
	 */
	public void startLocationSettings() {
		showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled), getResources().getString(R.string.Pleaseenablelocationservices),getResources().getString(R.string.Enable),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				}
		);
		}
}
