/*
 * Takes an EZYGAS card number, typed by hand or filled from a scanned QR code passed in the
 * "qrcode" extra, checks it, and asks the server to verify it. On submit, the chosen input mode
 * decides which field is validated and copied into consumerNo. callSmartCardSubmitUrl then builds
 * a verify.aspx query, and callWebservice either posts it through PostTask or, with no connection,
 * looks the card up in the local sync database. The server reply comes back through postResult,
 * which splits it on '#' and either shows a dialog or calls startPaymentActivity. That method
 * forwards the card and order fields to the Questions, DisplayActivity or Payment screen,
 * depending on a session setting and the available balance.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.ArrayList;

public class CardReaderQRCodePreviewActivity extends SmartLPG implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WebserviceCallback{
	
	private RadioGroup cardModeQRRadioGroup;
	private EditText smartcardnoManual_qr_et,smartcardno_qr_et;
	private Button submit_qr;
	private RadioButton manual_qr,smartCard_qr;
	/**
	 * checkedId and inputMode track the selected radio button; inputMode ("Manual" or "QRCode") is
	 * what onClick reads to decide which field to submit.
	 */
	int checkedId;
	String inputMode,entryMode,consumerNo,responseExtra;
	AppLocationService locationService;
    Location location;
    /**
     * Both start at 0.0 and keep their last value when no location fix is returned, so a request
     * may carry 0.0 or an earlier fix.
     */
    double latitude=0.0,longitude=0.0;
    SessionManager sessionManager;
    /**
     * consFlag is sent in the request and forwarded to the next screen; availableBalance is
     * overwritten from each successful reply and decides between DisplayActivity and Payment.
     */
    String consFlag="A", availableBalance="0";
    Context context=this;
    /**
     * Set in onCreate; if reading the device ID fails it stays null and string concatenation then
     * sends the text "null" in the imei parameter.
     */
    public  String Devid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardreader_qrcode_preview);		
		init();
		
		// The QR field is pre-filled before the mode is decided, so it holds the scanned value in
		// either branch below.
		smartcardno_qr_et.setText(getIntent().getStringExtra("qrcode"));
		checkedId=R.id.manual_qr;
		inputMode="Manual";
		Logger.log("this is msgsgsg"+getIntent().getStringExtra("qrcode"));
		entryMode="Manually";

		// A failure here is only printed, so the screen still opens without a device ID.
		try{
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			Devid  = tm.getDeviceId();

		}catch (Exception e) {
			e.printStackTrace();
		}


		submit_qr.setOnClickListener(this);
		manual_qr.setOnCheckedChangeListener(this);
		smartCard_qr.setOnCheckedChangeListener(this);

		// "After" goes straight to QR mode with only the QR field visible; any other value shows
		// the manual field and checks manual_qr, which runs onCheckedChanged to set the mode and
		// hide the QR field.
		if(getIntent().getStringExtra("after").equals("After")){
			smartcardnoManual_qr_et.setVisibility(View.GONE);
			smartcardno_qr_et.setVisibility(View.VISIBLE);
			checkedId=R.id.smartCard_qr;
			inputMode="QRCode";
			smartcardno_qr_et.setText(getIntent().getStringExtra("qrcode"));
		}else{
			smartcardnoManual_qr_et.setVisibility(View.VISIBLE);
			manual_qr.setChecked(true);


		}
	}

	// Closes this screen when the home action is broadcast
	public BroadcastReceiver reciver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receiver that onResume registered for Constants.ACTION_HOME.
		unregisterReceiver(reciver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume; the receiver finishes this screen when the home action is
		// broadcast.
		registerReceiver(reciver, new IntentFilter(Constants.ACTION_HOME));
	}
	
	/**
	 * Online, the URL is posted through PostTask and the reply arrives in postResult through the
	 * WebserviceCallback interface. Offline, the synced record for the trimmed consumerNo goes
	 * straight to startPaymentActivity, bypassing the server response codes and the balance
	 * update.
	 */
	private void callWebservice(String smartCardUrl) {

		if (ConnectionDetector.isConnected(this)) {

			PostTask task = new PostTask(this, Constants.LOADER_MESSAGE,
					(WebserviceCallback) this);
			task.execute(new String[] { smartCardUrl });

		} else {
			// Offline: fall back to the locally synced data for this card
			SyncDatabaseHelper syncDatabaseHelper = new SyncDatabaseHelper(CardReaderQRCodePreviewActivity.this);
			ArrayList<SyncData> syncDataItemList = syncDatabaseHelper.getSelectedSmartcardnumSyncDataItemList(consumerNo.trim()) ;
			// Only the first matching record is used; with no match the card-number prompt is
			// shown again.
			if(syncDataItemList.size()>0)
			{
				startPaymentActivity(syncDataItemList.get(0).getRefillprice(), syncDataItemList.get(0).getCashmemono(), syncDataItemList.get(0).getOrderno(), syncDataItemList.get(0).getConsumerno(),syncDataItemList.get(0).getCashmemodate(), syncDataItemList.get(0).getCloseType());
			}
			else
			{
				showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
			}
		}
	}
	
	private void init() {

		locationService = new AppLocationService(CardReaderQRCodePreviewActivity.this);
    	sessionManager = new SessionManager(CardReaderQRCodePreviewActivity.this);
		
		cardModeQRRadioGroup = findViewById(R.id.cardModeQRRadioGroup);
		smartcardnoManual_qr_et = findViewById(R.id.smartcardnoManual_qr_et);
		smartcardno_qr_et = findViewById(R.id.smartcardno_qr_et);
		submit_qr = findViewById(R.id.submit_qr);
		manual_qr = findViewById(R.id.manual_qr);
		smartCard_qr = findViewById(R.id.smartCard_qr);
	}
	
	/**
	 * Requires the trimmed manual text to be non-empty and at least 16 characters; e.g. "1234
	 * 5678" (9 characters) fails. Inner spaces count toward the length because only the ends are
	 * trimmed, and both failures show the same prompt.
	 */
	private boolean isValidateManual() {

		if (smartcardnoManual_qr_et.getText().toString().trim().equals("")) {
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
			return false;
		}  else if(smartcardnoManual_qr_et.getText().toString().trim().length() < 16) {
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Same rules as isValidateManual, applied to the QR field.
	 */
	private boolean isValidateQrCode() {

		if (smartcardno_qr_et.getText().toString().trim().equals("")) {
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
			return false;
		}  else if(smartcardno_qr_et.getText().toString().trim().length() < 16) {
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Builds and sends the verify request only when the GPS or network provider is enabled;
	 * otherwise it returns without any message. isGPSEnabled, isNetworkEnabled and locationManager
	 * are inherited from SmartLPG.
	 */
	public void callSmartCardSubmitUrl() {

		// Only the network provider is asked; a null location leaves latitude and longitude
		// unchanged.
		location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
	
		isGPSEnabled = locationManager
			.isProviderEnabled(LocationManager.GPS_PROVIDER);
	isNetworkEnabled = locationManager
			.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (isGPSEnabled ||isNetworkEnabled )
			{ 
				
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} 
			
			StringBuilder url = new StringBuilder();
			url.append(sessionManager.getURL());
			url.append("verify.aspx?");
			// Spaces are stripped here, so "1234 5678 9012 3456" is sent as 1234567890123456.
			url.append("&consno=" + consumerNo.replace(" ", ""));
			url.append("&DelBoy=" + sessionManager.getDeliveryBoyCode());
			url.append("&Service=1");
			url.append("&pc1=" + latitude);
			url.append("&pc2=" + longitude);
			url.append("&imei=" + Devid);
			url.append("&consflag=" + consFlag);
			url.append("&pinno=0");
			url.append("&merchant=" + sessionManager.getDistributorCode());
			// The coordinates that were sent are also stored in the session.
			sessionManager.setLatitute(""+latitude);
			sessionManager.setLongitude(""+longitude);
			
			Logger.log("this is qrcode:: "+url.toString());
				
			callWebservice(url.toString());
			
			}
		}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button being checked acts. Choosing QR mode opens CardReaderThroughQRCode and
		// unchecks manual_qr, whose own unchecked event is then ignored by the isChecked test.
		if (isChecked) {
			if (buttonView.getId() == manual_qr.getId()) {
	            
				checkedId=R.id.manual_qr;	
				inputMode="Manual";
				smartcardnoManual_qr_et.setVisibility(View.VISIBLE);
				smartcardno_qr_et.setVisibility(View.GONE);
			}
	        if (buttonView.getId() == smartCard_qr.getId()) {
				
				checkedId=R.id.smartCard_qr;
				inputMode="QRCode";
				startActivity(new Intent(CardReaderQRCodePreviewActivity.this, CardReaderThroughQRCode.class));
				smartcardno_qr_et.setVisibility(View.VISIBLE);
				smartcardnoManual_qr_et.setVisibility(View.GONE);
				manual_qr.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_qr:
			// consumerNo keeps the raw text, spaces included; they are removed later when the URL
			// and intents are built.
			if(inputMode.equals("Manual")){
				if(isValidateManual()){
					Logger.log("this is manual:::: "+smartcardnoManual_qr_et.getText().toString());
					consumerNo = smartcardnoManual_qr_et.getText().toString();
					callSmartCardSubmitUrl();				
				}
				}
				else
						if (inputMode.equals("QRCode")) {
							if (isValidateQrCode()) {
								Logger.log("this is qrCode::: "+smartcardno_qr_et.getText().toString());
								consumerNo = smartcardno_qr_et.getText().toString();
								callSmartCardSubmitUrl();
							}
						}
			break;

		default:
			break;
		}
	}

	@Override
	public void postResult(String result) {

		// resp[0] is the status and resp[1] the response code; later fields are read by position.
		// Index 9, when present, is saved as the mobile number even for replies that are not SUC.
		String resp[] = result.split("#");
		if(resp.length>9){
			String mob = resp[9];
			sessionManager.setMobile(mob);
		}

		if (resp[0].equalsIgnoreCase("SUC")) {
/*
		        resp[1] = Response Code
				resp[3] = Refil Price
				resp[4] = Available Balance
				resp[6] = Cash Memo No
				resp[7] = Order No
				resp[8] = ConsumerNo
				resp[9] = Mobile No
				resp[11] = Cash Memo Date
				resp[15] = Close Type
				*/
			if(resp.length<13){
				// resp[12] is kept only when the reply has at least 13 fields.
				responseExtra="";
			}else{
				responseExtra=resp[12];
			}
			// resp[4] is taken as the balance only when there are more than five fields; otherwise
			// it resets to "0", which sends the no-questions path to Payment.
			if(resp.length>5){
				availableBalance = resp[4];
			}else{
				availableBalance = "0";
			}
			
			// Codes 4, 5, A, B, D, E and F continue to payment with the same fields; the other
			// listed codes show a message, and unknown codes show the raw reply. The payment
			// branches read up to resp[15], so those replies need at least 16 fields.
			switch (resp[1].trim()) {
			case "0":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.NoSuchConsumer),
						getResources().getString(R.string.Ok));
				break;
			case "1":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.LOSTCARDDETECTED),
						getResources().getString(R.string.Ok));
				break;
			case "2":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.TransactionNotAllowed),
						getResources().getString(R.string.Ok));
				break;
			case "3":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.Nosuchdeliveryboy),
						getResources().getString(R.string.Ok));
				break;
			case "4":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);
				
				break;
			case "5":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);	
				break;
			case "6":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.InvalidEZYGASCardNo),
						getResources().getString(R.string.Ok));
				break;
			case "7":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.InvalidPINNo),
						getResources().getString(R.string.Ok));
				break;
			case "8":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.InvalidMerchant),
						getResources().getString(R.string.Ok));
				break;
			case "9":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.InvalidIMEINo),
						getResources().getString(R.string.Ok));
				break;
	
			case "A":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);
				
				break;
				
			case "B":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);

				break;
				
			case "C":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.DeliveredToday),
						getResources().getString(R.string.Ok));
				break;
			case "D":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);
				break;
			case "E":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);
				break;
			case "F":
				startPaymentActivity(resp[3], resp[6],
						resp[7], resp[8], resp[11], resp[15]);
				break;
			case "G":
				showCustomResponseAlertDialog(getResources().getString(R.string.Success),
						getResources().getString(R.string.CashMemoNotAvailable),
						getResources().getString(R.string.Ok));
				break;
			default:
				showCustomResponseAlertDialog(getResources().getString(R.string.Errort), "" + result,
					getResources().getString(R.string.Ok));			
				break;
			}

		} else {

			// Any status other than SUC (compared case-insensitively) shows the whole raw reply as
			// an error.
			showCustomResponseAlertDialog(getResources().getString(R.string.Errort), "" + result,
					 getResources().getString(R.string.Ok));
		}
	}
	
	/**
	 * All three targets get the same extras. The target is Questions when the session enables
	 * questions; otherwise it is DisplayActivity if availableBalance parses above zero, and
	 * Payment if not. consumerNo is the entered number with spaces removed, while consumerNumber
	 * comes from the reply or the synced record.
	 */
	public void startPaymentActivity(String refillPrice, String cashMemoNo,
			String orderNo, String consumerNumber, String cashMemoDate, String closeType) {
		Intent intent;
		if (sessionManager.getDisplayQuestions()) {
			intent = new Intent(context, Questions.class);
			intent.putExtra("actualProdPrice", refillPrice);
            intent.putExtra("consumerNo", consumerNo.replace(" ", ""));
            intent.putExtra("consflag", consFlag);
            intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
            intent.putExtra("transationRef", orderNo);
            intent.putExtra("Consumer_Number", consumerNumber);
            intent.putExtra("CashMemoDate", cashMemoDate);
            intent.putExtra("smartcardno", smartcardnoManual_qr_et.getText().toString());
            intent.putExtra("discount", "0");
            intent.putExtra("eligible_discount", "0");
            intent.putExtra("close_type",closeType);
            intent.putExtra("available_balance",availableBalance);
            
            startActivity(intent);
	   } 
	else {

			// E.g. a balance of "120" goes to DisplayActivity, and "0" or "-5" go to Payment;
			// non-numeric text makes parseFloat throw NumberFormatException.
			if(Float.parseFloat(availableBalance)>0){
        intent = new Intent(context, DisplayActivity.class);
        intent.putExtra("actualProdPrice", refillPrice);
        intent.putExtra("consumerNo", consumerNo.replace(" ", ""));
        intent.putExtra("consflag", consFlag);
        intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
        intent.putExtra("transationRef", orderNo);
        intent.putExtra("Consumer_Number", consumerNumber);
        intent.putExtra("CashMemoDate", cashMemoDate);
        intent.putExtra("smartcardno", smartcardnoManual_qr_et.getText().toString());
        intent.putExtra("discount", "0");
        intent.putExtra("eligible_discount", "0");
        intent.putExtra("close_type",closeType);
        intent.putExtra("available_balance",availableBalance);
        
        startActivity(intent);
	   } 
	else {
        intent = new Intent(context, Payment.class);
        intent.putExtra("actualProdPrice", refillPrice);
        intent.putExtra("consumerNo", consumerNo.replace(" ", ""));
        intent.putExtra("consflag", consFlag);
        intent.putExtra("cashMemoOrinvoiceNo", cashMemoNo);
        intent.putExtra("transationRef", orderNo);
        intent.putExtra("Consumer_Number", consumerNumber);
        intent.putExtra("CashMemoDate", cashMemoDate);
        intent.putExtra("smartcardno", smartcardnoManual_qr_et.getText().toString());
        intent.putExtra("discount", "0");
        intent.putExtra("eligible_discount", "0");
        intent.putExtra("close_type",closeType);
        intent.putExtra("available_balance",availableBalance);
        
        startActivity(intent);
	   }
	   }
}
}
