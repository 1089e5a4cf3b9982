/*
 * Runs the PDC card-number screen. A radio group picks manual entry, card swipe or QR scan, and
 * each mode fills its own text field. The swipe and QR modes launch a reader or scanner activity,
 * and onActivityResult writes the returned number back into the field. For the audio-jack "506"
 * reader, a headset-plug broadcast opens the reader and StartInit starts it; worker threads then
 * initialise it and post their outcome through myHandler to the UI thread, which opens the swipe
 * activity. On submit, the active field is read, its spaces are stripped and it is posted with
 * PostTask; postResult reads the '#'-separated reply and opens Pdc_Questions when it succeeds.
 */
package com.norbelor.ezygas.PDC;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.lorrerex.audio.sdk.AudioSeries;
import com.lorrerex.audio.sdk.FileService;
import com.obronex.sdk.ObronexApiConfig;
import com.obronex.sdk.ObronexPayApis;
import com.obronex.sdk.ObronexResponse;
import com.norbelor.ezygas.CardReaderGK15SquareActivity;
import com.norbelor.ezygas.CardReaderPogoAppStartActivity;
import com.norbelor.ezygas.CardReaderSS506MagneticCardActivity;
import com.norbelor.ezygas.CardReaderSmartCardActivity;
import com.norbelor.ezygas.CardReaderThroughQRCode;
import com.norbelor.ezygas.ConstantsObroNexApiConfig;
import com.norbelor.ezygas.MainActivity;
import com.norbelor.ezygas.Rennetix_card_Reader;
import com.norbelor.ezygas.R;
import com.norbelor.ezygas.SmartLPG;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import org.json.JSONObject;

/**
 * Gets an EZYGAS card number in one of three ways: typed in, read by the card reader chosen in the
 * session settings, or scanned from a QR code. On submit, the number from the active mode is
 * stored in selectedCardNo and checked with scverify.aspx, as the consumer-number screen does.
 */
public class Pdc_SmartCardActivity extends SmartLPG implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, WebserviceCallback {
    AppLocationService locationService;
    SessionManager sessionManager;
    TextView submitTitle;
    EditText manualCardNoField;
    EditText magneticCardNoField;
    EditText qrCodeCardNoField;
    Button submitButton;
    RadioGroup cardModeGroup;
    String selectedCardNo;
    String cardMode;
    double latitude = 0.00;
    double longitude = 0.00;
    AlertDialog progressDialog;
    Context context = this;
    String statusCode = "A";
    String zeroValue = "0";
    String flag = "F";
    String moduleInfo = "\nModule : verify";
    String transactionType = "sale";
    /**
     * Device ID read in onCreate and sent as the imei parameter on submit; it stays null if the
     * lookup throws.
     */
    public String Devid;
    /**
     * Delivery-boy mobile number from the session, set in onCreate; being static, every instance
     * shares the value last set.
     */
    public static String userName;
    static TextView statusView;

    private FrameLayout container;
    /**
     * Built in onCreate from the session API key plus fixed merchant name, currency and config
     * constants.
     */
    public static ObronexApiConfig API_CONFIG;
     
    /**
     * Set to this in onCreate; used as the dialog context from the receiver, the handlers and the
     * worker threads.
     */
    private Pdc_SmartCardActivity psComboActivity = null;
    /**
     * Audio card reader; CreateAudio creates it on headset plug-in, and it is null until then or
     * after a failed open.
     */
    private SComboReader_DUKPT sComboReader = null;
     
 
    /**
     * Message codes handled by myHandler: start, init success, init failure with an error text in
     * obj, and retry through ReInit.
     */
    public static final int MSG_STARTINIT = 1;
    public static final int MSG_INITDONE = 2;
    public static final int MSG_INITFALT = 3;
    public static final int MSG_REINIT = 4;
 
    private static Handler handler;
    /**
     * True only while the last plug broadcast reported both state 1 and a microphone; every
     * StartInit path reads it first.
     */
    private boolean headsetConnected = false;
    @Override
    public void postResult(String result) {
        // Same reply as on the consumer-number screen: flag "1" opens the questions for this card.
        String[] response = result == null ? new String[0] : result.split("#");
        // Needs at least four '#' fields. For example, "x#1#y# 42 " opens the questions with ucid
        // "42", while a null or shorter reply shows the no-such-consumer alert.
        if (response.length > 3 && response[1].equalsIgnoreCase("1")) {
            Intent i = new Intent(getApplicationContext(), Pdc_Questions.class);
            i.putExtra("ucid", response[3].trim());
            i.putExtra("Consumer_Number", "");
            i.putExtra("consflag", "A");
            i.putExtra("smartcardno", selectedCardNo);
            i.putExtra("cashMemoOrinvoiceNo", "");
            i.putExtra("payment_type", "");
            startActivity(i);
        } else {
            showCustomResponseAlertDialog(getResources().getString(R.string.Success),
                    getResources().getString(R.string.NoSuchConsumer), getResources().getString(R.string.Ok));
        }
    }

