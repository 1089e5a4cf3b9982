/*
 * Submits a customer's smart card number, with a mobile number, an optional email, the device id,
 * session codes and a location fix, to a server page, and sends a welcome SMS when the server
 * reports success. The card number comes from one of three inputs picked by a radio group: typed
 * by hand, scanned through a QR activity, or read by whichever card reader the session settings
 * name, with readers returning the number through onActivityResult. For the audio-jack reader, a
 * headset-plug receiver creates the reader, StartInit runs initialization on a worker thread, and
 * the outcome comes back as messages to myHandler, which opens the swipe activity or retries. When
 * online, the request goes to PostTask with this activity as its WebserviceCallback, and
 * postResult parses the reply; when offline, the URL is queued in a local database. postResult
 * keeps the split reply in responseParts, which the SMS callback reads later.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lorrerex.audio.app.SComboReader_DUKPT;
import com.lorrerex.audio.sdk.AudioSeries;
import com.lorrerex.audio.sdk.FileService;
import com.obronex.sdk.ObronexApiConfig;
import com.obronex.sdk.ObronexPayApis;
import com.obronex.sdk.ObronexResponse;
import com.norbelor.ezygas.data.IssueSmartcardData;
import com.norbelor.ezygas.data.IssueSmartcardDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmartCardSubmit extends SmartLPG implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, WebserviceCallback {
    String consumerNo,mobileNo,consumerName;
    EditText manualCardNoInput,magneticCardNoInput,mobileInput,emailInput,qrCardNoInput;
    String cardMode,requestUrl;
    public String Devid;
    Button submitButton;
    TextView titleView;
    RadioGroup cardModeGroup;
    AlertDialog loadingDialog;
    AppLocationService locationService;
    /**
     * Default coordinates of 0.0 are sent unless a network fix is found; because these are fields,
     * a later submit without a fix reuses the last fix found.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    ProgressDialog progressDialog;
    private RequestQueue smsQueue;
    /**
     * Reply from the last postResult split on "#", kept as a field so the asynchronous SMS success
     * callback can show element 2 as the success message.
     */
    String[] responseParts;
    SessionManager sessionManager;
    //magnetic read
    String moduleInfo = "\nModule : Smart card submit";
    private SComboReader_DUKPT sComboReader = null;
    public static final int MSG_STARTINIT = 1;
    public static final int MSG_INITDONE = 2;
    public static final int MSG_INITFALT = 3;
    public static final int MSG_REINIT = 4;
    /**
     * True only while a headset-plug broadcast reported both a plug and a microphone, and every
     * path into StartInit checks this first.
     */
    private boolean headsetConnected = false;
    /**
     * Set to this activity in onCreate and used as the dialog context for reader prompts raised
     * from handlers and listeners.
     */
    private SmartCardSubmit sComboActivity = null;
    public String Url1;

    //EZYTAP
    public static ObronexApiConfig API_CONFIG;
    /**
     * Delivery person's mobile number from the session, passed as the user name to getCardInfo;
     * static like API_CONFIG, so the last created screen sets it.
     */
    public static String userName;

    /**
     * Creates the audio reader once, on the first qualifying headset plug, and registers
     * myMessageHandler for its command messages; a non-zero result from SComboReaderOpen shows an
     * error dialog and closes the activity.
     */
    private void CreateAudio() {
        if (sComboReader == null) {
            AudioSeries.AudioSeriesPort port = new AudioSeries.AudioSeriesPort();
            sComboReader = new SComboReader_DUKPT();
            sComboReader.RegisterMessage(myMessageHandler);
            if (sComboReader.SComboReaderOpen(port) != 0) {
                this.ShowMessage(this, "System Error", "Can't open audio device.");
                finish();
            }
        }
    }

    /**
     * Formats the reader's status word for the given length and passes it to PutMessage.
     */
    private void DispState(int len) {
        this.PutMessage(String.format("State: %s.", sComboReader.GetCSW(len)));
    }

    private void PutMessage(String msg) {
        // Status messages are not shown on this screen.
    }

    /**
     * OK handler for the "insert reader" prompt: it checks the headset again, so the prompt keeps
     * reappearing until a reader is plugged in, and it then starts initialization.
     */
    private View.OnClickListener onDlgClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!headsetConnected)
                ShowMessage(sComboActivity, getResources().getString(R.string.Message), getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader), onDlgClick);
            else
                StartInit();
        }
    };

    /**
     * Fallback after a failed first initialization: shows a fresh loading dialog, which
     * MSG_INITDONE or MSG_INITFALT later dismisses, and runs the re-init on a worker thread.
     */
    private void ReInit() {
        loadingDialog=showCustomProgressDialog(getResources().getString(R.string.Message),getResources().getString(R.string.SystemInitialization));
        (new ReInitThread()).start();
    }

    /**
     * Posts the result to myHandler rather than touching views directly, because the init threads
     * run off the main thread while myHandler was created with the activity.
     */
    private void SendMessage(int what, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        myHandler.sendMessage(msg);
    }

    private void SendMessage(int what, int arg1, int arg2, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        myHandler.sendMessage(msg);
    }

    /**
     * Second initialization attempt. Success reports MSG_INITDONE and then saves through
     * FileService; failure sends MSG_INITFALT with the failure text as msg.obj, which myHandler
     * shows as the dialog title.
     */
    private class ReInitThread extends Thread {
        @Override
        public void run() {
            // A return of 0 means success here, matching the convention used for SComboReaderInit
            // and SComboReaderStart.
            if (sComboReader.SComboReaderReInit() == 0) {
                SendMessage(MSG_INITDONE, 0, 0);
                FileService fileService = new FileService(sComboActivity);
                try {
                    fileService.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                SendMessage(MSG_INITFALT, 0, 0,getResources().getString(R.string.InitialFail));
        }
    }

    /**
     * First initialization attempt; a non-zero result does not fail right away but sends
     * MSG_REINIT, so one failure leads to exactly one ReInitThread attempt.
     */
    private class InitThread extends Thread {
        @Override
        public void run() {
            if (sComboReader.SComboReaderInit() == 0) {
                SendMessage(MSG_INITDONE, 0, 0);
            }else {
                SendMessage(MSG_REINIT, 0, 0);
            }
        }
    }

    /**
     * Main-thread dispatcher for the init flow. INITDONE dismisses the loading dialog and opens
     * the swipe activity, INITFALT dismisses it and shows the failure text, and REINIT dismisses
     * it and either re-prompts for the reader or calls ReInit, which opens a new dialog.
     */
    public Handler myHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTINIT:
                    if (!headsetConnected)
                        ShowMessage(sComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader), onDlgClick);
                    else
                        StartInit();
                    break;
                case MSG_INITDONE:
                    loadingDialog.dismiss();
                    Send_CardReaderFunction();
                    PutMessage(getResources().getString(R.string.InitialSuccess_));
                    break;
                // Only a message carrying a string in obj shows the failure dialog; ReInitThread
                // always attaches one.
                case MSG_INITFALT:
                    loadingDialog.dismiss();
                    if (msg.obj != null) {
                        String TempStr=(String) msg.obj;
                        ShowMessage(sComboActivity,TempStr,getResources().getString(R.string.PleasecheckiftheEZYGASCardReaderisproperlyconnectedandissufficientlychargedandtryagain_));
                    }
                    break;
                case MSG_REINIT:
                    loadingDialog.dismiss();
                    if (!headsetConnected) {
                        ShowMessage(sComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader), onDlgClick);
                    } else
                        ReInit();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives command messages from the reader; only the three listed commands go on to
     * DispState, and every other code is ignored.
     */
    public Handler myMessageHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            int len = msg.arg1;
            switch (msg.what) {
                case SComboReader_DUKPT.CMD_Reset_Chip:
                case SComboReader_DUKPT.CMD_Set_Time_Into_Power_Down:
                case SComboReader_DUKPT.CMD_Select_Encrypt_Mode:
                    DispState(len);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void Send_CardReaderFunction() {
        // Registers the message handler again before the swipe activity takes over.
        sComboReader.RegisterMessage(myMessageHandler);
        Intent intent=new Intent();
        intent.setClass(this, CardReaderSS506MagneticCardActivity.class);
        startActivityForResult(intent,Constants.SS506REQUESTCODE);
    }

    /**
     * Sets the music stream to its maximum before starting, since this reader is driven through
     * the audio jack; the volume is not restored afterwards.
     */
    private void StartInit() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, audiomanager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            // Only a successful start (0) shows the loading dialog and launches InitThread, so the
            // MSG_INITDONE, MSG_INITFALT and MSG_REINIT cases always have a dialog to dismiss.
            if (sComboReader.SComboReaderStart() == 0) {
                loadingDialog=showCustomProgressDialog(getResources().getString(R.string.Message),getResources().getString(R.string.SystemInitialization));
                (new InitThread()).start();
            }else
                ShowMessage(sComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.EZYGASCardReaderOpenFail_));

    }

    /**
     * Headset plug broadcast receiver
     */
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        // Reacts to the platform headset-plug broadcast: "state" 1 means plugged and "microphone"
        // 1 means the plug has a microphone line.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                boolean extconn = intent.getIntExtra("state", 0) == 1;
                boolean microphone = intent.getIntExtra("microphone", 0) == 1;
                // A plug without a microphone, such as ordinary headphones, counts as
                // disconnected, and CreateAudio only builds the reader the first time.
                if (extconn && microphone) {
                    headsetConnected = true;
                    CreateAudio();
                }else
                    headsetConnected = false;
            }
        }
    };

    /**
     * Shows an OK dialog whose button first dismisses the dialog and then calls mOnClick with a
     * null view, which lets onDlgClick chain a retry. Any exception while building or styling the
     * dialog is caught here and goes no further.
     */
    public void ShowMessage(final Context context,String Title, String msg,final View.OnClickListener mOnClick) {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle(Title);
            dlg.setMessage(msg);
            dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (mOnClick != null) {
                        mOnClick.onClick(null);
                    }
                }
            });
            AlertDialog dialog=dlg.show();
            // Looks up the platform's internal title and divider ids by name at run time; an id of
            // 0 means the name was not found, and the title colour is then skipped.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            if (dividerId != 0) {
                TextView dividerView = dialog.findViewById(dividerId);
                dividerView.setTextColor (getResources().getColor(R.color.smart_redcolor));
            }
            int titlediv = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(titlediv);
            divider.setBackgroundColor(getResources().getColor(R.color.smart_redcolor));

        } catch (Exception e) {
            String msg1=e.toString();
        }
    }

    public void ShowMessage(Context context,String Title, String msg) {
        ShowMessage(context,Title,msg,null);
    }

    // end of magnetic read

    public void callSmartCardSubmitUrl(String smartCardNo){
        // The fix is read before the provider checks, but it is used only when at least one
        // provider is enabled; with both disabled, the user is sent to location settings and
        // nothing is submitted.
        Location networkLocation = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!isGPSEnabled && !isNetworkEnabled)
            startLocationSettings();
        else {
            if (networkLocation != null) {
                latitude = networkLocation.getLatitude();
                longitude = networkLocation.getLongitude();
            }
            // Builds a GET URL on the session's base URL. Only the card number, mobile and email
            // are URL-encoded; spaces are stripped from the card number first, so "1234 5678" is
            // sent as "12345678".
            StringBuilder sb = new StringBuilder();
            sb.append(sessionManager.getURL());
            sb.append("scsubmit.aspx?");
            sb.append("&consno="+sessionManager.getConsumerNumber());
            sb.append("&DelBoy="+sessionManager.getDeliveryBoyCode());
            sb.append("&imei="+Devid);
            sb.append("&merchant="+sessionManager.getDistributorCode());
            sb.append("&scno="+encodeQueryValue(smartCardNo.replace(" ", "")));
            sb.append("&lat="+latitude);
            sb.append("&lon="+longitude);
            sb.append("&mobile="+encodeQueryValue(mobileInput.getText().toString()));
            sb.append("&email="+encodeQueryValue(emailInput.getText().toString()));
            requestUrl=sb.toString();
            callWebservice(sb.toString());
        }
    }

    /**
     * UTF-8 is always supported by Java, so the checked exception cannot occur in practice and is
     * rethrown unchecked to keep callers simple.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When there is no connection, the full request URL is stored with the consumer number in a
     * local table, so it can be sent later instead of being lost.
     */
    private void callWebservice(String URL) {
        if (ConnectionDetector.isConnected(SmartCardSubmit.this)) {
            new PostTask(SmartCardSubmit.this, getResources().getString(R.string.PleaseWait),this).execute(URL);
        } else {
            IssueSmartcardData item = new IssueSmartcardData();
            item.setIssue_consumernum(sessionManager.getConsumerNumber());
            item.setIssue_url(URL);
            new IssueSmartcardDatabaseHelper(this).addSmartcardItem(item);
            showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase), getResources().getString(R.string.Ok));
        }
    }

    public void initWidgets() {
        locationService=new AppLocationService(SmartCardSubmit.this);
        sessionManager = new SessionManager(SmartCardSubmit.this);
        titleView=findViewById(R.id.smartCardSubmitTitle);
        manualCardNoInput=findViewById(R.id.smartcardnoManual_et);
        magneticCardNoInput=findViewById(R.id.smartcardnoMagnetic_et);
        mobileInput=findViewById(R.id.mno_et);
        emailInput=findViewById(R.id.email_et);
        qrCardNoInput=findViewById(R.id.smartcardno_QR_et);
        submitButton=findViewById(R.id.submit);
        cardModeGroup=findViewById(R.id.cardModeRadioGroup_new);
    }

    /**
     * Accepts a 10-digit number starting with 6 to 9, with an optional leading 0 or 91.
     * "919876543210" passes, while "5876543210" fails. Comparing the found group with the whole
     * input makes this a full match, so "x9876543210" also fails.
     */
    public boolean isValid(String phoneno) {
        Pattern pattern = Pattern.compile("(0|91)?[6-9][0-9]{9}");
        Matcher matcher = pattern.matcher(phoneno);
        return (matcher.find() && matcher.group().equals(phoneno))?true:false;
    }

    private boolean checkEmail(String email) {
        Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored, including a cancelled reader or scanner.
        if(data!=null){
            // The QR check is a separate if, not part of the chain below, so a QR result still
            // falls through to the remaining checks on the same data.
            if(resultCode==Constants.QR_INTENT_CODE){
                String result=data.getStringExtra("NUMBER");
                displayQRCodeCardNo(result);
            }
            // Most reader branches are chosen by the result code their activity returns, but the
            // Rennetix and getCardInfo branches are chosen by request code. Every reader's number
            // ends up in the magnetic-card field.
            if(resultCode==Constants.SS506RESULTCODE){
                String result=data.getStringExtra("NUMBER");
                displayMagneticCardNo(result);
            } else if (resultCode==Constants.GK15RESULTCODE){
                String  result=data.getStringExtra("NUMBER");
                displayMagneticCardNo(result);
            } else if (resultCode==Constants.POGORESULTCODE){
                String  result=data.getStringExtra("NUMBER");
                displayMagneticCardNo(result);
            } else if (resultCode==Constants.MPSERESULTCODE){
                String  result=data.getStringExtra("NUMBER");
                displayMagneticCardNo(result);
            }else if (requestCode==Constants.RENNETIX_INTENT_CODE){
                String  result=data.getStringExtra("NUMBER");
                displayMagneticCardNo(result);
            } else if(requestCode == 2006){
                String title = getResources().getString(R.string.GetCardInfo);
                String databody = "";
                if (resultCode == 2001) {
                    databody = getResources().getString(R.string.GetCardInfoissuccessful);
                    if (data != null) {
                        if (data.hasExtra("responseData")) {
                            try {
                                JSONObject response = new JSONObject(data.getStringExtra("responseData"));
                                String cardPan = response.getString("cardPan");
                                String nameOnCard = null;
                                if(response.has("nameOnCard"))
                                    nameOnCard = response.getString("nameOnCard");
                                if(response.has("expiryDate"))
                                    response.getString("expiryDate");
                                databody += "\nCard Number: "+cardPan+"\nName: "+nameOnCard;
                                displayMagneticCardNo(cardPan);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                } else {//failure body
                    // Only the failure path shows a dialog, with the SDK's error code and message
                    // appended when responseData parses.
                    databody = getResources().getString(R.string.GetCardInfoisunsuccessful);
                    if(data != null){
                        if(data.hasExtra("responseData")){
                            try{
                                ObronexResponse response = new ObronexResponse(data.getStringExtra("responseData"));
                                databody += "\nReason :"+response.getErrorCode()+":\n"+response.getErrorMessage();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    showCustomAlertDialog(title, databody, "OK");
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // find which radio button is selected
        RadioButton radioButton = group.findViewById(checkedId);
        // Matches the English or Hindi label of the selected button but always stores cardMode in
        // English, and switches which of the three card inputs is visible.
        if(radioButton.getText().toString().equals("Manually") || radioButton.getText().toString().equals("मैन्युअल")){
            manualCardNoInput.setVisibility(View.VISIBLE);
            magneticCardNoInput.setVisibility(View.GONE);
            cardMode="Manually";
            qrCardNoInput.setVisibility(View.GONE);
        } else if(radioButton.getText().toString().equals("QR Code") || radioButton.getText().toString().equals("क्यूआर कोड")){
            // A single space is written rather than an empty string; isValidateQRCode trims it, so
            // it still counts as empty and reopens the scanner if submit is pressed before a scan
            // returns.
            qrCardNoInput.setText(" ");
            cardMode="QR Code";
            qrCardNoInput.setVisibility(View.VISIBLE);
            manualCardNoInput.setVisibility(View.GONE);
            magneticCardNoInput.setVisibility(View.GONE);
            startActivityForResult(new Intent(SmartCardSubmit.this, CardReaderThroughQRCode.class),Constants.QR_INTENT_CODE);
        }else {
            // Any button that is neither manual nor QR is treated as card swipe, and the reader
            // starts only when the magnetic field is empty.
            cardMode="Card Swipe";
            manualCardNoInput.setVisibility(View.GONE);
            magneticCardNoInput.setVisibility(View.VISIBLE);
            qrCardNoInput.setVisibility(View.GONE);
            startSelectedSmartCardReaderActivity();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                mobileNo=mobileInput.getText().toString();
                // Each mode validates its own input before submitting. The QR path checks the
                // mobile number here but does not check email.
                if(cardMode.equals("Manually") || cardMode.equals("मैन्युअल")){
                    if(isValidateManual()){
                        callSmartCardSubmitUrl(manualCardNoInput.getText().toString());
                    }
                }else if(cardMode.equals("QR Code") || cardMode.equals("क्यूआर कोड")){
                    // An empty QR field starts the scanner instead of showing an error, and the
                    // submit waits for the user to press again.
                    if(isValidateQRCode()){
                        if(!isValid(mobileNo)){
                            showToastMsg(getResources().getString(R.string.PleaseentervalidMobileNo));
                        }else{
                            consumerNo=qrCardNoInput.getText().toString();
                            Logger.log("post result:::url::"+consumerNo);
                            callSmartCardSubmitUrl(consumerNo);
                        }
                    }
                }else{
                    if(isValidateMagneticCard()){
                        callSmartCardSubmitUrl(magneticCardNoInput.getText().toString());
                    }
                }
            default:
                break;

        }
    }

    private boolean isValidateQRCode() {
        boolean isValid=true;
        if(qrCardNoInput.getText().toString().trim().equals("")){
            startActivityForResult(new Intent(SmartCardSubmit.this, CardReaderThroughQRCode.class),Constants.QR_INTENT_CODE);
            isValid=false;
        }
        return isValid;
    }
    /**
     * Checks run in order: card number present, then mobile number, then email only if non-blank.
     * Only the first failure is shown as a toast, and a blank email is accepted.
     */
    private boolean isValidateManual() {
        boolean isValid=false;
        if(manualCardNoInput.getText().toString().trim().equals("")){
            showToastMsg(getResources().getString(R.string.PleaseEnterEZYGASCardNumber));
        }else if(!isValid(mobileNo)){
            showToastMsg(getResources().getString(R.string.PleaseentervalidMobileNo));
        }else if(!emailInput.getText().toString().trim().equals("")){
            // The trimmed email decides whether it is checked, but the untrimmed text is matched,
            // so surrounding spaces make it fail.
            if(!checkEmail(emailInput.getText().toString())){
                showToastMsg(getResources().getString(R.string.Pleaseentervalidemail));
            }else{
                isValid=true;
            }
        }else{
            isValid=true;
        }
        return isValid;
    }

    /**
     * Same order as the manual check, except that an empty card field starts the configured reader
     * instead of showing a toast.
     */
    private boolean isValidateMagneticCard() {
        boolean isValid=false;
        if(magneticCardNoInput.getText().toString().trim().equals("")){
            startSelectedSmartCardReaderActivity();
        }else if(!isValid(mobileNo)){
            showToastMsg(getResources().getString(R.string.PleaseentervalidMobileNo));
        }else if(!emailInput.getText().toString().trim().equals("")){
            if(!checkEmail(emailInput.getText().toString())){
                showToastMsg(getResources().getString(R.string.Pleaseentervalidemail));
            }else{
                isValid=true;
            }
        }else{
            isValid=true;
        }
        return isValid;
    }

    private void startSelectedSmartCardReaderActivity() {
        if(magneticCardNoInput.getText().toString().trim().equals("")){
            // The reader is picked by the exact setting string. An unknown or unset value leads to
            // the final toast asking the user to choose a reader in settings.
            if(sessionManager.getCardReader().equals("506")){
                if (!headsetConnected) {
                    ShowMessage(sComboActivity,getResources().getString(R.string.Message),getResources().getString(R.string.PleaseinsertEZYGASCardSSP16Reader), onDlgClick);
                } else
                    StartInit();

            } else if (sessionManager.getCardReader().equals("GK15")) {
                startActivityForResult(new Intent(SmartCardSubmit.this, CardReaderGK15SquareActivity.class),Constants.GK15REQUESTCODE);
            } else if(sessionManager.getCardReader().equals("ObroNex")) { //Obronex Pay API
                // Builds the pay SDK client from the static API_CONFIG created in onCreate; its
                // card read comes back to onActivityResult under request code 2006.
                ObronexPayApis apis = ObronexPayApis.create(API_CONFIG);
                apis.getCardInfo(this, 2006, userName);
            } else if (sessionManager.getCardReader().equals("POGO Device")){

                if(ConnectionDetector.isConnected(this)){
                    Intent intent = new Intent(this,CardReaderPogoAppStartActivity.class);
                    intent.putExtra("TYPE_OF_POGO", "READ_CARD");
                    // Amount "0" together with type READ_CARD asks the POGO activity only to read
                    // the card, and the activity is launched only when a connection is available.
                    intent.putExtra("totalAmt", "0");
                    startActivityForResult(intent,Constants.POGOREQUESTCODE);
                } else {
                    showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
                }

            } else if (sessionManager.getCardReader().equals("MP506SE")){
                // The MP506SE path also needs a connection and shows a fixed no-internet message
                // otherwise.
                if(ConnectionDetector.isConnected(SmartCardSubmit.this)){
                    startActivityForResult(new Intent(SmartCardSubmit.this, MainActivity.class),Constants.MPSEREQUESTCODE);
                }else{
                    showCustomAlertDialog("NETWORK", Constants.NO_INTERNET, getResources().getString(R.string.Ok));
                }
            }else if (sessionManager.getCardReader().equals(getResources().getString(R.string.Rennetix))){
                startActivityForResult(new Intent(SmartCardSubmit.this, Rennetix_card_Reader.class),Constants.RENNETIX_INTENT_CODE);
            } else {
                showToastMsg(getResources().getString(R.string.SelectSmartCardReaderinSmartCardReaderSettings));
            }
        }
    }

    private void displayMagneticCardNo(String result){
        magneticCardNoInput.setText(result);
    }

    private void displayQRCodeCardNo(String result){
        qrCardNoInput.setText(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartcard_submit);
        // Manual mode is the starting mode until the radio group reports a change.
        cardMode="Manually";
        consumerNo=(String) getIntent().getStringExtra("consumer_no");
        consumerName=(String) getIntent().getStringExtra("consumer_name");
        initWidgets();
        titleView.setText("Consumer Name : " + consumerName);

        // The imei query value comes from the session in both the normal and the exception path.
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Devid = telephonyManager.getDeviceId();
            Devid = sessionManager.getImei();
        } catch (Exception e) {
            Devid = sessionManager.getImei();
            e.printStackTrace();
        }
        //EZYTAP
        API_CONFIG = new ObronexApiConfig(ConstantsObroNexApiConfig.authMode, sessionManager.getApiKey(), "EZY GAS" , "INR", ConstantsObroNexApiConfig.appMode, true, ConstantsObroNexApiConfig.preferredChannel);
        // The API config above uses the session's API key and INR as the currency; it and userName
        // are static, so every instance shares the last values set.
        userName = sessionManager.getDeliveryBoyMNo();

        sComboActivity = this;
        // Registered here and unregistered in onDestroy, so headset events reach this screen only
        // while it exists.
        registerReceiver(mHeadsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        submitButton.setOnClickListener(this);
        cardModeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy() {

            unregisterReceiver(mHeadsetReceiver);
        // The SMS queue is created lazily in sendSms, so it is null unless a successful submit
        // happened.
        if (smsQueue != null) {
            smsQueue.stop();
        }

        super.onDestroy();
    }

    /**
     * Expects a reply such as "SUC#1#Card issued" to show a progress dialog and send the SMS, or
     * "SUC#0#Invalid card" to show "Invalid card" as an error. Any other status, or a second field
     * other than 0 or 1, shows the whole raw reply.
     */
    @Override
    public void postResult(String response) {
        int resultCase = 0;
        responseParts=response.split("#");
        String status=responseParts[0];
        System.out.println("Output" + response);
        if(status.equalsIgnoreCase("SUC")){
            String serviceStatus=responseParts[1].trim();
            switch (serviceStatus) {
                case "1":
                    resultCase = 1;
                    break;
                case "0":
                    resultCase = 0;
                    break;
                default:
                    resultCase = -1;
                    break;
            }
            switch (resultCase) {
                case 0:
                    showCustomResponseAlertDialog(getResources().getString(R.string.Errort), responseParts[2]+moduleInfo,getResources().getString(R.string.Ok));
                    break;
                case 1: //Success
                    // This progress dialog must exist before sendSms, because both of its Volley
                    // callbacks dismiss it.
                    progressDialog = new ProgressDialog(SmartCardSubmit.this);
                    progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
                    progressDialog.show();
                    this.sendSms();
                    break;
                default:
                    showCustomResponseAlertDialog(getResources().getString(R.string.Errort), response+moduleInfo,getResources().getString(R.string.Ok));
                    break;
            }
        }else{
            showCustomResponseAlertDialog(getResources().getString(R.string.Errort), response+moduleInfo,getResources().getString(R.string.Ok));
        }

    }

    /**
     * Sends the welcome text to the entered mobile number through an HTTP GET. The message and the
     * number are URL-encoded into the query, so getParams returns an empty map.
     */
    void sendSms(){
        String msg = null;
        try {
            msg = URLEncoder.encode("Welcome to Acme EZYGAS.For all Acme GAS service like Booking, Delivery Code,Today's Price, download EZYSUVIDHA APP https://app.example/download and get lots of cashback.", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String URL="http://sms.example/api/sms.php?uid=YOUR_SMS_UID&pin=YOUR_SMS_PIN&sender=SENDER_ID&route=5&tempid=1&mobile="+encodeQueryValue(mobileInput.getText().toString())+"&message="+msg+"&pushid=1";
        StringRequest request=new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.i("activationresponse",""+response);
                showCustomResponseAlertDialognew(SmartCardSubmit.this, getResources().getString(R.string.Success), responseParts[2]+moduleInfo,getResources().getString(R.string.Ok));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),Toast.LENGTH_SHORT).show();
                Log.i("error",""+error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                return params;
            }
        };
        if (smsQueue == null) {
            smsQueue = Volley.newRequestQueue(SmartCardSubmit.this);
        }
        request.setShouldCache(false);
        // A 20-second timeout with 0 retries means exactly one attempt; caching is off, so each
        // submit sends a fresh request.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        smsQueue.add(request);
    }
    /**
     * Only opens the system location settings; nothing resubmits afterwards, so the user has to
     * press submit again once location is enabled.
     */
    public void startLocationSettings(){
        showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),getResources().getString(R.string.Pleaseenablelocationservices),getResources().getString(R.string.Enable),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
    }
}
