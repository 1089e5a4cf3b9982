/*
 * Runs the cylinder refill booking screen. The user enters, swipes or scans an EZYGAS card number,
 * the dealer's verify service is queried with it, and a confirmation dialog then posts a booking
 * that carries the device location. Card numbers come back from separate reader screens through
 * onActivityResult. The audio-jack reader is instead driven here through a chain of Handler
 * messages and worker threads that start on a headset plug event. The bookingMode and verifyCode
 * fields are shared between the radio-group handler, the submit click and the booking dialog, so
 * the mode must be set and the code captured before either web call is made.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.lorrerex.audio.sdk.AudioSeries;
import com.lorrerex.audio.sdk.FileService;
import com.obronex.sdk.ObronexApiConfig;
import com.obronex.sdk.ObronexPayApis;
import com.obronex.sdk.ObronexResponse;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.PostTaskSingleBK;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the submit button, the listener for the card-mode radio group
 * and the callback target for both web-service task types.
 */
public class GasBookingMenu extends SmartLPG implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,WebserviceCallbackSingleBK,WebserviceCallback{
	EditText consumerNoEdit;
	AppLocationService locationService;
	EditText magneticCardEdit;
	Button submitButton;
	RadioGroup cardModeGroup;
	/**
	 * Always holds an English key ("Manually", "Card Swipe" or "QR Code"), whichever language the
	 * radio labels are in. onCreate starts it as "Manually".
	 */
	String bookingMode;
	SessionManager sessionManager;
	/**
	 * Static so it can be passed to the Obronex getCardInfo call. onCreate fills it from the
	 * session's delivery-boy mobile number.
	 */
	public static String userName;
	AlertDialog progressDialog;
	public static final int MSG_STARTINIT = 1;
	public static final int MSG_INITDONE = 2;
	public static final int MSG_INITFALT = 3;
	public static final int MSG_REINIT = 4;
	/**
	 * verifyCode is captured from whichever input field is active when submit passes validation.
	 * It is then reused by both bindUrl and the booking JSON, so both requests name the same card.
	 */
	String defaultFlag="A",verifyCode;
	Context context = this;
	/**
	 * Static config built in onCreate from the session API key; each Obronex card read creates its
	 * API object from it.
	 */
	public  static ObronexApiConfig API_CONFIG;
	String responseJson;
	public String Devid;
	String defaultAmount = "0";
	/**
	 * Points to this activity once onCreate has run; it is used as the dialog context from handler
	 * callbacks.
	 */
	private GasBookingMenu sComboActivity = null;
	EditText qrCardEdit;
	/**
	 * Overwritten from the network-provider fix only when the user confirms a booking and a
	 * location is available.
	 */
	double latitude=0.0,longitude=0.0;

	/**
	 * Created lazily by CreateAudio on the first headset plug that has a microphone; it stays null
	 * until then.
	 */
	private SComboReader_DUKPT sComboReader = null;
	String moduleLabel="\nModule : Booking";


	/**
	 * Posts a message to myHandler so that worker threads can hand results back; the dialog and
	 * activity work then runs on the thread that owns myHandler.
	 */
	private void SendMessage(int nWhat, int arg1, int arg2) {
		Message msg = new Message();
		msg.what = nWhat;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		myHandler.sendMessage(msg);
	}
	private void SendMessage(int nWhat, int arg1, int arg2, Object obj){

		Message msg = new Message();
		msg.what = nWhat;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		myHandler.sendMessage(msg);
	}