    /**
     * Runs the reader's first init off the UI thread; 0 is success, and any other result queues a
     * ReInit attempt rather than failing at once.
     */
    public class InitThread extends Thread {
        public void run() {
             int ret;
             
             ret = sComboReader.SComboReaderInit();
             if(ret == 0)
             {
                 SendMessage(MSG_INITDONE,0,0);
             }
             else
             {
                 SendMessage(MSG_REINIT,0,0);
             }
        }
    }
    
    /**
     * Second init attempt: on success it also saves through FileService, and on failure it passes
     * the InitialFail text as the error that MSG_INITFALT shows.
     */
    public class ReInitThread extends Thread {
        public void run() {
             int ret;
             
             ret = sComboReader.SComboReaderReInit();
             if(ret == 0)
             {
                 SendMessage(MSG_INITDONE,0,0);
                 FileService fileService = new FileService(psComboActivity);
                try {
                    fileService.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
             }
             else
             {
                 SendMessage(MSG_INITFALT,0,0,getResources().getString(R.string.InitialFail));
             }
        }
    }
    
     /**
      * Registered for ACTION_HEADSET_PLUG in onCreate. Only a plug with state 1 and microphone 1
      * counts as the reader; headphones without a mic (microphone 0) set headsetConnected false
      * and open nothing.
      */
     private BroadcastReceiver 
      mHeadsetReceiver = new BroadcastReceiver()
         {
             public void onReceive(Context context,Intent intent)
             {
                 if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
                 {
                     int st = intent.getIntExtra("state",0);
                     boolean sp;
                     boolean mc;
                     sp = st == 1;
                     mc = intent.getIntExtra("microphone",0) == 1;
                     
                     if (sp && mc)
                     {
                           headsetConnected = true;
                           CreateAudio();
                     }
                     else
                     {
                         headsetConnected = false;
                     }
                 }
             }
         };
    
        /**
         * Creates and opens the audio reader once; a reader that fails to open is dropped, so the
         * next plug-in tries again. Every path that reaches StartInit first checks
         * headsetConnected, which this method clears on that failure, so sComboReader is non-null
         * there.
         */
        private void CreateAudio()
        {         
            if (sComboReader == null)
            {
                AudioSeries.AudioSeriesPort ap = new AudioSeries.AudioSeriesPort();
                sComboReader = new SComboReader_DUKPT();
                sComboReader.RegisterMessage(myMessageHandler);
                if (sComboReader.SComboReaderOpen(ap) != 0)
                {
                    sComboReader = null;
                    headsetConnected = false;
                    ShowMessage(psComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.EZYGASCardReaderOpenFail_));
                } 
            }
        }
        
