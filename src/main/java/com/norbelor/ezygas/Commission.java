/*
 * Shows commission figures for the delivery boy and distributor stored in the session. onCreate
 * reads both codes from the session, shows a progress dialog and starts one GET through Volley.
 * The response listener dismisses the dialog and passes the body to the parser. The parser writes
 * three amounts into the text views or shows the server's message in a dialog. A broadcast of the
 * home action closes the screen while the receiver is registered.
 */
package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commission extends SmartLPG{
	
	/**
	 * Set by the parser. The three amount fields stay null until a response with data arrives.
	 */
	String statusCode,floatingAmount,actualBalance,totalAmount,distributorCode,message;
	String deliveryBoyName,deliveryBoyCode;
	TextView floatAmountView,actualBalanceView,totalAmountView,deliveryBoyView;
	SessionManager session ;
	ProgressDialog progressDialog;
	private RequestQueue requestQueue;
	
	/*
	 * Closes this screen when the home action is broadcast
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           finish();
        }
    };
	
	/**
	 * Builds the query from distributorCode and deliveryBoyCode, so onCreate must set them before
	 * calling this. The smart card number is always sent as an empty value.
	 */
	private void JSON_DATA_WEB_CALL(){

		String newUrl="http://commission-api.example/api/Coupons/GetCommissionDetails?"
		        +"DistCode="+distributorCode+"&SmartCardNo="+""+"&DelBoyCode="+deliveryBoyCode;

		StringRequest stringRequest = new StringRequest(Request.Method.GET, newUrl,
		        new Response.Listener<String>() {
		            @Override
		            public void onResponse(String response) {
                Log.i("activationresponse",""+response);
                progressDialog.dismiss();
		try {
			JSON_PARSE_DATA_AFTER_WEBCALL(response);
		} catch (JSONException e) {
			// Also reached when the response has no StatuCode or Message key, because getString
			// throws for a missing key.
			Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	// Dismissed on failure as well. With no retries, the first timeout or
		            	// network error ends up here.
		            	progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), Toast.LENGTH_SHORT).show();
		            	Log.i("error",""+error.toString());
		            }
		        }){
			// Returns an empty map, so no parameters are added. All inputs travel in the URL.
			@Override
			protected Map<String, String> getParams() {
	 
			Map<String, String> params = new HashMap<String, String>();
	 
			return params;
	 
			}

			};
			 	// A new queue is made on every call and kept in the field so onDestroy can stop
			 	// it.
			 	requestQueue = Volley.newRequestQueue(this);

			 	stringRequest.setShouldCache(false);


			 	//set the retry policy of volley: 20 s timeout, no retries
			 	stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
			 	        0,
			 	        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				requestQueue.add(stringRequest);
	} 

	/**
	 * Throws JSONException when the body is not JSON or a key is missing. The response listener
	 * turns that into a toast.
	 */
	public void JSON_PARSE_DATA_AFTER_WEBCALL(String response) throws JSONException {
		JSONObject json = new JSONObject(response);

		statusCode=json.getString("StatuCode");
		message=json.getString("Message");
		// Only "1" and "0" are handled. Any other status leaves the views as they are and shows
		// nothing.
		if(statusCode.equals("1"))
		{
			JSONArray jsonArray=json.getJSONArray("Data");
			// Each element overwrites the three fields, so the last element wins. An empty array
			// leaves the fields at their earlier values, which are null on the first load.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json_data = jsonArray.getJSONObject(i);

				floatingAmount=json_data.getString("FloatingAmount");
				actualBalance=json_data.getString("ActualBal");
				totalAmount=json_data.getString("TotalAmount");
			}

			// JSONObject.getString returns the text "null" for a JSON null, so both a Java null
			// and that text fall back to "0".
			if(floatingAmount == null || floatingAmount.equals("null"))
				floatAmountView.setText("0");
			else
				floatAmountView.setText(floatingAmount);

			if(actualBalance == null || actualBalance.equals("null"))
				actualBalanceView.setText("0");
			else
				actualBalanceView.setText(actualBalance);

			if(totalAmount == null || totalAmount.equals("null"))
				totalAmountView.setText("0");
			else
				totalAmountView.setText(totalAmount);
		}
		else if(statusCode.equals("0"))
		{
			showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort), message,getResources().getString(R.string.Ok));
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commission_layout);
		session = new SessionManager(this);
		floatAmountView=findViewById(R.id.float_amt);
		actualBalanceView=findViewById(R.id.act_amt);
		totalAmountView=findViewById(R.id.toatl_amt);
		deliveryBoyView=findViewById(R.id.delboy);

		floatAmountView.setText("0");
		actualBalanceView.setText("0");
		totalAmountView.setText("0");


		// The delivery boy view is filled with the delivery boy code read from the session.
		deliveryBoyName=session.getDeliveryBoyCode();
		deliveryBoyView.setText(deliveryBoyName);
		distributorCode=session.getDistributorCode();
		deliveryBoyCode=session.getDeliveryBoyCode();

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
		// Shown before the call starts; both Volley listeners dismiss it.
		progressDialog.show();

		JSON_DATA_WEB_CALL();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		if (requestQueue != null)
			requestQueue.stop();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume, so the screen finishes on a home broadcast while it is in
		// front.
		registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
	}
}
