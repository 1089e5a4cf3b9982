/*
 * Records that a consumer's order was not delivered. The screen reads a consumer number and a
 * reason from a spinner, and on submit builds a query URL for the undelivery page with the
 * delivery boy code, distributor code, location and imei. With a connection, PostTask sends the
 * URL and passes the reply to postResult, which turns the '#'-separated answer into a dialog. With
 * no connection, the undelivery is written to the sync store and the URL is queued in the offline
 * table, then the home broadcast closes the screen. onClick must set consumerNo and url before
 * callWebservice reads them.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norbelor.ezygas.data.OfflineUndeliveryData;
import com.norbelor.ezygas.data.OfflineUndeliveryDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NonDelivery extends SmartLPG implements View.OnClickListener, WebserviceCallback{

	String url,imei;
	Spinner deliveryOptionSpinner;
	EditText consumerNoEditText;
	Button submitButton;
	String consumerNo;
	SessionManager sessionManager;

	/**
	 * These stay 0.0 until a network location is read, and later clicks without a fix reuse the
	 * last coordinates.
	 */
	double latitude=0.0;
	double longitude=0.0;
	int attemptCount = 0;
	boolean isBusy = false;
	AppLocationService locationService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nondelivery);
		locationService=new AppLocationService(
				NonDelivery.this);
		consumerNoEditText=findViewById(R.id.consumer_no);
		deliveryOptionSpinner=findViewById(R.id.nondeliverOptSp);
		submitButton=findViewById(R.id.submit);
		
		sessionManager = new SessionManager(this);
		submitButton.setOnClickListener(this);
		// The imei kept is the session manager's value, which is read after the telephony one. An
		// exception from either call leaves imei as last assigned and only prints the trace.
		try {
			TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE));
			imei = telephonyManager.getDeviceId();
			imei=sessionManager.getImei();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Finishes this activity on any broadcast it is registered for; onResume registers it for
	 * Constants.ACTION_HOME.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Needs consumerNo to be set by onClick first. A blank or whitespace-only number shows a toast
	 * and returns false.
	 */
	private boolean isValidate()
	{
		boolean result=true;
		if(consumerNo.trim().equals(""))
		{
			result=false;
			showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));

		}

		return result;
	}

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

    @Override
	public void onClick(View v) {

				// The reason code sent is the spinner position plus one, so the first option sends
				// 1.
				consumerNo=consumerNoEditText.getText().toString();
				int remarkcode=deliveryOptionSpinner.getSelectedItemPosition()+1;

				SessionManager sessionManager=new SessionManager(this);
				// The location is read before validation and before the provider checks, but its
				// coordinates are used only when at least one provider is enabled.
				Location lm= locationService
						.getLocation(LocationManager.NETWORK_PROVIDER);
				isGPSEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if(isValidate())
				{
					// With both providers off nothing is sent. The user is offered the location
					// settings screen and must tap submit again.
					if (!isGPSEnabled && !isNetworkEnabled) {
						startLocationSettings();
					}
					else
					{
						if (lm != null) {
							latitude=lm.getLatitude();
							longitude=lm.getLongitude();
						}
						// The URL is also stored in the url field, because the offline branch of
						// callWebservice saves this.url rather than its parameter.
						StringBuilder sb = new StringBuilder();
						sb.append(sessionManager.getURL()+"undelivery.aspx?");
						sb.append("&consno="+consumerNo);
						sb.append("&DelBoy="+sessionManager.getDeliveryBoyCode());
						sb.append("&remarkcode="+remarkcode);
						sb.append("&Lat="+latitude);
						sb.append("&Lon="+longitude);
						sb.append("&imei="+imei);
						sb.append("&merchant="+sessionManager.getDistributorCode());
						url = sb.toString();
						callWebservice(sb.toString());
					}
				}

	}
	/**
	 * Online, PostTask carries the url and calls postResult with the reply. Offline, the order is
	 * marked undelivered locally using the spinner's display text rather than the numeric code.
	 * Success is reported at once, and the URL is queued with a seconds-since-epoch timestamp.
	 */
	private void callWebservice(String url) {
		if (ConnectionDetector.isConnected(this)) {
			new PostTask(this, Constants.LOADER_MESSAGE, this).execute(url);
		} else {
			SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(this);
			String remarkCode = deliveryOptionSpinner.getSelectedItem().toString();
			syncDatabaseHelper.updateUnDeliveryStatus(consumerNo, remarkCode);
            // Sending ACTION_HOME reaches myReceiver, so this screen finishes.
            sendBroadcast(new Intent().setAction(Constants.ACTION_HOME));
            Constants.BACK_PRESSED = true;
			showToastMsg(getResources().getString(R.string.UnDeliversuccessful));
			OfflineUndeliveryDatabaseHelper dbh=new OfflineUndeliveryDatabaseHelper(NonDelivery.this);
			OfflineUndeliveryData  data=new OfflineUndeliveryData();
			data.setConsumerNo(consumerNo);
			data.setTimeStamp(String.valueOf(System.currentTimeMillis()/1000));
			data.setUrl(this.url.toString());
			dbh.addOfflineItem(data);
		}
	}
	/**
	 * The reply is split on '#', and its first field must be SUC in any case. Otherwise the whole
	 * reply is shown in an error dialog along with the distributor, consumer and time lines.
	 */
	@Override
	public void postResult(String result) {

		StringBuilder sb = new StringBuilder();
		int resultText=0;
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTime());
		String time1 = "";
		SimpleDateFormat df ;
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time1 = df.format(c.getTime());
		String msg = getResources().getString(R.string.distributor_codeone) + sessionManager.getDistributorCode() + "\n";
		msg = msg + getResources().getString(R.string.ConsumerNoone) + consumerNo + "\n";
		if (time1 != null && !time1.equals("")) {
			msg = msg + "Current Date Time:" + time1 + "\n";
		}
		try
		{
			if(result.split("#")[0].equalsIgnoreCase("SUC"))
			{
				// Server codes 6 and 7 map to local cases 4 and 5, and unknown codes map to -1.
				// For example, "SUC#6" gives resultText 4 and shows the no-pending-cash-memos
				// message.
				String resultCode = result.split("#")[1].trim();
				switch (resultCode) {
					case "1":
						resultText=1;
						break;
					case "2":
						resultText=2;
						break;
					case "3":
						resultText=3;
						break;
					case "6":
						resultText=4;
						break;
					case "7":
						resultText=5;
						break;
					case "0":
						resultText=0;
						break;
					default:
						resultText=-1;
						break;
				}
				switch (resultText) {
					case 1:
						// Cases 1 and 5 show the third field as the message, so "SUC#1#Saved"
						// shows "Saved" followed by the distributor, consumer and time lines.
						sb.append((result.split("#")[2])).append("\n"+msg);
						sb.append("Module :Non delivery process"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),String.valueOf(sb), getResources().getString(R.string.Ok));
						break;
					case 2:
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),getResources().getString(R.string.Orderundeliveredsuccesfully), getResources().getString(R.string.Ok));
						break;
					case 3:
						sb.append((getResources().getString(R.string.Resynchroniseremarkdata))+"\n"+msg);
						sb.append("Module : Non delivery"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),String.valueOf(sb), getResources().getString(R.string.Ok));
						break;
					case 4:
						sb.append((getResources().getString(R.string.Nopendingcashmemos))+"\n"+msg);
						sb.append("Module : Non delivery"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),String.valueOf(sb), getResources().getString(R.string.Ok));
						break;
					case 5:
						sb.append((result.split("#")[2])).append("\n"+msg);
						sb.append("Module :Non delivery process"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),String.valueOf(sb), getResources().getString(R.string.Ok));
						break;
					case 0:
						sb.append((getResources().getString(R.string.Nosuchdeliveryboy))+"\n"+msg);
						sb.append("Module : Non delivery"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Success),String.valueOf(sb), getResources().getString(R.string.Ok));
						break;
					default:
						sb.append(result+"\n"+msg);
						sb.append("Module :Non delivery process"+"\n");
						showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+sb, getResources().getString(R.string.Ok));
						break;
				}
			}
			else
			{
				sb.append(result+"\n"+msg);
				sb.append("Module :Non delivery process"+"\n");
				showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+sb, getResources().getString(R.string.Ok));
			}
		}
		catch(Exception e)
		{
			// Any exception above falls back to showing the raw reply in an error dialog. Examples
			// are a missing third field in "SUC#1" or a null reply.
			sb.append((result)+"\n"+msg);
			sb.append("Module :Non delivery process"+"\n");
			showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+sb, getResources().getString(R.string.Ok));

		}
	}
	/**
	 * The dialog's button opens the system location settings. No result is awaited, so location is
	 * checked again only on the next submit.
	 */
	public void startLocationSettings() {
		showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
				getResources().getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
	}
}
