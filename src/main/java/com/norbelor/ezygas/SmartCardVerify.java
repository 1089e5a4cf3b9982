/*
 * Looks up a consumer by number or by scanned QR code and, when the server confirms it, opens
 * SmartCardSubmit. The radio group picks the mode, and QR mode starts CardReaderThroughQRCode,
 * whose result fills the code field. Submit validates the active field and sends an scverify
 * request through PostTask, using the delivery boy, device and distributor values from
 * SessionManager. postResult splits the '#'-separated reply: code 1 moves on, code 0 shows masked
 * consumer details, and anything else shows the raw reply.
 */
package com.norbelor.ezygas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

public class SmartCardVerify extends SmartLPG implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,
		WebserviceCallback{
	RadioGroup cardModeGroup;	
	EditText consumerNoEt,qrCodeEt;
	Button  submitButton;
	String selectedMode;
	SessionManager session;
	public String Devid;
	String cardNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smartcard_verify);
		session = new SessionManager(SmartCardVerify.this);
		// Consumer Number is the starting mode; onCheckedChanged switches it by matching the radio
		// button text.
		selectedMode="Consumer Number";
		consumerNoEt = findViewById(R.id.consumerno_et);
		qrCodeEt=findViewById(R.id.smartQrcode_issue_et);
		cardModeGroup = findViewById(R.id.cardModeRadioGroup_issue);
		submitButton = findViewById(R.id.submit);
		cardModeGroup.setOnCheckedChangeListener(this);
		submitButton.setOnClickListener(this);

		try {
			TelephonyManager telephonyManager = (TelephonyManager)SmartCardVerify.this
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Only the session IMEI is kept. If getDeviceId throws, the session read is skipped
			// and Devid stays null.
			Devid = telephonyManager.getDeviceId();
			Devid = session.getImei();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isValidate() {
		boolean flag = true;
		if (consumerNoEt.getText().toString().trim().equals("")) {
			flag = false;
			showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));
		}
		return flag;
	}
	/**
	 * An empty field starts the scanner and returns false, so the user presses submit again after
	 * scanning. The single space set when QR mode is chosen trims to empty and counts as empty
	 * here.
	 */
	private boolean isValidateQRCode() {
		boolean flag = true;
		if (qrCodeEt.getText().toString().trim().equals("")) {
			flag = false;
			Intent I=new Intent(SmartCardVerify.this,CardReaderThroughQRCode.class);
			startActivityForResult(I,Constants.QR_INTENT_CODE);

		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			// The scanner's result code, not the request code, is compared with QR_INTENT_CODE,
			// and the number comes from the NUMBER extra.
			switch (resultCode) {
				case Constants.QR_INTENT_CODE:
					String cardNo = data.getStringExtra("NUMBER");
					displayQRCodeCardNo(cardNo);
					break;
				default:
					break;
			}
		}
	}
	private void displayQRCodeCardNo(String cardNo) {
		qrCodeEt.setText(cardNo);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			if(selectedMode.equals("Consumer Number")){
				if(isValidate()){
					cardNo=consumerNoEt.getText().toString();
					// Only the consumer-number mode saves the number to the session.
					session.setConsumerNumber(cardNo);
					callSmartCardSubmitUrl();
				}
			}
			else if(selectedMode.equals("QR Code")){
				if(isValidateQRCode()){
					cardNo=qrCodeEt.getText().toString();
					callSmartCardSubmitUrl();
				}
			}
			break;
		}
	}

	@Override
	public void postResult(String result) {
		Logger.log("This is issue output:::::"+ result);

		String[] sa = result.split("#");
		// A reply with fewer than three '#' fields is shown raw rather than indexed.
		if (sa.length < 3) {
			showCustomResponseAlertDialog(getResources().getString(R.string.Errort), ""+ result+"\n"+"Module : Smart card verify",
					getResources().getString(R.string.Ok));
			return;
		}
		String s = sa[0];
		String v = sa[1];
		String m = sa[2];
		int consinfolen=m.length();
		if (s.equalsIgnoreCase("SUC")) {
			switch (v.trim()) {
				case "0":
					// Replaces the last 8 characters of the third field with asterisks:
					// 1234567890AB is shown as 1234********.
					String consumerno=m.substring(0, consinfolen - 8);
					String maskedNo=consumerno+"********";
					showCustomResponseAlertDialog( getResources().getString(R.string.Success), ""+ maskedNo+"\n"+"Module : Smart card verify",
							getResources().getString(R.string.Ok));

					break;

				case "1":
					// Passes the entered number, and the third reply field as consumer_name, to
					// SmartCardSubmit.
					Intent intent=new Intent(SmartCardVerify.this,SmartCardSubmit.class);
					intent.putExtra("consumer_no", cardNo);
					intent.putExtra("consumer_name",sa[2]);
					startActivity(intent);

					break;
							
				default:
					showCustomResponseAlertDialog(getResources().getString(R.string.Errort), ""+ result+"\n"+"Module : Smart card verify",
							getResources().getString(R.string.Ok));
					break;
				}

			} else {
				showCustomResponseAlertDialog(getResources().getString(R.string.Errort), ""+ result+"\n"+"Module : Smart card verify",
						getResources().getString(R.string.Ok));

			}
	}

	private void callWebservice(String url) {
		if (ConnectionDetector.isConnected(SmartCardVerify.this)) {
			PostTask task = new PostTask(SmartCardVerify.this, getResources().getString(R.string.PleaseWait),SmartCardVerify.this);
			task.execute(url);
		} else {
			showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));			
		}

	}

	/**
	 * With the session URL as base/, this builds
	 * base/scverify.aspx?&consno=...&DelBoy=...&imei=...&merchant=...; the URL is logged after the
	 * request has been handed off.
	 */
	public void callSmartCardSubmitUrl()
	{
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append(session.getURL());
		sb.append("scverify.aspx?");
		sb.append("&consno="+cardNo+"");
		sb.append("&DelBoy="+session.getDeliveryBoyCode() +"");
		sb.append("&imei="+Devid +"");
		sb.append("&merchant="+session.getDistributorCode()+"");
		callWebservice(sb.toString());
		Logger.log("This is issue input ::::"+ sb.toString());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton rb = group.findViewById(checkedId);
		if(rb.getText().toString().equals("Consumer Number")){
			selectedMode="Consumer Number";
			consumerNoEt.setVisibility(View.VISIBLE);
			qrCodeEt.setVisibility(View.GONE);
		}else if (rb.getText().toString().equals("QR Code")) {
			qrCodeEt.setText(" ");
			selectedMode="QR Code";
			qrCodeEt.setVisibility(View.VISIBLE);
			consumerNoEt.setVisibility(View.GONE);
			Intent I=new Intent(SmartCardVerify.this,CardReaderThroughQRCode.class);
			startActivityForResult(I,Constants.QR_INTENT_CODE);
	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The assignment leaves the flag true, so once it is set every resume of this screen
		// closes it.
		if (Constants.SETTINGS_STARTED) {
			Constants.SETTINGS_STARTED = true;
			finish();
		}
	}
}
