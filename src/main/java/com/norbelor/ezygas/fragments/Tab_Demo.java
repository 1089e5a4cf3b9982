/*
 * Fragment that logs card-reader replies as lines in a scrolling list and starts a magnetic-card
 * read when its button is pressed. Views are inflated in onCreateView and bound in
 * onActivityCreated, which must first create the click handler that findView attaches. Commands go
 * through the shared MainActivity.commonLib, and each logged line re-registers this fragment as
 * its command listener, so replies to a command sent from here come back to these callbacks. A
 * magnetic-card reply with a 16-character track also fills the card number field in the host
 * activity.
 */
package com.norbelor.ezygas.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norbelor.ezygas.MainActivity;
import com.norbelor.ezygas.R;

import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.model.DevItem;

public class Tab_Demo extends Fragment implements BluetoothListener, CommandListener{

	private ClickHandler					click				= null;

	private View 							view_Demo;
	public static final String				TAG					= "Demo";

	Handler handler 	= new Handler();

	private ScrollView 						sclv_Demo;
	/**
	 * Static, so it holds whichever log container was bound last, across all instances of this
	 * fragment.
	 */
	public static LinearLayout 				llyt_Scroll_Demo;
	private Button 							btn_Get_Mag_Card;
	TextView smartCardErrorView;
	
