/*
 * Lets a delivery user enter a gas card number by typing it, by reading it with whichever card
 * reader the session names, or by scanning a QR code, then verifies it with the server and opens
 * the matching payment screen. The radio group sets cardMode, and onClick validates the field for
 * that mode. An empty swipe or QR field launches the reader or the scanner instead, and the number
 * comes back through onActivityResult. callSmartCardSubmitUrl adds location and device id, and
 * callWebservice either posts to verify.aspx or, offline, reads the local sync database.
 * postResult parses the '#'-separated reply, and startPaymentActivity picks the PDC, weight,
 * display or payment screen. For the audio-jack reader, a headset broadcast creates sComboReader,
 * and InitThread and ReInitThread report back through myHandler.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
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
import com.norbelor.ezygas.PDC.Pdc_Questions;
import com.norbelor.ezygas.PDC.WeightLPG;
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

import org.json.JSONObject;

/**
 * Implements WebserviceCallback so that the PostTask started in callWebservice can deliver the
 * server reply to postResult on this instance.
 */
public class CardReaderSmartCardActivity extends SmartLPG implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, WebserviceCallback {
    /**
     * Built in onCreate from the session API key. It must be set before the ObroNex branch of
     * startSelectedSmartCardReaderActivity calls ObronexPayApis.create with it.
     */
    public static ObronexApiConfig API_CONFIG;
    /**
     * Set in onCreate to the delivery boy's mobile number and passed as the user to getCardInfo.
     */
    public static String userName;
    /**
     * The what codes myHandler switches on. The init threads post them through SendMessage.
     */
    public static final int MSG_STARTINIT = 0x0001;
    public static final int MSG_INITDONE = 0x0002;
    public static final int MSG_INITFALT = 0x0003;
    public static final int MSG_REINIT = 0x0004;
    /**
     * Sent as the imei query parameter. onCreate fills it from TelephonyManager, or from the
     * session IMEI when that call throws.
     */
    public String Devid;
    static TextView headerText;
    /**
     * Created by StartInit or ReInit before an init thread starts. myHandler dismisses it on
     * MSG_INITDONE, MSG_INITFALT and MSG_REINIT, so those messages must only follow a call that
     * showed it.
     */
    AlertDialog progressDialog;
    AppLocationService locationService;
    SessionManager sessionManager;
    TextView submitTitle;
    EditText manualCardNoInput, magneticCardNoInput, qrCodeCardNoInput;
    RadioGroup cardModeRadioGroup;
    Button submitButton;
    Location location;
    /**
     * Filled in onClick from the field of the current mode. The URL strips its spaces, the offline
     * database lookup trims it, and the next screens receive it either raw or with spaces removed,
     * depending on the path.
     */
    String smartCardNo;
    /**
     * Field 12 of a successful verify reply, or empty when the reply has fewer than 13 fields.
     * Only the weight-prompt paths send it as "smartcardno".
     */
    String responseCardNo;
    /**
     * pdcEnabled and weightEnabled hold the "pdcweight" preferences and default to a single space
     * when unset. pdcEligible keeps its last non-empty value across calls, because
     * startPaymentActivity only overwrites it with a non-empty argument.
     */
    String cardMode, pdcEnabled, weightEnabled, pdcEligible;
    /**
     * Sent as consflag in the verify URL and by the PDC and direct payment paths. The
     * weight-prompt paths send "M" instead.
     */
    String consFlag = "A";
    Context context = this;
    /**
     * Overwritten from reply field 4 when the reply has more than five fields, otherwise reset to
     * "0". It is forwarded as available_balance.
     */
    String availableBalance = "0";
    /**
     * Overwritten from reply field 5 only when the reply has more than five fields, so a shorter
     * reply leaves the previous value. A value of "A", in any case, routes to DisplayActivity;
     * anything else routes to Payment.
     */
    String paymentType = "F";
    /**
     * Appended to every alert text that postResult shows.
     */
    String moduleSuffix = "\nModule : verify";
    String transactionType = "sale";
    private FrameLayout container;
    /**
     * Set to this in onCreate. It serves as the dialog context for ShowMessage and as the
     * FileService context in ReInitThread.
     */
    private CardReaderSmartCardActivity sComboActivity = null;
    /**
     * Created lazily by CreateAudio when a headset with a microphone is plugged in. StartInit,
     * ReInit, Send_CardReaderFunction and DispState dereference it, and each is reached only once
     * headsetConnected is true, which is set just before CreateAudio runs.
     */
    private SComboReader_DUKPT sComboReader = null;
    private static Handler handler;
    /**
     * Updated only by mHeadsetReceiver. It gates every path that starts the audio reader.
     */
    private boolean headsetConnected = false;
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Per the platform's ACTION_HEADSET_PLUG extras, state 1 means plugged in and
                // microphone 1 means the plug has a mic. Missing extras default to 0, which counts
                // as unplugged.
                int state = intent.getIntExtra("state", 0);
                int mic = intent.getIntExtra("microphone", 0);
                boolean pluged;
                boolean hasMic;