	/**
	 * Set only by mHeadsetReceiver. Every path into StartInit checks it first, which guarantees
	 * that sComboReader has already been created.
	 */
	private boolean headsetConnected = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so plug events are tracked only while
	 * this screen exists.
	 */
	private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", 0);
				int microphone = intent.getIntExtra("microphone", 0);
				// Only a plugged headset that reports a microphone counts as the reader. For
				// example, state 1 with microphone 0 sets the flag to false.
				if (state == 1 && microphone == 1) {
					headsetConnected = true;
					CreateAudio();
				} else
					headsetConnected = false;
			}
		}
	};

	/**
	 * Opens the reader once and routes its status messages to myMessageHandler; later plug events
	 * reuse the same instance.
	 */
	private void CreateAudio()  {
		int nRet;
		if(sComboReader == null){
			AudioSeries.AudioSeriesPort port = new AudioSeries.AudioSeriesPort();
			sComboReader = new SComboReader_DUKPT();
			sComboReader.RegisterMessage(myMessageHandler);
			nRet = sComboReader.SComboReaderOpen(port);
			if(nRet != 0)
			{
			}
		}
	}

	/**
	 * Receives reader command results. For the three listed commands, arg1 carries the status code
	 * that is passed on to DispState.
	 */
	public Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int state = 0;
			int out_State = msg.arg1;

			switch (msg.what) {
				case SComboReader_DUKPT.CMD_Reset_Chip:
				case SComboReader_DUKPT.CMD_Set_Time_Into_Power_Down:
				case SComboReader_DUKPT.CMD_Select_Encrypt_Mode:
					state = out_State;
					DispState(state);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	// Reader status messages are not displayed.
	private void PutMessage(String sMsg)  {
	}

	private void DispState(int nState)  {
		String sMsg = String.format("State: %s.", sComboReader.GetCSW(nState));
		PutMessage(sMsg);
	}

	/**
	 * Re-shows the insert-reader prompt until a headset is detected, so pressing OK loops back
	 * here and does not start the reader without one.
	 */
	private View.OnClickListener onDlgClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(headsetConnected == false)
			{
				ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);

			}
			else
			{
				StartInit();
			}
		}
	};

	/**
	 * Created on the activity's construction thread, so its handleMessage runs there. This is what
	 * lets InitThread and ReInitThread dismiss dialogs and start activities through it.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STARTINIT:
					if(headsetConnected == false)
					{
						ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
						break;
					}
					StartInit();
					break;
				// Initialisation has succeeded, so the progress dialog is closed and the
				// magnetic-card screen is launched.
				case MSG_INITDONE:
					progressDialog.dismiss();
					Send_CardReaderFunction();
					PutMessage(getResources().getString(R.string.InitialSuccess_));
					break;
				// msg.obj carries the dialog title. ReInitThread supplies the "initial fail"
				// string, and with no obj only the progress dialog is closed.
				case MSG_INITFALT:
					progressDialog.dismiss();
					if(msg.obj != null){
						String errorTitle = (String) msg.obj;
						ShowMessage(sComboActivity, errorTitle, getResources().getString(R.string.PleasecheckiftheEZYGASCardReaderisproperlyconnectedandissufficientlychargedandtryagain_), null);
					}
					break;
				// A failed first init is retried once through ReInit, after the headset is checked
				// again in case it was unplugged meanwhile.
				case MSG_REINIT:
					progressDialog.dismiss();
					if(headsetConnected == false)
					{
						ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
						break;
					}
					ReInit();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs the blocking reader initialisation off the UI thread. A return of 0 means success, and
	 * any other value leads to one re-init attempt.
	 */
	public class InitThread extends Thread{
		public void run() {
			int nRet = sComboReader.SComboReaderInit();
			if(nRet == 0){
				SendMessage(MSG_INITDONE, 0, 0);
			}
			else{
				SendMessage(MSG_REINIT, 0, 0);
			}
		}
	}
	/**
	 * Second and last attempt: success leads to MSG_INITDONE and saves reader state through
	 * FileService, and failure ends in MSG_INITFALT with no further retry.
	 */
	public class ReInitThread extends Thread
	{
		public void run() {

			int nRet = sComboReader.SComboReaderReInit();
			if(nRet == 0){
				SendMessage(MSG_INITDONE, 0, 0);
				FileService fsFile = new FileService(sComboActivity);
				try {

					// The save happens after MSG_INITDONE has been posted, so a failure here is
					// only printed and does not stop the card screen from opening.
					fsFile.save();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else{
				SendMessage(MSG_INITFALT, 0, 0,getResources().getString(R.string.InitialFail));
			}
		}
	}
	/**
	 * Precondition: sComboReader is non-null, which the headsetConnected checks in every caller
	 * ensure.
	 */
	private void StartInit()
	{
		// The reader is driven through the audio jack, so the music stream is raised to its
		// maximum before the reader is started.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		// A non-zero start result shows an open-failure message and skips initialisation entirely.
		int nRet = sComboReader.SComboReaderStart();
		if(nRet != 0)
			ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.EZYGASCardReaderOpenFail_));
		else{
			// The progress dialog is stored in the field because myHandler dismisses it once the
			// worker thread reports back.
			progressDialog = showCustomProgressDialog(getResources().getString(R.string.Message), getResources().getString(R.string.SystemInitialization));
			InitThread initThread = new InitThread();
			initThread.start();
		}
	}

	private void ReInit()
	{
		progressDialog = showCustomProgressDialog(getResources().getString(R.string.Message), getResources().getString(R.string.SystemInitialization));
		ReInitThread reInitThread = new ReInitThread();
		reInitThread.start();
	}

	/**
	 * Sends the VerifyConsumer GET through PostTask; when there is no connection it silently does
	 * nothing.
	 */
	private void callWebservice(String url) {
		if(ConnectionDetector.isConnected(this)){
			new PostTask(this,getResources().getString(R.string.LOADING),this).execute(url);
		}
	}
	/**
	 * Posts the booking JSON through PostTaskSingleBK. bookingUrl doubles as the label that
	 * postResult(String, String) matches on, and when offline a toast is shown.
	 */
	private void callWebservice(JSONObject jsonObject,String bookingUrl) {
		if(ConnectionDetector.isConnected(this)){
			new PostTaskSingleBK(this,bookingUrl,this).execute(jsonObject);
		}
		else 	showToastMsg(getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_));
	}


	private void displayMagneticCardNo(String cardNo) {
		magneticCardEdit.setText(cardNo);

	}

	private void displayQRCodeCardNo(String cardNo) {
		qrCardEdit.setText(cardNo);
	}

	/**
	 * An empty field is not an error message: it launches the configured reader and returns false,
	 * so submit must be pressed again once the card number has been filled in.
	 */
	private boolean isValidateMagneticCard() {
		boolean isValid = true;
		if(magneticCardEdit.getText().toString().trim().equals("")){
			isValid = false;
			startSelectedSmartCardReaderActivity();
		}
		return isValid;
	}

	/**
	 * Requires exactly 16 characters after trimming. For example, "1234" shows the invalid-number
	 * toast, while any 16-character entry passes; the content is not checked for digits.
	 */
	private boolean isValidateManual() {
		boolean isValid = false;
		if(consumerNoEdit.getText().toString().trim().equals("")){
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
		}else if(consumerNoEdit.getText().toString().trim().length() != 16){
			showToastMsg(getResources().getString(R.string.PleaseEnterValidEZYGASCardNumber));

		}else{
			isValid = true;


		}

		return isValid;
	}

	/**
	 * Like the magnetic check, an empty field opens the QR scanner and returns false instead of
	 * submitting.
	 */
	private boolean isValidateQRCode() {
		boolean isValid = true;
		if(qrCardEdit.getText().toString().trim().equals("")){
			isValid = false;
			startActivityForResult(new Intent(GasBookingMenu.this,CardReaderThroughQRCode.class),Constants.QR_INTENT_CODE);
		}
		return isValid;
	}

	/**
	 * Chooses the reader screen from the name saved in the session. It acts only while the
	 * magnetic field is empty, so a card already read is never overwritten here.
	 */
	private void startSelectedSmartCardReaderActivity(){
		if(magneticCardEdit.getText().toString().trim().equals("")){
			String selectedReader =sessionManager.getCardReader();
			// The "506" reader uses the in-process audio path: it either prompts for the headset
			// or starts init, and the card number then arrives through Send_CardReaderFunction.
			if(selectedReader.equals("506")) {
				if(headsetConnected == false)
					ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
				else
				{
					StartInit();
				}
			}
			else  if(selectedReader.equals("GK15")) {
				Intent magneticCardIntent = new Intent(GasBookingMenu.this,CardReaderGK15SquareActivity.class);
				startActivityForResult(magneticCardIntent, Constants.GK15REQUESTCODE);

			}else if (selectedReader.equals("ObroNex")) {
				// Obronex reads under request code 2006, which onActivityResult matches on since
				// no fixed result code is used for it.
				ObronexPayApis apis = ObronexPayApis.create(API_CONFIG);
				apis.getCardInfo(GasBookingMenu.this, 2006, GasBookingMenu.userName);
			}else if(selectedReader.equals("POGO Device")) {
				// The POGO reader needs the network, so without it an alert is shown, and that
				// alert's OK button finishes this screen.
				boolean isNetworkConnected = ConnectionDetector.isConnected(this);
				if(isNetworkConnected) {
					Intent intent = new Intent(GasBookingMenu.this,CardReaderPogoAppStartActivity.class);
					intent.putExtra("TYPE_OF_POGO", "READ_CARD");
					intent.putExtra("totalAmt", "0");
					startActivityForResult(intent,Constants.POGOREQUESTCODE);
				} else {
					showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),
							getResources().getString(R.string.Ok));
				}
			}
			else  if(selectedReader.equals("MP506SE")) {
				Intent magneticCardIntent = new Intent(GasBookingMenu.this,MainActivity.class);
				startActivityForResult(magneticCardIntent, Constants.MPSEREQUESTCODE);

			}
			else  if(selectedReader.equals(getResources().getString(R.string.Rennetix))){
				Intent rennetixIntent = new Intent(GasBookingMenu.this,Rennetix_card_Reader.class);
				startActivityForResult(rennetixIntent,Constants.RENNETIX_INTENT_CODE);
			}
			else{
				// An unknown or unset reader name shows only a toast, so the field stays empty
				// until the reader is configured in settings.
				showToastMsg(getResources().getString(R.string.SelectSmartCardReaderinSmartCardReaderSettings));
			}
		}
	}

	/**
	 * Re-registers the message handler before launching the magnetic-card screen, which returns
	 * the number under SS506RESULTCODE.
	 */
	private void Send_CardReaderFunction() {
		sComboReader.RegisterMessage(myMessageHandler);
		Intent intent = new Intent();
		intent.setClass(GasBookingMenu.this, CardReaderSS506MagneticCardActivity.class);
		startActivityForResult(intent, Constants.SS506REQUESTCODE);

	}

	/**
	 * Reader screens are told apart by the result code they return (302, 202, 102, 402, 501),
	 * while Rennetix and Obronex are told apart by request code (601, 2006). Result-code checks
	 * come first in the chain, so a matching result code wins over the request code.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		// A null data intent is ignored entirely, so a reader screen closed without a result
		// leaves the fields unchanged.
		if(data!=null){
			if(resultCode==Constants.SS506RESULTCODE) {
				String cardNo=data.getStringExtra("NUMBER");
				displayMagneticCardNo(cardNo);
			} else if(resultCode == Constants.GK15RESULTCODE) {
				String cardNo=data.getStringExtra("NUMBER");
				displayMagneticCardNo(cardNo);
			}
			else if(resultCode==Constants.POGORESULTCODE) {
				String cardNo=data.getStringExtra("NUMBER");
				displayMagneticCardNo(cardNo);

			} else if(resultCode==Constants.MPSERESULTCODE){
				String cardNo=data.getStringExtra("NUMBER");
				displayMagneticCardNo(cardNo);
			}
			else if(requestCode == Constants.RENNETIX_INTENT_CODE){
				String cardNo=data.getStringExtra("NUMBER");
				displayMagneticCardNo(cardNo);
			}
			else if(requestCode  == 2006){
				String title = getResources().getString(R.string.GetCardInfo);
				// 2001 is the success result. cardPan is required, and if it is missing the
				// exception skips displaying anything; nameOnCard and expiryDate are read only
				// when present.
				if(resultCode == 2001){
					String msg = getResources().getString(R.string.GetCardInfoissuccessful);
					if(data != null && data.hasExtra("responseData")){
						try {
							JSONObject jsonTxn = new JSONObject(data.getStringExtra("responseData"));
							String pan = jsonTxn.getString("cardPan");
							String nameOnCard = null;
							String expiryDate = null;
							if(jsonTxn.has("nameOnCard")){
								nameOnCard = jsonTxn.getString("nameOnCard");
							}
							if(jsonTxn.has("expiryDate")){
								expiryDate = jsonTxn.getString("expiryDate");
							}

							String transactionStatus =msg+"\nCard Number: "+pan+"\nName: "+nameOnCard;
							displayMagneticCardNo(pan);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}else{
					// On failure, the Obronex error code and message are appended when a response
					// is attached. The alert that follows closes this screen when dismissed.
					String msg = getResources().getString(R.string.GetCardInfoisunsuccessful);
					if(data != null && data.hasExtra("responseData")){
						try {
							ObronexResponse response = new ObronexResponse(data.getStringExtra("responseData"));
							msg += 	("\nReason :" + response.getErrorCode() + ":\n" +response.getErrorMessage());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					showCustomAlertDialog(title, msg,getResources().getString(R.string.Ok));
				}

			}else if(resultCode == Constants.QR_INTENT_CODE) {
				String qrCodeValue = data.getStringExtra("NUMBER");
				displayQRCodeCardNo(qrCodeValue);
			}

		}

	}





	public void ShowMessage(Context context, String title, String message) {
		ShowMessage(context, title, message, null);
	}

	/**
	 * The OK button dismisses the dialog and then calls callback.onClick(null), which lets
	 * onDlgClick re-check the headset after each prompt.
	 */
	public void ShowMessage(Context context,String title, String message, final View.OnClickListener callback){
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(dialog!=null) dialog.dismiss();
					if(callback!=null) callback.onClick(null);
				}
			});

			// The dialog is already shown before styling begins, so any exception while
			// recolouring the title or divider is caught below and the unstyled dialog stays
			// visible.
			AlertDialog alertDialog = alertDialogBuilder.show();
			int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
			if (textViewId != 0) {
				TextView tvTitle = alertDialog.findViewById(textViewId);
				tvTitle.setTextColor(getResources().getColor(R.color.smart_redcolor));
			}
			int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = alertDialog.findViewById(dividerId);
			divider.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));

		}catch(Exception e){
			e.toString();
		}

	}

	/**
	 * Builds the VerifyConsumer query from the session dealer code and verifyCode. For dealer code
	 * D1 and code X, it ends in "VerifyConsumer?DealerCode=D1&ConsVerifyCode=X&VerifyFlag=SC", and
	 * the values are appended without URL encoding.
	 */
	public String bindUrl() {
		StringBuilder urlWebService = new StringBuilder();
		urlWebService.append("https://booking.example/webapi/api/Booking/");
		urlWebService.append("VerifyConsumer?");
		urlWebService.append("DealerCode="+sessionManager.getDistributorCode());
		urlWebService.append("&ConsVerifyCode="+verifyCode);
		urlWebService.append("&VerifyFlag="+"SC");
		Logger.log("This is refill booking"+urlWebService.toString());
		return urlWebService.toString();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The static flag is set after the activity has begun finishing, so a reader of Constants
		// sees that this screen was left with the back button.
		Constants.SETTINGSPAGE_BACKPRESSED = true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton radioButton = group.findViewById(checkedId);
		// Labels are matched in both English and Hindi, and bookingMode is stored as the English
		// key either way.
		if((radioButton.getText().toString().equals("Manually")) || (radioButton.getText().toString().equals("मैन्युअल"))){
			consumerNoEdit.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			magneticCardEdit.setVisibility(View.GONE);
			qrCardEdit.setVisibility(View.GONE);
			bookingMode = "Manually";

		}else if((radioButton.getText().toString().equals("Card Swipe")) || (radioButton.getText().toString().equals("कार्ड स्वाइप"))){
			bookingMode = "Card Swipe";
			consumerNoEdit.setVisibility(View.GONE);
			qrCardEdit.setVisibility(View.GONE);
			magneticCardEdit.setVisibility(View.VISIBLE);
			// Selecting Card Swipe immediately opens the configured reader, so the card number is
			// usually present before submit is pressed.
			startSelectedSmartCardReaderActivity();

		}
		else if((radioButton.getText().toString().equals("QR Code")) || (radioButton.getText().toString().equals("क्यूआर कोड"))) {
			bookingMode = "QR Code";
			// Clearing the QR field means that each switch to QR mode requires a fresh scan.
			qrCardEdit.setText("");
			consumerNoEdit.setVisibility(View.GONE);
			magneticCardEdit.setVisibility(View.GONE);
			qrCardEdit.setVisibility(View.VISIBLE);
			startActivityForResult(new Intent(GasBookingMenu.this,CardReaderThroughQRCode.class),Constants.QR_INTENT_CODE);
		}
	}


	/**
	 * Submit validates the field for the current mode, captures it into verifyCode and sends the
	 * verify request. A failed check either shows a toast or opens a reader, so nothing is sent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gasbooking_submit:
				if(bookingMode.equals("Manually") || (bookingMode.equals("मैन्युअल"))){
					if(isValidateManual()){
						verifyCode = consumerNoEdit.getText().toString();
						callWebservice(bindUrl());
						submitButton.setVisibility(View.VISIBLE);

					}
				}else if(bookingMode.equals("Card Swipe") || (bookingMode.equals("कार्ड स्वाइप"))){
					if(isValidateMagneticCard()){
						verifyCode = magneticCardEdit.getText().toString();
						callWebservice(bindUrl());
						submitButton.setVisibility(View.VISIBLE);
					}
				}
				else if(bookingMode.equals("QR Code") || (bookingMode.equals("क्यूआर कोड"))) {
					if(isValidateQRCode()){
						verifyCode = qrCardEdit.getText().toString();
						callWebservice(bindUrl());
						submitButton.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gas_booking_menu);
		consumerNoEdit = findViewById(R.id.gasbooking_consumer_no);
		magneticCardEdit = findViewById(R.id.refill_smartcardnoMagnetic_et);
		submitButton = findViewById(R.id.gasbooking_submit);
		cardModeGroup = findViewById(R.id.refill_cardModeRadioGroup);
		qrCardEdit = findViewById(R.id.refill_smartcardnoQr_et);
		locationService = new AppLocationService(GasBookingMenu.this);
		sessionManager = new SessionManager(this);
		bookingMode = "Manually";
		try {
			// Reading the device ID can throw, for example a SecurityException without phone
			// permission, so the exception is caught and Devid then stays null.
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			Devid = telephonyManager.getDeviceId();
		} catch (Exception exception) {
			exception.printStackTrace();
		}


		// Rebuilt on every onCreate, so a changed API key in the session takes effect the next
		// time this screen opens.
		API_CONFIG = new ObronexApiConfig(ConstantsObroNexApiConfig.authMode, sessionManager.getApiKey(), "EZY GAS", "INR",
				ConstantsObroNexApiConfig.appMode,true, ConstantsObroNexApiConfig.preferredChannel);
		userName = sessionManager.getDeliveryBoyMNo();
		sComboActivity = this;
		// Registered here so that plug events, and with them CreateAudio, only happen while this
		// screen is alive.
		registerReceiver(mHeadsetReceiver,new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		submitButton.setOnClickListener(this);
		cardModeGroup.setOnCheckedChangeListener(this);
	}


	@Override
	public void onDestroy() {
		unregisterReceiver(mHeadsetReceiver);
		super.onDestroy();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// When the settings flag is already set on resume, this screen closes itself.
		if(Constants.SETTINGS_STARTED){
			Constants.SETTINGS_STARTED = true;
			finish();
		}
	}

	/**
	 * Handles the VerifyConsumer reply. "Status" and "Message" are required, and any missing key
	 * or malformed JSON ends in the generic error toast.
	 */
	@Override
	public void postResult(String result) {
		try {
			JSONObject jObj = new JSONObject(result);
			// The value is unused, but a reply without "StatuCode" throws here and the user is
			// told that an error occurred.
			jObj.getString("StatuCode");
			String status = jObj.getString("Status");
			String message = jObj.getString("Message");
			// Only a "Success" status leads to the booking confirmation. Any other status shows
			// the server message in an alert that closes the screen.
			if(status.equals("Success")){
				// responseJson must be stored before the dialog is built, because
				// showBookingDialog fills its fields by parsing responseJson.
				responseJson  = result;
				showBookingDialog(getResources().getString(R.string.app_name_new), message);
			}
			else{
				showCustomAlertDialog(getResources().getString(R.string.app_name_new), message,getResources().getString(R.string.Ok));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			showToastMsg(getResources().getString(R.string.Anerroroccurred));
		}

	}

	/**
	 * Handles the booking post, matched by the same label string that callWebservice passed to
	 * PostTaskSingleBK; replies under other labels are ignored.
	 */
	@Override
	public void postResult(String result, String url) {
		if(url.equals("Booking/SingleBk")){
			try {
				JSONObject jObj = new JSONObject(result);
				String status = jObj.getString("Status");
				String message = jObj.getString("Message");
				if(status.equals("Success")){
					// Both outcomes show the server message the same way, and dismissing it
					// finishes the screen, so a booking attempt always ends this activity.
					showCustomAlertDialog(getResources().getString(R.string.app_name_new), message,getResources().getString(R.string.Ok));
				}else{
					showCustomAlertDialog(getResources().getString(R.string.app_name_new), message,getResources().getString(R.string.Ok));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Used for results and errors alike: its only button cancels the dialog and finishes the
	 * activity.
	 */
	@Override
	public void showCustomAlertDialog(String title, String message,String buttonName) {

		final CustomDialog customDialog = new CustomDialog(this);
		customDialog.setTitle(title);
		customDialog.setMessage(message);

		// if button is clicked, close the custom dialog
		customDialog.setButton(buttonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customDialog.cancel();
				finish();
			}
		});
		customDialog.show();
	}

	/**
	 * Fills the confirmation view from responseJson, which postResult sets just before calling
	 * this method.
	 */
	public AlertDialog showBookingDialog(String title, String message) {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;

		builder = new AlertDialog.Builder(GasBookingMenu.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.verify_layout, null);
		TextView titleTv = view.findViewById(R.id.title_main);
		titleTv.setText(title);
		TextView consNoTv = view.findViewById(R.id.cons_no_txt);
		TextView consNameTv = view.findViewById(R.id.cons_name_txt);
		TextView refillQty = view.findViewById(R.id.refill_qty_txt);
		TextView refillDeliveryTv = view.findViewById(R.id.actu_del_date);
		Button noBtn = view.findViewById(R.id.btn_no);
		Button yesBtn = view.findViewById(R.id.btn_yes);
		try {
			JSONObject jObj = new JSONObject(responseJson);
			JSONArray  jsonArray = jObj.getJSONArray("Data");;
			// Each entry in "Data" overwrites the same four text views, so the last entry's values
			// are what is shown. An empty array leaves the fields blank, and a missing key stops
			// filling at that entry.
			for(int i=0; i<jsonArray.length(); i++) {
				JSONObject jo=jsonArray.getJSONObject(i);
				consNoTv.setText(" : " +  jo.getString("Consumer No."));
				consNameTv.setText(" : " +  jo.getString("Consumer Name"));
				refillQty.setText(" : " +  jo.getString("Refill Quantity"));
				refillDeliveryTv.setText(" : " +  jo.getString("Actual Delivery Date"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		yesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// locationManager, isGPSEnabled and isNetworkEnabled are not declared in this
				// class, so they come from SmartLPG. The location is fetched from the network
				// provider before the provider checks run.
				Location location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
				isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// Getting network status
				isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// With both providers off, the user is sent to location settings and no booking is
				// posted.
				if (!isGPSEnabled && !isNetworkEnabled) {
					startLocationSettings();


				}
				else  {
					// If a provider is on but no fix is available yet, the click does nothing, and
					// the user can press Yes again.
					if (location != null) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("DealerCode",sessionManager.getDistributorCode());
							jsonObject.put("ConsVerifyCode",verifyCode);
							jsonObject.put("VerifyFlag","SC");
							jsonObject.put("pDelBoyCode",sessionManager.getDeliveryBoyCode());
							jsonObject.put("pBookingType","EZYAPP");
							jsonObject.put("pIMEINo",sessionManager.getImei());
							jsonObject.put("plat",latitude);
							jsonObject.put("plon",longitude);
							jsonObject.put("pInsertedBy","EZAPP");
							jsonObject.put("pLastUpdatedBy","EZAPP");
							// The booking reuses the dealer code and verifyCode from the verify
							// step, adding the delivery-boy code, IMEI and coordinates. The dialog
							// stays open while the post runs.
							callWebservice(jsonObject,"Booking/SingleBk");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}
		});
		builder.setView(view);
		builder.setCancelable(true);
		alertDialog = builder.create();
		alertDialog.show();
		// The No listener is attached after create() so it can capture the finished dialog;
		// cancelling it returns to the booking screen without posting.
		noBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Dismiss the AlertDialog
				alertDialog.cancel();
			}
		});
		return alertDialog;
	}

	/**
	 * Opens the system location settings when the Enable button is pressed; the booking still has
	 * to be confirmed again afterwards.
	 */
	public void startLocationSettings() {
		showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled), getResources().getString(R.string.Pleaseenablelocationservices),
				getResources().getString(R.string.Enable), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});
	}
}