	/**
	 * Adds one line of text to the log, then trims and scrolls it; returns early when the fragment
	 * has no activity, since the TextView needs one as its context.
	 */
	private void PutMessage(String str) {
		if (getActivity() == null)
			return;
		if(MainActivity.commonLib != null)
			MainActivity.commonLib.setCommandListener(Tab_Demo.this);
		
		TextView v = new TextView(getActivity());
		v.setTextSize(16);
		v.setText(str);
		if (llyt_Scroll_Demo.getChildCount() > 0) {
			llyt_Scroll_Demo.addView(v);
		} else {
			llyt_Scroll_Demo.addView(v);
		}

		// keep the log bounded by dropping the oldest message
		if (llyt_Scroll_Demo.getChildCount() > 500) {
			// With 501 children the first is removed, leaving at most 500 lines.
			llyt_Scroll_Demo.removeViewAt(0);
		}
		llyt_Scroll_Demo.invalidate();

		// posted so the scroll to the end happens after the new view is laid out
		sclv_Demo.post(new Runnable() {

			@Override
			public void run() {
				sclv_Demo.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Must run after onCreateView has set view_Demo and after click exists; with click still null
	 * the button would get no listener.
	 */
	private void findView() {
		llyt_Scroll_Demo 	  = view_Demo.findViewById(R.id.llyt_scroll_demo);
		sclv_Demo 	  		  = view_Demo.findViewById(R.id.sclv_demo);
		btn_Get_Mag_Card 	  = view_Demo.findViewById(R.id.btn_get_mag_card);
		smartCardErrorView  = view_Demo.findViewById(R.id.tv_smartcard_error);
		
		btn_Get_Mag_Card.setOnClickListener(click);
	}



	private void sendGetMagCard() {
		// Without a reader library nothing is logged or sent, though the click handler still shows
		// the error view.
		if(MainActivity.commonLib != null) {
			// Logging first re-registers this fragment as command listener before the read command
			// goes out.
			PutMessage(">>>>>> Get Mag Card." );
			MainActivity.commonLib.cmdGetMagCardData();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		click = new ClickHandler();
		findView();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		view_Demo = inflater.inflate(R.layout.tab_demo, container, false);
		return view_Demo;
	}



	/**
	 * The Bluetooth callbacks do nothing; this tab reacts only to command replies.
	 */
	@Override
	public void onBluetoothState(boolean isOpenBT) {
	}

	@Override
	public void onBluetoothDeviceScaning() {
	}

	@Override
	public void onBluetoothDeviceFound(DevItem item) {
	}

	@Override
	public void onBluetoothDeviceScanOver() {
	}

	@Override
	public void onBluetoothDeviceBounding() {

	}

	@Override
	public void onBluetoothDeviceBoundSuccess() {

	}

	@Override
	public void onBluetoothDeviceBoundFailed() {

	}


	@Override
	public void onBluetoothDeviceConnecting() {

	}

	@Override
	public void onBluetoothDeviceConnected() {

	}

	@Override
	public void onBluetoothDeviceConnectFailed() {

	}

	@Override
	public void onBluetoothDeviceDisconnected() {

	}

	@Override
	public void onTransactionRequestDisplay(int code, String message) {
		PutMessage(">> " + code + " ; " + message);
	}

	@Override
	public void onTransactionRequestPin() {

	}

	@Override
	public void onTransactionPinEnter() {

	}

	@Override
	public void onTransactionRequestOnlineProcess(String tlv) {

	}

	@Override
	public void onTransactionResult(int transResult, String tlvOfTags) {

	}
	
	@Override
	public void onTransactionLogGetCount(int count) {
		
	}

	@Override
	public void onTransactionLogGet(String tlv) {
		
	}

	@Override
	public void onGetCardInfo(String tlv0, String tlv1, String tlv2,
			String tlv3) {
		
		// Each field is logged only when longer than one character; a null field would throw
		// NullPointerException on length().
		if(tlv0.length() > 1)
			PutMessage(">> " + tlv0);
		if(tlv1.length() > 1)
			PutMessage("Name : " + tlv1);
		if(tlv2.length() > 1)
			PutMessage("PAN : " + tlv2);
		if(tlv3.length() > 1)
			PutMessage("Expired Date : " + tlv3);
	}

	@Override
	public void onTransactionAid(String[] aids) {
		
	}

	@Override
	public void onTerminalStatus(int status, String tlv) {
		PutMessage(">> " + status + " ; " + tlv);
	}

	@Override
	public void onGetDeviceSN(String sn) {
		
	}

	@Override
	public void onGetPIN(String pin) {
		
	}

	@Override
	public void onGetDeviceBattery(int percent, String voltage) {
		
	}

	@Override
	public void onGetTerminalVersion(String hwModuleVersion) {
		if(hwModuleVersion.length() > 1)
			PutMessage(">> " + hwModuleVersion);
	}

	@Override
	public void onGetDeviceSleepTime(int minutes) {
		
	}

	@Override
	public void onICCardStatus(int status, String tlv) {
		
	}

	@Override
	public void onICCardPowerOn(String tlv) {
		
	}

	@Override
	public void onICCardAccess(String tlv) {
		
	}

	@Override
	public void onTransactionRequestCheckServerConnectivity() {
		
	}

	@Override
	public void onTransactionBatchData(String tlvOfTags) {
		
	}

	@Override
	public void onGetMagCardData(String tlv0, String tlv1, String tlv2,
			String tlv3) {
		
		if(tlv0.length() > 1)
			PutMessage(">> " + tlv0);
		if(tlv1.length() > 1)
			PutMessage("T1=" + tlv1);
		if(tlv2.length() > 1)
			PutMessage("T2="+tlv2);
		if(tlv3.length() > 1)
			PutMessage("T3="+tlv3);
		// Stops here once detached, before the activity's views are searched.
		if (getActivity() == null)
			return;
		// The card number field is looked up in the host activity's views, not this fragment's
		// layout.
		EditText et = getActivity().findViewById(R.id.et_smartcartnum);
		// Tracks are checked in order 1, 2, 3, so if track 1 and track 3 both have 16 characters
		// the field ends up with track 3.
		if(tlv1.length() == 16)
			et.setText(""+tlv1);
		if(tlv2.length() == 16)
			et.setText(""+tlv2);
		if(tlv3.length() == 16)
			et.setText(""+tlv3);
				
	}
	
	private class ClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			sendGetMagCard();
			// The error view is made visible on every click, before any reply arrives.
			smartCardErrorView.setVisibility(View.VISIBLE);
			
		}

	}

}