     /**
      * OK action for the insert-reader dialog. It re-checks headsetConnected, so each OK either
      * starts init or shows the same dialog again until the reader is plugged in.
      */
     private View.OnClickListener  
        onDlgClick = new View.OnClickListener()
        {
    		public void onClick(View v)
    		{
                 if (!headsetConnected)
                 {
                	 ShowMessage(psComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
                 }
                 else
                 {
                	 StartInit();
                 }
            }
        };
    
       
        /**
         * Formats a reader state code as "State: <text>" using the reader's own lookup; the codes
         * come from the reader, so sComboReader exists here.
         */
        private void DispState(int nState)
        {
            String str = String.format("State: %s.", sComboReader.GetCSW(nState));
            PutMessage(str);
        }
     /**
      * Posts to myHandler so the worker threads' results are handled on the UI thread, where the
      * progress dialog can be dismissed and other dialogs shown.
      */
     private void SendMessage(int msgID, int param1, int param2)
     {
    	 Message msg = new Message();     
         msg.what = msgID;     
         msg.arg1 = param1;     
         msg.arg2 = param2;     
         myHandler.sendMessage(msg); 
     }
     
     /**
      * Same as above, with obj carrying the error text that MSG_INITFALT displays.
      */
     private void SendMessage(int msgID, int param1, int param2, Object obj)
     {
    	 Message msg = new Message();     
         msg.what = msgID;     
         msg.arg1 = param1;     
         msg.arg2 = param2;     
         msg.obj = obj;
         myHandler.sendMessage(msg); 
     }
     
	    /**
	     * Created during activity construction, so it is bound to the main thread's looper. Every
	     * case after STARTINIT dismisses progressDialog, which StartInit or ReInit set before
	     * starting their thread.
	     */
	    public Handler  myHandler = new Handler()
	    {
	        @SuppressWarnings("deprecation")
	       public void handleMessage(Message msg)
	        {   
	             switch(msg.what)
	             {
	                case MSG_STARTINIT:
	                     if (!headsetConnected)
	                     {
	                    	 ShowMessage(psComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
	                     }
	                     else
	                     {
	                    	 StartInit();
	                     }
	                     break;
	                case MSG_INITDONE:
	                	progressDialog.dismiss();
	                    PutMessage(getResources().getString(R.string.InitialSuccess_));
	                    Send_CardReaderFunction();
	                    break;
	                case MSG_INITFALT:
	                	progressDialog.dismiss();
	                    // A dialog appears only when an error text came with the message;
	                    // ReInitThread always sends one.
	                    if (msg.obj != null) 
	                    {  
	                      String err = (String)msg.obj;
	                      ShowMessage(psComboActivity,err,getResources().getString(R.string.PleasecheckiftheEZYGASCardReaderisproperlyconnectedandissufficientlychargedandtryagain_));
	                    }
	                    break;
	                case MSG_REINIT:
	                	progressDialog.dismiss();
	                	// A retry needs the reader still plugged in; otherwise the user is asked
	                	// to insert it, and OK restarts the flow through onDlgClick.
	                	if (!headsetConnected)
	                    {
	                    	 ShowMessage(psComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
	                    }
	                    else
	                    {
	                    	ReInit();
	                    }
	                    break;
	             }
	            super.handleMessage(msg);
	        }
	    };
	      
	    /**
	     * Receives the reader's command notifications; only the three listed command codes are
	     * displayed, and any other code passes straight to super.
	     */
	    public Handler  myMessageHandler = new Handler()
	    {
	       @SuppressWarnings("deprecation")
		public void handleMessage(Message msg)
	        {   
	            int state;
	            state = msg.arg1;
	 
	             switch(msg.what)
	             {
	                case SComboReader_DUKPT.CMD_Reset_Chip:
	                case SComboReader_DUKPT.CMD_Set_Time_Into_Power_Down:
	                case SComboReader_DUKPT.CMD_Select_Encrypt_Mode:
	                    DispState(state);
	                    break;
	             }
	            super.handleMessage(msg);
	        }
	    };
	    
	    /**
	     * Shows a fresh progress dialog, replacing the one MSG_REINIT just dismissed, then starts
	     * ReInitThread.
	     */
	    private void ReInit()
	    {
		      progressDialog = showCustomProgressDialog(getResources().getString(R.string.Message),getResources().getString(R.string.SystemInitialization));
		      ReInitThread thread = new ReInitThread();
		      thread.start();
	    }
        
        /**
         * Volume keys are pointed at the music stream, and that stream is raised to its maximum
         * before the reader starts. A nonzero start result shows the open-fail dialog and starts
         * no thread.
         */
        private void StartInit()
        {
        	 setVolumeControlStream(AudioManager.STREAM_MUSIC);
             AudioManager aManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
             aManager.setStreamVolume(AudioManager.STREAM_MUSIC, aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                      
             int nResult = sComboReader.SComboReaderStart(); 
             if (nResult != 0)
             {
            	 ShowMessage(psComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.EZYGASCardReaderOpenFail_));
             }
             else
             {
            	 progressDialog = showCustomProgressDialog(getResources().getString(R.string.Message),getResources().getString(R.string.SystemInitialization));
                 InitThread thread = new InitThread();
                 thread.start();
             }
        }
        
        /**
         * Re-registers myMessageHandler and opens the SS506 swipe activity; onActivityResult reads
         * the number when the result code is SS506RESULTCODE.
         */
        private void Send_CardReaderFunction()
        {
        	sComboReader.RegisterMessage(myMessageHandler);
        	
        	 Intent mintent = new Intent();
             mintent.setClass(Pdc_SmartCardActivity.this, CardReaderSS506MagneticCardActivity.class);
 	         startActivityForResult(mintent,Constants.SS506REQUESTCODE);   // request code for the SS506 card number
        }
        
        private void PutMessage(String msg)
        {
        }
	

	/**
	 * initWidgets must run before the session reads below, because it creates sessionManager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdc__smart_card);
        // Manual mode holds until a radio button is checked.
        cardMode="Manually";
		initWidgets();
		try
		{
			// getDeviceId can throw, for example a SecurityException without the phone-state
			// permission; the catch leaves Devid null.
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Devid = tManager.getDeviceId();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		API_CONFIG = new ObronexApiConfig(ConstantsObroNexApiConfig.authMode, sessionManager.getApiKey(), "DEMO MERCHANT", "INR", ConstantsObroNexApiConfig.appMode, true, ConstantsObroNexApiConfig.preferredChannel);
		userName = sessionManager.getDeliveryBoyMNo();
		// Set before the receiver is registered, because CreateAudio, run from the receiver, uses
		// it as the dialog context.
		psComboActivity = this;
	    registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	
	    submitButton.setOnClickListener(this);
		cardModeGroup.setOnCheckedChangeListener(this);
	}

	@Override
    public void onDestroy() 
    {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mHeadsetReceiver);
        super.onDestroy();
    }

	@Override
	protected void onRestart() {
		// When the back flag is set, coming back to this screen ends both the screen and the whole
		// process.
		if (Constants.BACK_PRESSED) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onRestart();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Closes this screen when it resumes with the settings flag set.
        if (Constants.SETTINGS_STARTED) {
            Constants.SETTINGS_STARTED = true;
            finish();
        }
    }

	/**
	 * Matches the checked button by its English or Hindi label and stores the English mode name
	 * that onClick compares. Each mode shows only its own field; swipe launches the configured
	 * reader at once and QR opens the scanner at once.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton val = group.findViewById(checkedId);
		if (val.getText().toString().equals("Manually") || val.getText().toString().equals("मैन्युअल")){
			cardMode="Manually";
			manualCardNoField.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			magneticCardNoField.setVisibility(View.GONE);
			qrCodeCardNoField.setVisibility(View.GONE);
			cardMode = "Manually";
		}else if(val.getText().toString().equals("Card Swipe") || val.getText().toString().equals("कार्ड स्वाइप")){
			cardMode = "Card Swipe";
			manualCardNoField.setVisibility(View.GONE);
			magneticCardNoField.setVisibility(View.VISIBLE);
			qrCodeCardNoField.setVisibility(View.GONE);
			startSelectedSmartCardReaderActivity();
		}else if(val.getText().toString().equals("QR Code") || val.getText().toString().equals("क्यूआर कोड")){
			// Reset to a single space, which trim() treats as empty, so submitting before a scan
			// reopens the scanner instead of sending a number.
			qrCodeCardNoField.setText(" ");
			qrCodeCardNoField.setHint(getResources().getString(R.string.EZYGASCardNo));
			cardMode = "QR Code";
			qrCodeCardNoField.setVisibility(View.VISIBLE);
			manualCardNoField.setVisibility(View.GONE);
			magneticCardNoField.setVisibility(View.GONE);
            startActivityForResult(new Intent(Pdc_SmartCardActivity.this, CardReaderThroughQRCode.class), Constants.QR_INTENT_CODE);
		}
	}

	private void displayMagneticCardNo(String cardNo) {
		magneticCardNoField.setText(cardNo);
	}

	private void displayQRCodeCardNo(String cardNo) {
		qrCodeCardNoField.setText(cardNo);
	}

	/**
	 * An empty swipe field returns false and relaunches the reader rather than showing a message.
	 */
	private boolean isValidateMagneticCard(){
		boolean var = true;
		if(magneticCardNoField.getText().toString().trim().equals("")){
			var = false;
			startSelectedSmartCardReaderActivity();
		}
		return var;
	}

	/**
	 * Manual mode is the only one that reports an empty field with a toast.
	 */
	private boolean isValidateManual(){
		boolean var = true;
		if(manualCardNoField.getText().toString().trim().equals("")){
			var = false;
			showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
		}
		return var;
	}


	/**
	 * An empty or whitespace-only QR field returns false and reopens the scanner.
	 */
	private boolean isValidateQRCode(){
		boolean var = true;
		if(qrCodeCardNoField.getText().toString().trim().equals("")){
			var = false;
			startActivityForResult(new Intent(Pdc_SmartCardActivity.this, CardReaderThroughQRCode.class), Constants.QR_INTENT_CODE);
		}
		return var;
	}



	/**
	 * Submit sends the number from the active mode to scverify.aspx. Invalid input sends nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.psubmit:
			Logger.log("This is select button"+cardMode);
			// Reset so that a failed check in any branch, or an unmatched mode, leaves it null and
			// skips the request below.
			selectedCardNo = null;
			if (cardMode.equals("Manually") || cardMode.equals("मैन्युअल")) {
				if (isValidateManual()) {
					selectedCardNo = manualCardNoField.getText().toString();
					submitButton.setVisibility(View.VISIBLE);
				}
			} else if (cardMode.equals("Card Swipe") || cardMode.equals("कार्ड स्वाइप")) {
				if (isValidateMagneticCard()) {
					selectedCardNo = magneticCardNoField.getText().toString();

				}
			} else if (cardMode.equals("QR Code") || cardMode.equals("क्यूआर कोड")) {
				if (isValidateQRCode()) {
					selectedCardNo = qrCodeCardNoField.getText().toString();
				}
			}
			if (selectedCardNo != null) {
				// Spaces are stripped before sending, and postResult forwards this stripped value;
				// e.g. "1234 5678 9012" becomes "123456789012".
				selectedCardNo = selectedCardNo.replace(" ", "");
				// The activity is passed as the callback, and postResult handles the reply. The
				// URL carries the card number, delivery-boy code, device ID and distributor code
				// as consno, DelBoy, imei and merchant.
				new PostTask(this, getResources().getString(R.string.LOADING), this).execute(sessionManager.getURL() + "scverify.aspx?&consno=" + selectedCardNo
						+ "&DelBoy=" + sessionManager.getDeliveryBoyCode() + "&imei=" + Devid + "&merchant=" + sessionManager.getDistributorCode());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data Intent changes nothing.
		if (data != null) {
			// card readers report the card number through these result / request codes
			if (resultCode == Constants.SS506RESULTCODE) {
				displayMagneticCardNo(data.getStringExtra("NUMBER"));
			} else if (resultCode == Constants.GK15RESULTCODE) {
				displayMagneticCardNo(data.getStringExtra("NUMBER"));
			} else if (resultCode == Constants.POGORESULTCODE) {
				displayMagneticCardNo(data.getStringExtra("NUMBER"));
			}else if (resultCode == Constants.MPSERESULTCODE) {
				displayMagneticCardNo(data.getStringExtra("NUMBER"));
			}else if (requestCode == Constants.RENNETIX_INTENT_CODE) {
				displayMagneticCardNo(data.getStringExtra("NUMBER"));
			}else if (requestCode == 2006) {
				String title = getResources().getString(R.string.GetCardInfo);
				if (resultCode == 2001) {
					String message = getResources().getString(R.string.GetCardInfoissuccessful);
					if (data != null) {
						if (data.hasExtra("responseData") == true) {
							try {
								// On success the card PAN goes into the swipe field; a JSON error
								// is caught and leaves the field unchanged.
								JSONObject obronexResponseJSON = new JSONObject(data.getStringExtra("responseData"));
								String cardPan = obronexResponseJSON.getString("cardPan");
								String cardType = null;
								if (obronexResponseJSON.has("nameOnCard")) {
									cardType = obronexResponseJSON.getString("nameOnCard");
								}
								String cardType1 = null;
								if (obronexResponseJSON.has("expiryDate")) {
									cardType1 = obronexResponseJSON.getString("expiryDate");
								}
								message += "\nCard Number: " + cardPan + "\nName: " + cardType;
								displayMagneticCardNo(cardPan);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					String message = getResources().getString(R.string.GetCardInfoisunsuccessful);
					if (data != null) {
						if (data.hasExtra("responseData") == true) {
							try {
								// The failure text adds the SDK's error code and message when
								// responseData is present; the dialog is shown either way.
								ObronexResponse obronexResponse = new ObronexResponse(data.getStringExtra("responseData"));
								message += "\nReason :" + obronexResponse.getErrorCode() + ":\n" + obronexResponse.getErrorMessage();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					showCustomAlertDialog(title, message, getResources().getString(R.string.Ok));
				}
			}else if (resultCode == Constants.QR_INTENT_CODE) {
				displayQRCodeCardNo(data.getStringExtra("NUMBER"));
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super.onBackPressed has finished this screen.
		Constants.SETTINGSPAGE_BACKPRESSED = true;
	}

	/**
	 * Creates the location and session helpers and binds the views; statusView is static, so it
	 * holds the view of the last created instance.
	 */
	public void initWidgets() {
		locationService = new AppLocationService(this);
		sessionManager = new SessionManager(this);

		submitTitle = findViewById(R.id.psmartCardSubmitTitle);
		manualCardNoField = findViewById(R.id.psmartcardnoManual_et);
		magneticCardNoField = findViewById(R.id.psmartcardnoMagnetic_et);
		qrCodeCardNoField = findViewById(R.id.psmartQrcode_et);
		submitButton = findViewById(R.id.psubmit);
		cardModeGroup = findViewById(R.id.pcardModeRadioGroup);
        container = findViewById(R.id.frameContainer);


		statusView = findViewById(R.id.textView1);

	}

    /**
     * Dialog with no follow-up action on OK.
     */
    public void ShowMessage(Context context, String strTitle, String strMsg)
    {
        ShowMessage(context, strTitle, strMsg, null);
    }

    /**
     * OK dismisses the dialog and then calls clickListener with a null view, which onDlgClick does
     * not read. Any exception while building or styling the dialog is caught and dropped.
     */
    public void ShowMessage(Context context, String strTitle, String strMsg, final View.OnClickListener clickListener) {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(strTitle);
            builder.setMessage(strMsg);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    if (clickListener != null)
                    {
                        clickListener.onClick(null);
                    }
                }
            });
            final Dialog dialog = builder.show();
            // getIdentifier returns 0 when the platform has no such title view, and then the
            // recolour is skipped.
            int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (textViewId != 0)
            {
                TextView tv = dialog.findViewById(textViewId);
                tv.setTextColor(getResources().getColor(R.color.smart_redcolor));  //Change the color
            }
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            // The divider lookup is guarded by the null check below instead.
            View divider = dialog.findViewById(dividerId);
            if (divider != null)
            {
                divider.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));
            }
        }
        catch (Exception e) {
            String errMsg = e.toString();
        }
    }

    /**
     * Does nothing if a card number is already shown. Request codes per reader: GK15 201, ObroNex
     * 2006, POGO 101, MP506SE 401 and Rennetix 601. The "506" reader instead uses the audio-jack
     * flow and needs the headset connected. An unknown setting shows a toast.
     */
    private void startSelectedSmartCardReaderActivity() {
	if (magneticCardNoField.getText().toString().trim().equals("")) {
			if (sessionManager.getCardReader().equals("506")) {
				
				// The 506 reader must already be opened by the plug broadcast; otherwise the
				// dialog's OK retries through onDlgClick.
				if (!headsetConnected)
                {
               	 ShowMessage(psComboActivity, getResources().getString(R.string.EZYGASCardNo), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader),onDlgClick);
                }
                else
                {
               	 StartInit();
                }
			} else if (sessionManager.getCardReader().equals("GK15")) {
				startActivityForResult(new Intent(Pdc_SmartCardActivity.this, CardReaderGK15SquareActivity.class),Constants.GK15REQUESTCODE);
			} else if (sessionManager.getCardReader().equals("ObroNex")) {
				ObronexPayApis.create(CardReaderSmartCardActivity.API_CONFIG).getCardInfo(Pdc_SmartCardActivity.this, 2006, CardReaderSmartCardActivity.userName);
			}  else if (sessionManager.getCardReader().equals("POGO Device")) {
				// POGO needs a network connection; without one, only an alert is shown.
				if (ConnectionDetector.isConnected(Pdc_SmartCardActivity.this)) {
					Intent intent = new Intent(Pdc_SmartCardActivity.this, CardReaderPogoAppStartActivity.class);
					intent.putExtra("TYPE_OF_POGO", "READ_CARD");
					intent.putExtra("totalAmt", "0");
					startActivityForResult(intent, Constants.POGOREQUESTCODE);
				} else {
					showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
				}
			} else if(sessionManager.getCardReader().equals("MP506SE")){
				startActivityForResult(new Intent(Pdc_SmartCardActivity.this,MainActivity.class), Constants.MPSEREQUESTCODE);
			}else if (sessionManager.getCardReader().equals(getResources().getString(R.string.Rennetix))) {
				Intent rennetix_intent=new Intent(Pdc_SmartCardActivity.this, Rennetix_card_Reader.class);
				startActivityForResult(rennetix_intent,Constants.RENNETIX_INTENT_CODE);
			}else {
				showToastMsg(getResources().getString(R.string.SelectSmartCardReaderinSmartCardReaderSettings));
			}
		}
	}
}