                pluged = (state == 1);
                hasMic = (mic == 1);
                // Only a plug that is both inserted and has a microphone counts as the reader. A
                // plug without a mic sets headsetConnected to false.
                if (pluged == true && hasMic == true) {
                    headsetConnected = true;
                    // CreateAudio does nothing once sComboReader exists, so repeated plug events
                    // reuse the same reader.
                    CreateAudio();
                } else {
                    headsetConnected = false;
                }
            }
        }
    };
    /**
     * Retry listener for the "insert reader" dialog. ShowMessage's OK button calls it with a null
     * view. While the jack is still empty it shows the same dialog again with itself as listener,
     * so the user loops until the reader is plugged in and StartInit runs.
     */
    private View.OnClickListener onDlgClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!headsetConnected)
                ShowMessage(
                        sComboActivity,
                        getResources().getString(R.string.Message),
                        getResources().getString(
                                R.string.PleaseinsertEZYGASCardSSP16Reader),
                        onDlgClick);
            else {
                StartInit();
            }
        }
    };
    double latitude = 0.0, longitude = 0.0;
    /**
     * Handles init results on the main thread, since InitThread and ReInitThread cannot touch
     * dialogs directly. The no-argument Handler binds to the looper of the thread constructing the
     * activity.
     */
    public Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STARTINIT:
                    if (!headsetConnected) {
                        ShowMessage(
                                sComboActivity,
                                getResources().getString(R.string.Message),
                                getResources()
                                        .getString(
                                                R.string.PleaseinsertEZYGASCardSSP16Reader),
                                onDlgClick);
                    } else {
                        StartInit();
                    }
                    break;
                // On a successful init, the magnetic card screen opens. Its number returns to
                // onActivityResult with SS506RESULTCODE.
                case MSG_INITDONE:
                    progressDialog.dismiss();
                    Send_CardReaderFunction();
                    PutMessage(getResources()
                            .getString(R.string.InitialSuccess_));
                    break;
                case MSG_INITFALT:
                    progressDialog.dismiss();
                    // A failure dialog appears only when obj carries text. ReInitThread always
                    // supplies the InitialFail string.
                    if (msg.obj != null) {
                        String Strmsg = (String) msg.obj;
                        ShowMessage(sComboActivity, Strmsg, getResources()
                                .getString(
                                        R.string.PleasecheckiftheEZYGASCardReaderisproperlyconnectedandissufficientlychargedandtryagain_));
                    }
                    break;
                // Posted by InitThread when the first init fails. ReInit then runs ReInitThread,
                // which ends in MSG_INITDONE or MSG_INITFALT, so the sequence is init, then one
                // re-init, then either success or an error dialog.
                case MSG_REINIT:
                    progressDialog.dismiss();
                    if (!headsetConnected) {
                        ShowMessage(
                                sComboActivity,
                                getResources().getString(R.string.Message),
                                getResources()
                                        .getString(
                                                R.string.PleaseinsertEZYGASCardSSP16Reader),
                                onDlgClick);
                    } else {
                        ReInit();
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Registered with sComboReader in CreateAudio and again in Send_CardReaderFunction. For the
     * three reader commands listed, arg1 carries a state code that DispState turns into text;
     * other message kinds fall through untouched.
     */
    public Handler myMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            int nState;

            nState = msg.arg1;
            switch (msg.what) {
                case SComboReader_DUKPT.CMD_Reset_Chip:
                case SComboReader_DUKPT.CMD_Set_Time_Into_Power_Down:
                case SComboReader_DUKPT.CMD_Select_Encrypt_Mode:
                    DispState(nState);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the reader on an audio-jack port and registers myMessageHandler for its command
     * messages.
     */
    private void CreateAudio() {
        if (sComboReader == null) {
            AudioSeries.AudioSeriesPort port = new AudioSeries.AudioSeriesPort();

            sComboReader = new SComboReader_DUKPT();
            sComboReader.RegisterMessage(myMessageHandler);
            // sComboReader stays assigned whatever SComboReaderOpen returns. StartInit checks
            // SComboReaderStart's own result later.
            if (sComboReader.SComboReaderOpen(port) != 0) {
            }
        }
    }

    private void DispState(int nState) {

        // GetCSW converts the numeric state from myMessageHandler into text for PutMessage.
        PutMessage(String.format("State: %s.", sComboReader.GetCSW(nState)));
    }

    private void PutMessage(String strMsg) {
    }

    /**
     * Shows the initialization progress dialog that myHandler later dismisses, then runs
     * SComboReaderReInit off the main thread.
     */
    private void ReInit() {
        progressDialog = showCustomProgressDialog(
                getResources().getString(R.string.Message),
                getResources().getString(R.string.SystemInitialization));
        new ReInitThread().start();
    }

    /**
     * Wraps the codes in a Message and posts it to myHandler, so results from the background
     * threads are handled on the main thread. The overload below also attaches obj, which
     * MSG_INITFALT uses for its text.
     */
    private void SendMessage(int what, int arg1, int arg2) {
        Message msg;

        msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        myHandler.sendMessage(msg);
    }

    private void SendMessage(int what, int arg1, int arg2, Object obj) {
        Message msg;

        msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        myHandler.sendMessage(msg);
    }

    /**
     * Registers the message handler again before handing over to
     * CardReaderSS506MagneticCardActivity under SS506REQUESTCODE.
     */
    private void Send_CardReaderFunction() {
        sComboReader.RegisterMessage(myMessageHandler);
        Intent cardReaderIntent = new Intent();
        cardReaderIntent.setClass(CardReaderSmartCardActivity.this,
                CardReaderSS506MagneticCardActivity.class);
        startActivityForResult(cardReaderIntent, Constants.SS506REQUESTCODE);

    }

    /**
     * Runs only once a reader is plugged in. The music stream is raised to its maximum before the
     * reader starts, because the reader sits on the headset jack.
     */
    private void StartInit() {
        AudioManager mgrAudio;

        // modify the volume to max
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgrAudio.setStreamVolume(AudioManager.STREAM_MUSIC,
                mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // start the reader
        if (sComboReader.SComboReaderStart() != 0) {
            ShowMessage(sComboActivity, getResources()
                    .getString(R.string.Message), getResources()
                    .getString(R.string.EZYGASCardReaderOpenFail_));
        } else {
            progressDialog = showCustomProgressDialog(
                    getResources().getString(R.string.Message),
                    getResources().getString(R.string.SystemInitialization));
            new InitThread().start();
        }
    }

    /**
     * Online, the preference flags are re-read and the URL goes to PostTask, whose reply arrives
     * in postResult. Offline, no request is made and the decision uses the first sync row stored
     * for the trimmed card number.
     */
    private void callWebservice(String url) {

        if (ConnectionDetector.isConnected(this)) {
            SharedPreferences pdcWeightPrefs = getSharedPreferences("pdcweight", 0);
            pdcEnabled = pdcWeightPrefs.getString("Spdc", " ");
            weightEnabled = pdcWeightPrefs.getString("Sweight", " ");
            new PostTask(this, Constants.LOADER_MESSAGE, this).execute(url);
        } else {
            // "m" never equals "y", so offline payment skips the PDC and weight steps. A later
            // online verify reads the saved flags again.
            pdcEnabled = "m";
            weightEnabled = "m";
            // Only the first matching row is examined. No row at all gives the "enter valid
            // consumer number" toast.
            SyncDatabaseHelper database = new SyncDatabaseHelper(this);
            final ArrayList<SyncData> syncDataItemList = database
                    .getSelectedSmartcardnumSyncDataItemList(smartCardNo.trim());

            if (syncDataItemList.size() > 0) {
                String DlvdFlag = syncDataItemList.get(0).getStatus();
                // Statuses "D" and "U" both stop with the AlreadyDelivered alert. Any other status
                // goes straight to payment.
                if (DlvdFlag.equals("D")) {

                    showCustomResponseSuccessAlertDialog(
                            getResources().getString(R.string.Errort),
                            getResources()
                                    .getString(R.string.AlreadyDelivered),
                            getResources().getString(R.string.Ok));
                } else if (DlvdFlag.equals("U")) {
                    showCustomResponseSuccessAlertDialog(
                            getResources().getString(R.string.Errort),
                            getResources()
                                    .getString(R.string.AlreadyDelivered),
                            getResources().getString(R.string.Ok));
                } else {
                    if (syncDataItemList.size() > 0) {
                        // The offline row supplies the price, cash memo, order, consumer number,
                        // memo date and close type. The last five arguments are empty, so
                        // pdcEligible keeps whatever value an earlier online verify left.
                        startPaymentActivity(syncDataItemList.get(0)
                                        .getRefillprice(), syncDataItemList.get(0)
                                        .getCashmemono(), syncDataItemList.get(0)
                                        .getOrderno(), syncDataItemList.get(0)
                                        .getConsumerno(),
                                syncDataItemList.get(0).getCashmemodate(),
                                syncDataItemList.get(0).getCloseType(), "", "",
                                "", "", "");
                    } else {
                        showToastMsg(getResources().getString(
                                R.string.PleaseenterConsumerNo));
                    }
                }
            } else {
                showToastMsg(getResources().getString(
                        R.string.PleaseEntervalidconsumernumber));
            }
        }
    }

    private void displayMagneticCardNo(String number) {
        magneticCardNoInput.setText(number);

    }

    private void displayQRCodeCardNo(String number) {
        qrCodeCardNoInput.setText(number);

    }

    /**
     * An empty field starts the configured reader and returns false. The first submit therefore
     * only triggers a read, and a second submit sends the number the reader filled in.
     */
    private boolean isValidateMagneticCard() {
        boolean status = true;

        if (magneticCardNoInput.getText().toString().trim().equals("")) {
            status = false;
            startSelectedSmartCardReaderActivity();

        }
        return status;
    }

    /**
     * Only checks that the trimmed text is non-empty; the number's format is not checked.
     */
    private boolean isValidateManual() {
        boolean status = true;

        if (manualCardNoInput.getText().toString().trim().equals("")) {
            status = false;
            showToastMsg(getResources().getString(
                    R.string.PleaseEnterEZYGASCardNumber));
        }
        return status;
    }

    /**
     * An empty field opens the QR scanner and returns false. Selecting QR mode sets the text to a
     * single space, which trims to empty, so submitting before a scan reopens the scanner.
     */
    private boolean isValidateQRCode() {
        boolean status = true;

        if (qrCodeCardNoInput.getText().toString().trim().equals("")) {
            status = false;

            Intent cardReaderIntent = new Intent(
                    CardReaderSmartCardActivity.this,
                    CardReaderThroughQRCode.class);
            startActivityForResult(cardReaderIntent, Constants.QR_INTENT_CODE);
        }
        return status;
    }

    /**
     * Acts only while the swipe field is empty, and picks the reader from the session's reader
     * name. Each branch delivers the number through onActivityResult. An unrecognised name gives a
     * toast pointing to the reader settings.
     */
    private void startSelectedSmartCardReaderActivity() {
        if (magneticCardNoInput.getText().toString().trim().equals("")) {
            if (sessionManager.getCardReader().equals("506")) {

                // The audio-jack reader needs the headset broadcast to have created sComboReader.
                // Until then, the retry dialog is shown.
                if (!headsetConnected) {
                    ShowMessage(sComboActivity, getResources().getString(
                                    R.string.EZYGASCardNo),
                            getResources()
                                    .getString(
                                            R.string.PleaseinsertEZYGASCardSSP16Reader),
                            onDlgClick);
                } else {
                    StartInit();
                }

            } else if (sessionManager.getCardReader().equals("GK15")) {

                Intent cardReaderIntent = new Intent(
                        CardReaderSmartCardActivity.this,
                        CardReaderGK15SquareActivity.class);
                startActivityForResult(cardReaderIntent, Constants.GK15REQUESTCODE);

            } else if (sessionManager.getCardReader().equals("ObroNex")) {

               // The SDK delivers its result to this activity with request code 2006, which
               // onActivityResult handles in its own branch.
               ObronexPayApis.create(API_CONFIG).getCardInfo(this, 2006, userName);

            } else if (sessionManager.getCardReader().equals("POGO Device")) {

                // This reader requires a network connection. It is asked for a card read with
                // totalAmt "0"; offline, a network alert is shown instead.
                if (ConnectionDetector.isConnected(this)) {
                    Intent cardReaderIntent = new Intent(
                            CardReaderSmartCardActivity.this,
                            CardReaderPogoAppStartActivity.class);
                    cardReaderIntent.putExtra("TYPE_OF_POGO", "READ_CARD");
                    cardReaderIntent.putExtra("totalAmt", "0");
                    startActivityForResult(cardReaderIntent, Constants.POGOREQUESTCODE);
                } else {
                    showCustomAlertDialog(
                            getResources().getString(R.string.NETWORK),
                            getResources().getString(
                                    R.string.PleasecheckfortheInternetconnectionandtryagain_),
                            getResources().getString(R.string.Ok));
                }

            } else if (sessionManager.getCardReader().equals("MP506SE")) {
                Intent cardReaderIntent = new Intent(this, MainActivity.class);
                startActivityForResult(cardReaderIntent, Constants.MPSEREQUESTCODE);

            } else if (sessionManager.getCardReader().equals(getResources().getString(R.string.Rennetix))) {

                Intent cardReaderIntent = new Intent(this, Rennetix_card_Reader.class);
                startActivityForResult(cardReaderIntent, Constants.RENNETIX_INTENT_CODE);

            } else {
                showToastMsg(getResources().getString(
                        R.string.SelectSmartCardReaderinSmartCardReaderSettings));
            }
        }
    }

    /**
     * Same dialog as below, but with no retry action on OK.
     */
    public void ShowMessage(Context cont, String title, String msg) {
        ShowMessage(cont, title, msg, null);
    }

    /**
     * OK dismisses the dialog and then calls the retry listener with a null view, so listeners
     * passed here must not use their view argument. After show(), the title and divider are looked
     * up by platform identifiers and tinted red. Any exception from this lookup or tinting is
     * caught, and the dialog stays visible with default colours.
     */
    public void ShowMessage(Context cont, String title, String msg,
                            View.OnClickListener l) {
        try {
            final View.OnClickListener retry = l;
            AlertDialog.Builder builder = new AlertDialog.Builder(cont);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (dialog != null)
                                dialog.dismiss();
                            if (retry != null)
                                retry.onClick(null);
                        }
                    });
            Dialog dlg = builder.show();
            int titleId = dlg.getContext().getResources()
                    .getIdentifier("android:id/alertTitle", null, null);
            int titleDividerId = dlg.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null);

            if (titleId != 0) {
                TextView dialogTitle = dlg.findViewById(titleId);
                dialogTitle.setTextColor(getResources().getColor(
                        R.color.smart_redcolor));
            }
            View titleDivider = dlg.findViewById(titleDividerId);
            titleDivider.setBackgroundColor(getResources().getColor(
                    R.color.smart_redcolor));
        } catch (Exception e) {
            e.toString();
        }

    }

    /**
     * Requires smartCardNo to be set. If both GPS and network location are off, it only prompts
     * for location settings and sends nothing.
     */
    public void callSmartCardSubmitUrl() {
        location = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
        isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled) {
            startLocationSettings();
        } else {

            // When no network fix is available, latitude and longitude keep their previous values,
            // which start at 0.0.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
           StringBuilder cardreaderurl = new StringBuilder();
            {
                // Query values are concatenated as they are. Only spaces are removed from the card
                // number, so "1234 5678" is sent as consno=12345678.
                cardreaderurl.append(sessionManager.getURL()).append("verify.aspx?");
                cardreaderurl.append("&consno="+ smartCardNo.replace(" ", ""));
                cardreaderurl.append("&DelBoy="+ sessionManager.getDeliveryBoyCode());
                cardreaderurl.append("&Service="+ "1");
                cardreaderurl.append("&pc1="+latitude);
                cardreaderurl.append("&pc2="+longitude);
                cardreaderurl.append("&imei="+Devid);
                cardreaderurl.append("&consflag="+consFlag);
                cardreaderurl.append("&pinno=0");
                cardreaderurl.append("&merchant="+sessionManager.getDistributorCode());

            }

            // The coordinates are saved to the session as strings before the request, so they are
            // stored even when the offline path runs.
            sessionManager.setLatitute("" + latitude);
            sessionManager.setLongitude("" + longitude);
            Logger.log("This is Smartcard input ::: " + cardreaderurl.toString());
            callWebservice(cardreaderurl.toString());
        }
    }

    /**
     * Must run after setContentView for the lookups to find views. It also creates sessionManager,
     * which onCreate uses right afterwards.
     */
    public void initWidgets() {
        locationService = new AppLocationService(this);
        sessionManager = new SessionManager(this);
        submitTitle = findViewById(R.id.smartCardSubmitTitle);
        manualCardNoInput = findViewById(R.id.smartcardnoManual_et);
        magneticCardNoInput = findViewById(R.id.smartcardnoMagnetic_et);
        qrCodeCardNoInput = findViewById(R.id.smartQrcode_et);
        submitButton = findViewById(R.id.submit);
        cardModeRadioGroup = findViewById(R.id.cardModeRadioGroup);
        container = findViewById(R.id.frameContainer);
        headerText = findViewById(R.id.textView1);
    }

    /**
     * A null data Intent is ignored, whatever the codes. The checks run in order: result codes for
     * the SS506, GK15, POGO and MP506SE readers first, then request codes for Rennetix and 2006,
     * then the result code for QR. Every reader branch writes into the swipe field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            if (resultCode == Constants.SS506RESULTCODE) {

                displayMagneticCardNo(data.getStringExtra("NUMBER"));
            } else if (resultCode == Constants.GK15RESULTCODE) {
                displayMagneticCardNo(data.getStringExtra("NUMBER"));
            } else if (resultCode == Constants.POGORESULTCODE) {
                displayMagneticCardNo(data.getStringExtra("NUMBER"));
            } else if (resultCode == Constants.MPSERESULTCODE) {
                displayMagneticCardNo(data.getStringExtra("NUMBER"));
            } else if (requestCode == Constants.RENNETIX_INTENT_CODE) {
                displayMagneticCardNo(data.getStringExtra("NUMBER"));
            }else if (requestCode == 2006) {
                String alertTitle = getResources().getString(R.string.GetCardInfo);
                if (resultCode == 2001) {
                    String responseMessage = getResources().getString(R.string.GetCardInfoissuccessful);
                    if (data != null && data.hasExtra("responseData")) {
                        try {
                            JSONObject jsonObject = new JSONObject(data.getStringExtra("responseData"));
                            String pan = jsonObject.getString("cardPan");
                            String cardHolder = null;
                            if (jsonObject.has("nameOnCard")) {
                                cardHolder = jsonObject.getString("nameOnCard");
                            }
                            if (jsonObject.has("expiryDate")) {
                                jsonObject.getString("expiryDate");
                            }
                            responseMessage += "\nCard Number: " + pan
                                    + "\nName: " + cardHolder;
                            displayMagneticCardNo(pan);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                } else {
                    String responseMessage = getResources().getString(R.string.GetCardInfoisunsuccessful);
                    if (data != null && data.hasExtra("responseData")) {
                        ObronexResponse response;
                        try {
                            response = new ObronexResponse(data.getStringExtra("responseData"));
                            responseMessage += "\nReason :" + response.getErrorCode() + ":\n" + response.getErrorMessage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    showCustomAlertDialog(alertTitle, responseMessage, getResources().getString(R.string.Ok));
                }
            }else if (resultCode == Constants.QR_INTENT_CODE) {
                displayQRCodeCardNo(data.getStringExtra("NUMBER"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets a global flag in Constants after the default back handling.
        Constants.SETTINGSPAGE_BACKPRESSED = true;
    }

    /**
     * The mode is chosen from the visible button label, in English or Hindi, so renaming a label
     * without updating these strings makes that mode unreachable. Every branch stores the English
     * name in cardMode.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton selectedradiobutton;
        selectedradiobutton = group.findViewById(checkedId);
        if (selectedradiobutton.getText().toString().equals("Manually")
                || selectedradiobutton.getText().toString().equals("मैन्युअल")) {
            cardMode = "Manually";
            manualCardNoInput.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            magneticCardNoInput.setVisibility(View.GONE);
            qrCodeCardNoInput.setVisibility(View.GONE);
            cardMode = "Manually";
        } else if (selectedradiobutton.getText().toString()
                .equals("Card Swipe")
                || selectedradiobutton.getText().toString()
                .equals("कार्ड स्वाइप")) {
            cardMode = "Card Swipe";
            manualCardNoInput.setVisibility(View.GONE);
            magneticCardNoInput.setVisibility(View.VISIBLE);
            qrCodeCardNoInput.setVisibility(View.GONE);
            // Choosing swipe mode starts the configured reader at once, without waiting for
            // submit.
            startSelectedSmartCardReaderActivity();
        } else if (selectedradiobutton.getText().toString().equals("QR Code")
                || selectedradiobutton.getText().toString()
                .equals("क्यूआर कोड")) {
            // A single space rather than an empty string; validation trims it, so it still counts
            // as empty.
            qrCodeCardNoInput.setText(" ");
            qrCodeCardNoInput.setHint(getResources().getString(R.string.EZYGASCardNo));
            cardMode = "QR Code";
            qrCodeCardNoInput.setVisibility(View.VISIBLE);
            manualCardNoInput.setVisibility(View.GONE);
            magneticCardNoInput.setVisibility(View.GONE);
            Intent cardReaderIntent = new Intent(CardReaderSmartCardActivity.this,
                    CardReaderThroughQRCode.class);
            startActivityForResult(cardReaderIntent, Constants.QR_INTENT_CODE);
        }
    }

    /**
     * Validation either lets the submit through or starts a reader or scanner. The raw field text,
     * untrimmed, becomes smartCardNo before the URL is built.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                Logger.log("This is select button" + cardMode);
                if (cardMode.equals("Manually")
                        || cardMode.equals("मैन्युअल")) {
                    if (isValidateManual()) {
                        smartCardNo = manualCardNoInput.getText().toString();
                        callSmartCardSubmitUrl();
                        submitButton.setVisibility(View.VISIBLE);
                    }
                } else if (cardMode.equals("Card Swipe")
                        || cardMode.equals("कार्ड स्वाइप")) {
                    if (isValidateMagneticCard()) {
                        smartCardNo = magneticCardNoInput.getText().toString();
                        callSmartCardSubmitUrl();
                    }
                } else if (cardMode.equals("QR Code")
                        || cardMode.equals("क्यूआर कोड")) {
                    if (isValidateQRCode()) {
                        smartCardNo = qrCodeCardNoInput.getText().toString();
                        callSmartCardSubmitUrl();
                    }
                }
                break;
        }
    }

    /**
     * The layout must be set before initWidgets. sessionManager, created there, is needed both by
     * the device-id fallback and by API_CONFIG. cardMode starts as "Manually" so that onClick
     * works before any radio change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cardreader_smartcard_activity);
        cardMode = "Manually";

        SharedPreferences pdcWeightPrefs = getSharedPreferences("pdcweight", 0);
        pdcEnabled = pdcWeightPrefs.getString("Spdc", " ");
        weightEnabled = pdcWeightPrefs.getString("Sweight", " ");

        initWidgets();

        // If reading the device id throws, the session IMEI is sent instead.
        try {
            final TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            Devid = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            Devid = sessionManager.getImei();
        }

        API_CONFIG = new ObronexApiConfig(ConstantsObroNexApiConfig.authMode,
                sessionManager.getApiKey(), "EZY GAS", "INR",
                ConstantsObroNexApiConfig.appMode, true,
                ConstantsObroNexApiConfig.preferredChannel);
        userName = sessionManager.getDeliveryBoyMNo();

        sComboActivity = this;

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current jack
        // state, and a reader already plugged in gets created immediately. The receiver is
        // unregistered in onDestroy.
        registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        submitButton.setOnClickListener(this);
        cardModeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mHeadsetReceiver);
        super.onDestroy();
    }

    /**
     * When the global BACK_PRESSED flag is set, returning to this screen finishes it and ends the
     * whole app process.
     */
    @Override
    protected void onRestart() {
        if (Constants.BACK_PRESSED == true) {
            finish();
            Process.killProcess(Process.myPid());
        }
        super.onRestart();
    }

    /**
     * While the global SETTINGS_STARTED flag is true, every resume closes this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.SETTINGS_STARTED) {
            Constants.SETTINGS_STARTED = true;
            finish();
        }
    }

    /**
     * The reply is split on '#' with limit -1, so empty trailing fields are kept and indexes stay
     * aligned. For "SUC#4#..." field 0 is the outcome, field 1 the status code, and field 9,
     * whenever present and whatever the outcome, is saved as the session mobile.
     */
    @Override
    public void postResult(String result) {
        Logger.log("This is smartcard output :::: " + result);
        String array[] = result.split("#", -1);
        if (array.length > 9) {
            String mobileFromSmartCard = array[9];
            sessionManager.setMobile(mobileFromSmartCard);
        }
        if (array[0].equalsIgnoreCase("SUC")) {

            // A reply with exactly 13 fields has its last field at index 12 and takes the card
            // number from it. Twelve fields or fewer leave it empty.
            if (array.length < 13) {
                responseCardNo = "";
            } else {
                responseCardNo = array[12];
            }
            if (array.length > 5) {
                availableBalance = array[4];
                paymentType = array[5];
            } else {
                availableBalance = "0";
            }
            // The status codes that lead to payment (4, 5, A, B, D, E, F) read indexes up to 21,
            // so such a reply must carry at least 22 fields. The other listed codes show their
            // message under the Success title.
            switch (array[1].trim()) {
                case "0":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(
                                    R.string.NoSuchConsumer)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "1":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.LOSTCARDDETECTED)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "2":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(
                                    R.string.TransactionNotAllowed)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "3":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(
                                    R.string.Nosuchdeliveryboy)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "4":
                    // In order, the arguments are: field 3 price, 6 cash memo, 7 transaction
                    // reference, 8 consumer number, 11 memo date, 15 close type, 17 payment
                    // vendor, 18 quantity, 19 ucid, 20 payment flag and 21 PDC eligibility.
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "5":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "6":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(
                                    R.string.InvalidEZYGASCardNo)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "7":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.InvalidPINNo)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "8":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.InvalidMerchant)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "9":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.InvalidIMEINo)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "A":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "B":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "C":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.DeliveredToday)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                case "D":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "E":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "F":
                    startPaymentActivity(array[3], array[6], array[7],
                            array[8], array[11], array[15], array[17],
                            array[18], array[19], array[20], array[21]);
                    break;
                case "G":
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Success),
                            getResources().getString(R.string.CashMemoNotAvailable)
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
                    break;
                // An unknown status code shows the whole raw reply under the error title.
                default:
                    showCustomResponseAlertDialog(
                            getResources().getString(R.string.Errort), result
                                    + moduleSuffix, getResources().getString(
                                    R.string.Ok));
            }
        } else {

            // Any outcome other than "SUC", in any case, shows the whole raw reply as the error.
            showCustomResponseAlertDialog(
                    getResources().getString(R.string.Errort), result
                            + moduleSuffix, getResources()
                            .getString(R.string.Ok));
        }
    }

    /**
     * The button only opens the system location settings. Nothing resubmits afterwards, so the
     * user must press submit again.
     */
    public void startLocationSettings() {
        showCustomAlertDialogWithListener(
                getResources().getString(R.string.LocationServicesDisabled),
                getResources()
                        .getString(R.string.Pleaseenablelocationservices),
                getResources().getString(R.string.Enable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Chooses one of three routes. PDC questions when the saved PDC flag is "y" and the card is
     * not eligible ("n"). Otherwise a weight prompt when the weight flag is "y". Otherwise
     * straight to DisplayActivity or Payment, depending on paymentType.
     */
    public void startPaymentActivity(String total_price, String cashMemoOrinvoiceNo,
                              String transationRef, String consumer_number, String cashMemoDate,
                              String closeType, String paymentVendor, String qty, String ucid,
                              String paymentflag, String eligibleForPDC) {
        // A null or empty argument leaves pdcEligible unchanged. If it was never set, the "n"
        // comparison below is false and the PDC screen is skipped.
        if (eligibleForPDC != null && !eligibleForPDC.equals("")) {
            pdcEligible = eligibleForPDC.trim();
        }
        if (pdcEnabled.equalsIgnoreCase("y")  && "n".equalsIgnoreCase(pdcEligible)) {
            Intent intent = new Intent(context, Pdc_Questions.class);
            intent.putExtra("actualProdPrice", total_price);
            intent.putExtra("consumerNo", smartCardNo.replace(" ", ""));
            intent.putExtra("consflag", consFlag);
            intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrinvoiceNo);
            intent.putExtra("transationRef", transationRef);
            intent.putExtra("Consumer_Number", consumer_number);
            intent.putExtra("CashMemoDate", cashMemoDate);
            intent.putExtra("smartcardno", smartCardNo.replace(" ", ""));
            intent.putExtra("discount", "0");
            intent.putExtra("eligible_discount", "0");
            intent.putExtra("close_type", closeType);
            intent.putExtra("available_balance", availableBalance);
            intent.putExtra("quantity", qty);
            intent.putExtra("ucid", ucid);
            intent.putExtra("paymentflag", paymentflag);
            intent.putExtra("payment_type", paymentType);
            intent.putExtra("PaymentVendor", paymentVendor);
            startActivity(intent);
        }
        else if(weightEnabled.equalsIgnoreCase("y")) {
            // The prompt cannot be cancelled, so the user must answer YES (weigh) or NO (pay).
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.weight));
            builder.setMessage(getResources().getString(R.string.weighttext));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The weight and NO routes send consflag "M", the untrimmed smartCardNo as
                    // consumerNo, and the server's responseCardNo as smartcardno. The PDC and
                    // direct routes use consFlag and strip spaces from the card number for both
                    // extras.
                    Intent intent = new Intent(CardReaderSmartCardActivity.this, WeightLPG.class);
                    intent.putExtra("actualProdPrice", total_price);
                    intent.putExtra("consumerNo", smartCardNo);
                    intent.putExtra("consflag", "M");
                    intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrinvoiceNo);
                    intent.putExtra("transationRef", transationRef);
                    intent.putExtra("Consumer_Number", consumer_number);
                    intent.putExtra("CashMemoDate", cashMemoDate);
                    intent.putExtra("smartcardno", responseCardNo);
                    intent.putExtra("discount", "0");
                    intent.putExtra("eligible_discount", "0");
                    intent.putExtra("close_type", closeType);
                    intent.putExtra("available_balance", availableBalance);
                    intent.putExtra("PaymentVendor", paymentVendor);
                    intent.putExtra("quantity", qty);
                    intent.putExtra("ucid", ucid);
                    intent.putExtra("paymentflag", paymentflag);
                    intent.putExtra("payment_type", paymentType);

                    startActivity(intent);
                }});
            builder.setNegativeButton(getResources().getString(R.string.NO),new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This dialog branch adds no payment_type extra; the choice between
                    // DisplayActivity and Payment is made here from paymentType.
                    if (paymentType.equalsIgnoreCase("A")) {
                        Intent intent = new Intent(context,
                                DisplayActivity.class);
                        intent.putExtra("actualProdPrice", total_price);
                        intent.putExtra("consumerNo", smartCardNo);
                        intent.putExtra("consflag", "M");
                        intent.putExtra("cashMemoOrinvoiceNo",
                                cashMemoOrinvoiceNo);
                        intent.putExtra("transationRef", transationRef);
                        intent.putExtra("Consumer_Number",
                                consumer_number);
                        intent.putExtra("CashMemoDate", cashMemoDate);
                        intent.putExtra("smartcardno", responseCardNo);
                        intent.putExtra("discount", "0");
                        intent.putExtra("eligible_discount", "0");
                        intent.putExtra("close_type", closeType);
                        intent.putExtra("available_balance",
                                availableBalance);
                        intent.putExtra("PaymentVendor", paymentVendor);
                        intent.putExtra("quantity", qty);
                        intent.putExtra("ucid", ucid);
                        intent.putExtra("paymentflag", paymentflag);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, Payment.class);
                        intent.putExtra("actualProdPrice", total_price);
                        intent.putExtra("consumerNo", smartCardNo);
                        intent.putExtra("consflag", "M");
                        intent.putExtra("cashMemoOrinvoiceNo",
                                cashMemoOrinvoiceNo);
                        intent.putExtra("transationRef", transationRef);
                        intent.putExtra("Consumer_Number",
                                consumer_number);
                        intent.putExtra("CashMemoDate", cashMemoDate);
                        intent.putExtra("smartcardno", responseCardNo);
                        intent.putExtra("discount", "0");
                        intent.putExtra("eligible_discount", "0");
                        intent.putExtra("close_type", closeType);
                        intent.putExtra("available_balance",
                                availableBalance);
                        intent.putExtra("PaymentVendor", paymentVendor);
                        intent.putExtra("quantity", qty);
                        intent.putExtra("ucid", ucid);
                        intent.putExtra("paymentflag", paymentflag);
                        startActivity(intent);
                    }
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();


        } else {
            try {
                Float.parseFloat(availableBalance);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Same extras as the PDC route, except payment_type, which is used here only to choose
            // the target screen.
            if (paymentType.equalsIgnoreCase("A")) {
                Intent intent = new Intent(context, DisplayActivity.class);
                intent.putExtra("actualProdPrice", total_price);
                intent.putExtra("consumerNo", smartCardNo.replace(" ", ""));
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrinvoiceNo);
                intent.putExtra("transationRef", transationRef);
                intent.putExtra("Consumer_Number", consumer_number);
                intent.putExtra("CashMemoDate", cashMemoDate);
                intent.putExtra("smartcardno", smartCardNo.replace(" ", ""));
                intent.putExtra("discount", "0");
                intent.putExtra("eligible_discount", "0");
                intent.putExtra("close_type", closeType);
                intent.putExtra("available_balance", availableBalance);
                intent.putExtra("PaymentVendor", paymentVendor);
                intent.putExtra("quantity", qty);
                intent.putExtra("ucid", ucid);
                intent.putExtra("paymentflag", paymentflag);
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, Payment.class);
                intent.putExtra("actualProdPrice", total_price);
                intent.putExtra("consumerNo", smartCardNo.replace(" ", ""));
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoOrinvoiceNo", cashMemoOrinvoiceNo);
                intent.putExtra("transationRef", transationRef);
                intent.putExtra("Consumer_Number", consumer_number);
                intent.putExtra("CashMemoDate", cashMemoDate);
                intent.putExtra("smartcardno", smartCardNo.replace(" ", ""));
                intent.putExtra("discount", "0");
                intent.putExtra("eligible_discount", "0");
                intent.putExtra("close_type", closeType);
                intent.putExtra("available_balance", availableBalance);
                intent.putExtra("PaymentVendor", paymentVendor);
                intent.putExtra("quantity", qty);
                intent.putExtra("ucid", ucid);
                intent.putExtra("paymentflag", paymentflag);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs the reader re-init off the main thread. On success it posts MSG_INITDONE before calling
     * FileService.save(), so the handler may already be opening the card screen while the save
     * runs. A save exception is only printed.
     */
    public class ReInitThread extends Thread {
        public void run() {
            if (sComboReader.SComboReaderReInit() == 0) {
                SendMessage(MSG_INITDONE, 0, 0);
                FileService mFileService = new FileService(sComboActivity);
                try {
                    mFileService.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                SendMessage(MSG_INITFALT, 0, 0,
                        getResources().getString(R.string.InitialFail));
        }
    }

    /**
     * Runs the first init off the main thread. Any nonzero result posts MSG_REINIT, which gives
     * the reader one re-init attempt before an error is shown.
     */
    public class InitThread extends Thread {
        public void run() {
            if (sComboReader.SComboReaderInit() == 0) {
                SendMessage(MSG_INITDONE, 0, 0);
            } else
                SendMessage(MSG_REINIT, 0, 0);
        }
    }

}
