/*
 * Collects a consumer number and PIN, verifies them against a web service, and routes the delivery
 * on to a card, question, weight, display or payment screen. onClick validates the input and
 * builds either a verify URL or a resend URL. callWebservice runs that URL through PostTask when a
 * connection exists; otherwise it falls back to locally synced records. postResult splits the
 * '#'-delimited reply, and the action field decides which reply layout to expect; for deliverable
 * result codes it calls startPaymentActivity. That method picks the next screen from the
 * 16-character card check, the pdcweight preferences, the pdc answer and the payment type, and
 * passes the same set of extras each time.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norbelor.ezygas.PDC.Pdc_Questions;
import com.norbelor.ezygas.PDC.WeightLPG;
import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.Logger;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and web-service callback, so PostTask replies arrive in
 * postResult on this same instance, where they can read the fields set by onClick.
 */
public class CardReaderConsumerPin extends SmartLPG implements View.OnClickListener, WebserviceCallback {
	private EditText consumerNoEt, pinNoEt;
	private Button pinSubmit,resendSubmit;
	/**
	 * consumerNo and pinNo are refreshed from the inputs on every click and are later read by
	 * postResult (for the date check) and by startPaymentActivity (as an extra).
	 */
	private String consumerNo, pinNo, pvendor;
	/**
	 * Sent as the imei query parameter of the verify URL.
	 */
	public String Devid;
	SessionManager sessionManager;
	AppLocationService locationService;
	/**
	 * pdcEnabled and weightEnabled come from the pdcweight preferences, defaulting to a single
	 * space that matches neither 'y' nor 'n'. callWebservice reloads them before each online call
	 * and sets both to 'm' offline. pdcAnswer holds the trimmed last argument given to
	 * startPaymentActivity.
	 */
	String pdcEnabled,weightEnabled,pdcAnswer;
	/**
	 * Sent as consflag on verify and forwarded to every next screen; the resend URL writes M
	 * literally instead of reading this field.
	 */
	String consFlag = "M";
	/**
	 * Both stay 0.0 when no network fix has ever been obtained, and that 0.0 is still sent and
	 * stored.
	 */
	double latitude = 0.0, longitude = 0.0;

	/**
	 * smartCardNo comes from field 12 of a successful verify reply, and a length of exactly 16
	 * selects the card flow. action records which request is outstanding, so postResult parses the
	 * matching reply layout.
	 */
	String smartCardNo = "", action = "";
	
	/**
	 * availableBalance is taken from reply field 4 when the reply has six or more fields, and is
	 * '0' otherwise. It travels to later screens as text.
	 */
	String availableBalance="0";
	float balanceAmount=0;
	/**
	 * Taken from reply field 5. 'A', in any case, sends the user to DisplayActivity instead of
	 * Payment. It starts as 'F' and keeps its last value when a reply has six or fewer fields.
	 */
	String paymentType = "F";
	
	/**
	 * Kept so the nested dialog listeners can build intents without qualifying the outer instance.
	 */
	Context context = this;
	/**
	 * Appended to every verify-result dialog message so each message names the module it came
	 * from.
	 */
	String moduleLabel="\nModule : verify";

	/**
	 * Reads both inputs before dispatching, so validation and the later reply handling see what
	 * was typed at click time. The consumer number is trimmed, but the PIN is stored as typed;
	 * isValidate checks a trimmed copy of it.
	 */
	@Override
	public void onClick(View v) {
		consumerNo = consumerNoEt.getText().toString().trim();
		pinNo = pinNoEt.getText().toString();

		// Only the two buttons wired in onCreate reach this switch; any other view id does
		// nothing.
		switch (v.getId()) {
		case R.id.pinSubmit:
			// The PIN is saved only after validation passes, and before the branch below, so it is
			// stored even for the fixed settings pair.
			if (isValidate()) {
				// Saving pin number
				sessionManager.setPinNo(pinNo);
				// This fixed consumer and PIN pair makes no network call: it sets the settings
				// flag and closes the screen.
				if(consumerNo.equals("000000") && pinNo.equals("9922286999")){
					Constants.SETTINGS_STARTED = true;
					finish();
				}else{
					// Stored before the request so later screens can read the consumer from the
					// session. action 'pin' makes postResult use the verify layout.
					sessionManager.setConsumerNumber(consumerNo);
					// Setting type of process to verify
					action = "pin";
					callVerifyUrl();					
				}

			}

			break;

		// action is set before validation, so an empty consumer number still leaves action as
		// 'resend' until the next click changes it.
		case R.id.resendSubmit:

			// Setting type of process to resend

			action = "resend";
			// Resending needs only the consumer number. For example, consumer '12 34' is encoded
			// to '12%2034' before it is appended.
			if (isConsumerValidate()) {
                StringBuilder sb = new StringBuilder();
                
			    // The session URL is used as a prefix with the page name appended directly, so it
			    // has to end with a path separator for the request to resolve.
			    sb.append(sessionManager.getURL());
			    sb.append("resendotp.aspx?");
                sb.append("consno="+Uri.encode(consumerNo));
                sb.append("&merchant="+sessionManager.getDistributorCode());
                sb.append("&consflag=M");
                callWebservice(sb.toString());
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the inputs and buttons, resolves the device id and loads the pdcweight settings;
		// nothing is sent until a button is pressed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardreader_consumerpin);

		sessionManager = new SessionManager(this);
		locationService = new AppLocationService(this);

		consumerNoEt = findViewById(R.id.consumer_no);
		pinNoEt = findViewById(R.id.pin_no);
		pinSubmit = findViewById(R.id.pinSubmit);
		resendSubmit = findViewById(R.id.resendSubmit);
		pinSubmit.setOnClickListener(this);
		resendSubmit.setOnClickListener(this);

		// On both paths Devid ends with the value from sessionManager.getImei(); a failure in the
		// telephony lookup falls back to that same session value.
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
			Devid =telephonyManager.getDeviceId();
			
			Devid = sessionManager.getImei();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Devid = sessionManager.getImei();
		}
		
		
		// Mode 0 is private mode. A missing key yields a single space, which the later 'y' and 'n'
		// checks never match, so the question and weight screens stay off.
		SharedPreferences preferences=getSharedPreferences("pdcweight", 0);
		pdcEnabled=preferences.getString("Spdc", " ");
		weightEnabled=preferences.getString("Sweight", " ");

	}

	/**
	 * Closes this screen when the home action broadcast arrives, so returning home from a later
	 * screen also clears this one from the back stack.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onResume, so the receiver does not outlive the
		// activity.
		unregisterReceiver(myReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on resume so the receiver is listening whenever the screen is visible.
		registerReceiver(myReceiver,
				new IntentFilter(Constants.ACTION_HOME));
	}

	/**
	 * Checks the consumer number first and shows only the first failing message. It returns true
	 * only when both trimmed values are non-empty. For example, consumer '  ' with PIN '1234'
	 * shows the consumer prompt and returns false.
	 */
	private boolean isValidate() {
		boolean valid = false;
		if (consumerNo.trim().equals("")) {
			showToastMsg(getResources()
					.getString(R.string.PleaseenterConsumerNo));
		}  else if (pinNo.trim().equals("")) {
			showToastMsg(getResources()
					.getString(R.string.PleaseenterPinNo));
		}  else  {
			valid = true;
		}
		return valid;
	}

	/**
	 * Reads a network-provider location and checks both providers through the inherited
	 * locationManager. It then either sends the user to location settings or builds and sends the
	 * verify URL. The location is fetched before the provider check, so on the settings path the
	 * fix is simply not used.
	 */
	private void callVerifyUrl() {
		
		Location loc = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
		// getting GPS status
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

										
					// With both providers off, no request is sent; the user has to enable location
					// and tap submit again.
					if (!isGPSEnabled && !isNetworkEnabled) {
						// no network provider is enabled
						startLocationSettings();
					} else {

						// First get location from Network Provider
						if (loc != null) {
							latitude = loc.getLatitude();
							longitude = loc.getLongitude();
						}

                        StringBuilder sb = new StringBuilder();
                        
                        sb.append(sessionManager.getURL());
                        
                        // The page name is followed by '&' before the first parameter, so the URL
                        // reads 'verify.aspx?&consno=...'.
                        sb.append("verify.aspx?");
                        sb.append("&consno="+Uri.encode(consumerNo));
						sb.append("&DelBoy="+sessionManager.getDeliveryBoyCode());
                        sb.append("&Service=1");
                        sb.append("&pc1=" + latitude);
                        sb.append("&pc2=" + longitude);
                        // The coordinates are saved to the session as strings, such as '12.5' or
                        // '0.0', when the request is built rather than when the reply arrives.
                        sessionManager.setLatitute(""+latitude);
                        sessionManager.setLongitude(""+longitude);
						sb.append("&imei=" + Devid);
                        sb.append("&consflag="+consFlag);
                        sb.append("&pinno="+pinNo);
                        sb.append("&merchant=" + sessionManager.getDistributorCode());

						Logger.log("Delviery::::" + (sb.toString()));
						
						callWebservice(sb.toString());
					} 
	}
    /**
     * Resend needs only a non-empty trimmed consumer number. When it is empty, this shows the same
     * prompt as isValidate.
     */
    private boolean isConsumerValidate() {
    	boolean valid = false;
    	if (consumerNo.trim().equals("")) {
    		showToastMsg(getResources()
    				.getString(R.string.PleaseenterConsumerNo));
    	}else  {
    		valid = true;
    	}
		return valid;
	}

	/**
	 * The dialog button opens the system location settings. The verify request is not retried
	 * automatically when the user comes back.
	 */
	public void startLocationSettings() {
		showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),
				getResources().getString(R.string.Pleaseenablelocationservices),
				getResources().getString(R.string.Enable),
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					Intent intent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
		
	}

	/**
	 * Reads the stream line by line and adds a newline after each line, so 'a\nb' with no trailing
	 * newline comes back as 'a\nb\n'. A read error returns whatever was read so far, and the
	 * finally block closes the stream in every case.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Joins response lines without separators, so a body of 'a\nb' becomes 'ab'. return_text is
	 * set only after the whole body is read, so any exception, including a missing entity, yields
	 * an empty string.
	 */
	public static String readResponse(HttpResponse res) {
		InputStream is = null;
		String return_text = "";
		try {
			is = res.getEntity().getContent();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = "";
			while ((line = bufferReader.readLine()) != null) {
				sb.append(line);
			}
			return_text = sb.toString();
		} catch (Exception e) {

		}
		return return_text;
	}

    /**
     * Called by PostTask with the raw reply text, and branches on the action set by onClick before
     * the request left. Resend replies are read as status#result#message#number. Verify replies
     * are read as status#result followed by fields up to index 21.
     */
    @Override
    public void postResult(String response) {
            // Success requires status 'SUC' and result '1', both compared ignoring case.
            if (action.equals("resend")) {
                String[] resArray = response.split("#");
                String status = resArray[0];
                String result = resArray[1];
                if (status
                        .equalsIgnoreCase("SUC") && result
                        .equalsIgnoreCase("1")) {
                    String number = resArray[3];
                    // Masks characters 4 to 7 of the number, so '9876543210' becomes '9876****10'.
                    // The number needs at least 8 characters for the second substring.
                    String maskedNumber = number.substring(0, 4) + "****" + number.substring(8);
                    // The same text goes to a toast and to a non-cancelable dialog whose OK button
                    // only closes it.
                    String warning = resArray[2] + "  " + maskedNumber;
                    showToastMsg(resArray[2] + "  " + maskedNumber);
                    
                    String vtype = (resArray[1]);
                    // Show warning message only for success type 1
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            this);
                    
                    alertDialogBuilder.setMessage(warning).setCancelable(
                                    false)
                            .setTitle(getResources().getString(R.string.app_name_new))
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                           
                                        }

                                    });
                    
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    // On failure, field 2 carries the server message. A blank message falls back
                    // to the consumer number prompt.
                    String resultmsg = resArray[2].toString().trim();
                    if (resultmsg.equals("") || resultmsg.equals(" ") || resultmsg.equals(null)) {
                        showToastMsg(getResources()
                                .getString(R.string.PleaseenterConsumerNo));
                    }else{
                        showToastMsg(""+resultmsg);
                    }
                    
                }
            } else {
                String[] resArray = response.split("#");
                int length = resArray.length;
                // The mobile number at index 9 is stored whenever the reply has at least ten
                // fields, even when the status is not SUC.
                if(resArray.length>9){
                String  mobile= resArray[9];
                sessionManager.setMobile(mobile);
                }
                // The status is compared ignoring case, so 'suc' also counts as success.
                if (resArray[0].equalsIgnoreCase("SUC")) {

                    String result = resArray[1];
                    
                    // A reply of 12 or fewer fields clears smartCardNo. Its length of 0 then sends
                    // startPaymentActivity down the non-card path.
                    if (resArray.length < 13) {
                        smartCardNo = "";
                    } else {
                        smartCardNo = resArray[12];
                    }
                    
                    
                    
                    // For example, 'SUC#4#x#500#250.50#A#...' gives availableBalance '250.50' and
                    // paymentType 'A'.
                    if (resArray.length>5) {
                        availableBalance = resArray[4];
                        paymentType = resArray[5];
                    } else {
                        availableBalance = "0";
                    }
                    // Codes 0–3, 6–9, C and G only show a message. Codes 4, 5, A, B, D, E and F
                    // hand fields 3, 6, 7, 8, 11, 13–15 and 17–21 to startPaymentActivity. Any
                    // other code shows the raw reply. The code is trimmed first, so '4 ' matches
                    // case 4.
                    switch (result.trim()) {
                        case "0":

                            showCustomResponseAlertDialog(getResources()
                                    .getString(R.string.Success),getResources().getString(R.string.NoSuchConsumer)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                       case "1":

                           showCustomResponseAlertDialog(getResources()
                                   .getString(R.string.Success), getResources().getString(R.string.LOSTCARDDETECTED)+moduleLabel,
                                        getResources().getString(R.string.Ok));

                            break;

                        case "2":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success),getResources().getString(R.string.TransactionNotAllowed)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;
                            
                        case "3":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success), getResources().getString(R.string.Nosuchdeliveryboy)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;
                            
                        case "4":
                            
                            // A 16-character card number shows a dialog that closes this screen
                            // when confirmed. startPaymentActivity below still runs straight away
                            // and may open its own dialog or screen on top of it.
                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),

                                        getResources().getString(R.string.Ok));
                            }
                            // If the PIN equals today's date as eight digits (year, month, day) in
                            // the device's default locale, the price argument is fixed at '1.00'
                            // instead of field 3.
                            DateFormat dateFormats = new SimpleDateFormat("yyyyMMdd",
                                    Locale.getDefault());
                            Date dates = new Date();
                            String date = dateFormats.format(dates);
                             if (date.equals(pinNo)) {
                                 startPaymentActivity("1.00",// product
                                         resArray[6],//cashmemo no
                                         resArray[7],//trnsc ref
                                         resArray[8],//cons
                                         resArray[11],//cash date
                                         resArray[13],
                                         resArray[14],
                                         resArray[15],//close
                                         resArray[17],//payment vendor
                                         resArray[18],//qty
                                         resArray[19],//ucid
                                         resArray[20],//payment flag
                                         resArray[21]);
                             } else {
                                   // Otherwise, field 3 supplies the price; all other arguments
                                   // match the date branch.
                                   startPaymentActivity(resArray[3], resArray[6], resArray[7], resArray[8],resArray[11],resArray[13],resArray[14],
                                               resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);
                             }
                             
                            break;

                        case "5":
                            // Same as case 4, except the card number and vendor are read into
                            // locals first and the vendor local is passed in place of field 17.
                            String smartcardNumber = resArray[12];
                            String paymenrtVendor = resArray[17];
                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + smartcardNumber),
                                        getResources().getString(R.string.Ok));
                            }
                            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
                                    Locale.getDefault());
                            Date date1 = new Date();
                            String datevalue = dateFormat.format(date1);
                            if (datevalue.equals(pinNo)) {
                                startPaymentActivity("1.00",// product
                                        resArray[6],//cashmemo no
                                        resArray[7],//trnsc ref
                                        resArray[8],//cons
                                        resArray[11],//cash date
                                        resArray[13],
                                        resArray[14],
                                        resArray[15],//close
                                        resArray[17],//payment vendor
                                        resArray[18],//qty
                                        resArray[19],//ucid
                                        resArray[20],//payment flag
                                        resArray[21]);
                            } else {
                                startPaymentActivity(resArray[3], resArray[6], resArray[7], resArray[8], resArray[11], resArray[13], resArray[14], resArray[15], paymenrtVendor, resArray[18], resArray[19], resArray[20], resArray[21]);
                            }

                            break;
                        case "6":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success), getResources().getString(R.string.InvalidEZYGASCardNo)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                        case "7":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success),getResources().getString(R.string.InvalidPINNo)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                        case "8":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success), getResources().getString(R.string.InvalidMerchant) + moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                        case "9":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success),getResources().getString(R.string.InvalidIMEINo)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                        // Codes A, B, D, E and F always pass field 3 as the price, with no date
                        // check.
                        case "A":                         

                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),
                                        getResources().getString(R.string.Ok));
                            }
                            startPaymentActivity(resArray[3],
                                    resArray[6], resArray[7], resArray[8],
                                    resArray[11],resArray[13],
                                    resArray[14],
                                    resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);

                            break;

                        case "B":

                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),
                                        getResources().getString(R.string.Ok));
                            }
                            startPaymentActivity(resArray[3],
                                    resArray[6], resArray[7], resArray[8],
                                    resArray[11],resArray[13],
                                    resArray[14],
                                    resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);
                            break;

                        case "C":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success), getResources().getString(R.string.DeliveredToday)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;

                        case "D":


                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),
                                        getResources().getString(R.string.Ok));
                            }
                            startPaymentActivity(resArray[3],
                                    resArray[6], resArray[7], resArray[8],
                                    resArray[11],resArray[13],
                                    resArray[14],
                                    resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);

                            break;

                        case "E":

                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),
                                        "OK");
                            }
                            startPaymentActivity(resArray[3],
                                    resArray[6], resArray[7], resArray[8],
                                    resArray[11], resArray[13], resArray[14],
                                    resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);

                            break;

                        case "F":

                            if (resArray[12]
                                    .length() == 16) {
                                showCustomResponseAlertDialogforSIXTEENDIGIT(
                                        getResources().getString(
                                                R.string.Success),
                                        (getResources()
                                                .getString(R.string.EZYGASCardNo) + resArray[12]),
                                        getResources().getString(R.string.Ok));
                            }
                            startPaymentActivity(resArray[3],
                                    resArray[6], resArray[7], resArray[8],
                                    resArray[11], resArray[13], resArray[14],
                                    resArray[15], resArray[17], resArray[18], resArray[19], resArray[20], resArray[21]);

                            break;

                        case "G":

                            showCustomResponseAlertDialog(getResources()
                                            .getString(R.string.Success), getResources().getString(R.string.CashMemoNotAvailable)+moduleLabel,
                                    getResources().getString(R.string.Ok));

                            break;
                        // Unknown codes show the whole raw reply, with moduleLabel appended, as
                        // the error text.
                        default:
                            showCustomResponseAlertDialog("Error", response+moduleLabel,
                                    getResources().getString(R.string.Ok));
                            break;

                    }
                } else {
                    // Any status other than SUC shows the raw reply in the same way as an unknown
                    // code.
                    showCustomResponseAlertDialog("Error", response+moduleLabel,
                            getResources().getString(R.string.Ok));
                }

            }
    }
	
	/**
     * Shows the card number dialog and closes the screen on confirmation.
     * */
  public  void showCustomResponseAlertDialogforSIXTEENDIGIT(String title, String message,
          String positiveButton) {
      // Both cancel and finish run on confirmation, so the dialog is gone before the activity
      // closes.
      final CustomDialog dialog = new CustomDialog(this);
      dialog.setTitle(title);
      dialog.setMessage(message);
      dialog.setButton(positiveButton,
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog1, int id) {
                      dialog.cancel();
                      finish();
                  }
              });
      dialog.show();
  }

	// The inspection questions ("Sync PDC") come first and lead on to the screen with the same extras
	private Class<?> afterVerify(Class<?> screen) {
		// For example, with getDisplayQuestions true, afterVerify(Payment.class) returns
		// Questions.class. Only the DisplayActivity and Payment intents go through this method;
		// Pdc_Questions and WeightLPG are started directly.
		return sessionManager.getDisplayQuestions() ? Questions.class : screen;
	}

	/**
	 * Chooses the next screen in a fixed order. A 16-character smartCardNo brings up the card
	 * dialog first; then Pdc_Questions is chosen when pdcEnabled is 'y' and pdcAnswer is 'n'; then
	 * WeightLPG when weightEnabled is 'y'; otherwise DisplayActivity for payment type 'A', or
	 * Payment. discount and eligible_discount are always sent as '0', whatever was passed in.
	 */
	public void startPaymentActivity(String actualProdPrice,
			String cashMemoOrinvoiceNo, String transationRef,
			String Consumer_Number,String cashMemoDate, String discount, String eligible_discount,
			String close_type, String pvendor, String quantity, String ucid, String paymentFlag, String pdc) {
		
		// A null or empty pdc argument leaves pdcAnswer from an earlier call unchanged. The
		// offline path passes '', so it reuses the previous answer.
		if (pdc != null && !pdc.equals("")) {
			
			pdcAnswer = pdc.trim();
		}

		Logger.log("This is smartCardNo"+smartCardNo);
		// A null smartCardNo skips the card check and takes the same question, weight and payment
		// order as the non-card branch.
		if (smartCardNo != null) {				
			
			/******************* MAGNETIC CARD FLOW START******************/
			if (smartCardNo.length() == 16) {
				
				// Yes opens CardReaderSmartCardActivity with no extras and closes this screen. No
				// continues with the question, weight and payment order.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						CardReaderConsumerPin.this);
	
				alertDialogBuilder.setTitle(getResources().getString(R.string.EZYGASCard));
	
				alertDialogBuilder
						.setMessage(getResources().getString(R.string.ConsumerhavingEZYGAScardDoyouwanttoprocessdeliverythroughEZYGAS))
						.setPositiveButton(getResources().getString(R.string.Yes),
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										Intent startSmartCardActivity = new Intent(
												CardReaderConsumerPin.this,
												CardReaderSmartCardActivity.class);
										startActivity(startSmartCardActivity);
										finish();
	
									}
								}).setNegativeButton(getResources().getString(R.string.No),
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int arg1) {
										
										if(pdcEnabled.equalsIgnoreCase("y") && "n".equalsIgnoreCase(pdcAnswer)){
											
											// Every intent in this method carries the same list of
											// extras, and only the Pdc_Questions and WeightLPG
											// intents add payment_type. A new extra has to be
											// added to each intent to reach every route.
											Intent pdcQuestion =new Intent(CardReaderConsumerPin.this, Pdc_Questions.class);
											pdcQuestion.putExtra("actualProdPrice",actualProdPrice);
											pdcQuestion.putExtra("consumerNo",consumerNo);
											pdcQuestion.putExtra("consflag",consFlag);
											pdcQuestion.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
											pdcQuestion.putExtra("transationRef",transationRef);
											pdcQuestion.putExtra("Consumer_Number",Consumer_Number);
											pdcQuestion.putExtra("CashMemoDate",cashMemoDate);
											pdcQuestion.putExtra("smartcardno",smartCardNo);						
											pdcQuestion.putExtra("discount", "0");
											pdcQuestion.putExtra("eligible_discount", "0");
											pdcQuestion.putExtra("close_type",close_type);
											pdcQuestion.putExtra("available_balance",availableBalance);
											pdcQuestion.putExtra("PaymentVendor",pvendor);
											pdcQuestion.putExtra("quantity",  quantity);
											pdcQuestion.putExtra("ucid",  ucid);
											pdcQuestion.putExtra("paymentflag",  paymentFlag);	
											pdcQuestion.putExtra("payment_type", paymentType);
											startActivity(pdcQuestion);
										}else{
											
											// Inside the card flow, a weight setting of 'y' asks
											// first: yes opens WeightLPG, and no goes straight to
											// display or payment. Outside the card flow, WeightLPG
											// opens without asking.
											if(weightEnabled.equalsIgnoreCase("y")){
												
												// Not cancelable, so the user has to choose yes or
												// no before the flow moves on.
												AlertDialog.Builder dialog1 = new AlertDialog.Builder(CardReaderConsumerPin.this);
												dialog1.setTitle(getResources().getString(R.string.weight));
												dialog1.setMessage(getResources().getString(R.string.weighttext));
												dialog1.setCancelable(false);
												
												dialog1.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialogselectType, int which) {
														
														Intent weight =new Intent(CardReaderConsumerPin.this, WeightLPG.class);
														weight.putExtra("actualProdPrice",actualProdPrice);
														weight.putExtra("consumerNo",consumerNo);
														weight.putExtra("consflag",consFlag);
														weight.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
														weight.putExtra("transationRef",transationRef);
														weight.putExtra("Consumer_Number",Consumer_Number);
														weight.putExtra("CashMemoDate",cashMemoDate);
														weight.putExtra("smartcardno",smartCardNo);						
														weight.putExtra("discount", "0");
														weight.putExtra("eligible_discount", "0");
														weight.putExtra("close_type",close_type);
														weight.putExtra("available_balance",availableBalance);
														weight.putExtra("PaymentVendor",pvendor);
														weight.putExtra("quantity",  quantity);
														weight.putExtra("ucid",  ucid);
														weight.putExtra("paymentflag",  paymentFlag);
														weight.putExtra("payment_type", paymentType);
														startActivity(weight);
													}
												});

												dialog1.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialogselectType, int which) {


														// The choice dialog is dismissed before the next
														// screen is started.
														dialogselectType.dismiss();
														
														// 'A' in any case selects DisplayActivity. Any other
														// value, including the default 'F', selects Payment.
														if(paymentType.equalsIgnoreCase("A")){
															
															Intent i = new Intent(context,afterVerify(DisplayActivity.class));
															i.putExtra("actualProdPrice",actualProdPrice);
															i.putExtra("consumerNo",consumerNo);
															i.putExtra("consflag",consFlag);
															i.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
															i.putExtra("transationRef",transationRef);
															i.putExtra("Consumer_Number",Consumer_Number);
															i.putExtra("CashMemoDate",cashMemoDate);
															i.putExtra("smartcardno", smartCardNo);
															i.putExtra("discount", "0");
															i.putExtra("eligible_discount", "0");
															i.putExtra("close_type",close_type);
															i.putExtra("available_balance",availableBalance);
															i.putExtra("PaymentVendor",pvendor);
															i.putExtra("quantity",  quantity);
															i.putExtra("ucid",  ucid);
															i.putExtra("paymentflag",  paymentFlag);
															startActivity(i);
														}
														
														else{
														Intent startPaymentActivity = new Intent(
																context,
																afterVerify(Payment.class));
														startPaymentActivity.putExtra("actualProdPrice",actualProdPrice);
														startPaymentActivity.putExtra("consumerNo",consumerNo);
														startPaymentActivity.putExtra("consflag",consFlag);
														startPaymentActivity.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
														startPaymentActivity.putExtra("transationRef",transationRef);
														startPaymentActivity.putExtra("Consumer_Number",Consumer_Number);
														startPaymentActivity.putExtra("CashMemoDate",cashMemoDate);
														startPaymentActivity.putExtra("smartcardno", smartCardNo);
														startPaymentActivity.putExtra("discount", "0");
														startPaymentActivity.putExtra("eligible_discount", "0");
														startPaymentActivity.putExtra("close_type",close_type);
														startPaymentActivity.putExtra("available_balance",availableBalance);
														startPaymentActivity.putExtra("PaymentVendor",pvendor);
														startPaymentActivity.putExtra("quantity",  quantity);
														startPaymentActivity.putExtra("ucid",  ucid);
														startPaymentActivity.putExtra("paymentflag",  paymentFlag);
														startActivity(startPaymentActivity);
														}
														
														
													}
												});
												
												dialog1.create().show();
												
											}
											
											else{
												
												// The intents carry availableBalance as text rather
												// than this float. A non-numeric balance throws
												// NumberFormatException here before any screen
												// opens.
												balanceAmount=Float.parseFloat(availableBalance);	
												
												if(paymentType.equalsIgnoreCase("A")){
													
													Intent i = new Intent(context,afterVerify(DisplayActivity.class));
													i.putExtra("actualProdPrice",actualProdPrice);
													i.putExtra("consumerNo",consumerNo);
													i.putExtra("consflag",consFlag);
													i.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
													i.putExtra("transationRef",transationRef);
													i.putExtra("Consumer_Number",Consumer_Number);
													i.putExtra("CashMemoDate",cashMemoDate);
													i.putExtra("smartcardno", smartCardNo);
													i.putExtra("discount", "0");
													i.putExtra("eligible_discount", "0");
													i.putExtra("close_type",close_type);
													i.putExtra("available_balance",availableBalance);
													i.putExtra("PaymentVendor",pvendor);
													i.putExtra("quantity",  quantity);
													i.putExtra("ucid",  ucid);
													i.putExtra("paymentflag",  paymentFlag);
													startActivity(i);
												}
												
												else{
												
												Intent startPaymentActivity = new Intent(
														context,
														afterVerify(Payment.class));
												startPaymentActivity.putExtra("actualProdPrice",actualProdPrice);
												startPaymentActivity.putExtra("consumerNo",consumerNo);
												startPaymentActivity.putExtra("consflag",consFlag);
												startPaymentActivity.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
												startPaymentActivity.putExtra("transationRef",transationRef);
												startPaymentActivity.putExtra("Consumer_Number",Consumer_Number);
												startPaymentActivity.putExtra("CashMemoDate",cashMemoDate);
												startPaymentActivity.putExtra("smartcardno", smartCardNo);
												startPaymentActivity.putExtra("discount", "0");
												startPaymentActivity.putExtra("eligible_discount", "0");
												startPaymentActivity.putExtra("close_type",close_type);
												startPaymentActivity.putExtra("available_balance",availableBalance);
												startPaymentActivity.putExtra("PaymentVendor",pvendor);
												startPaymentActivity.putExtra("quantity",  quantity);
												startPaymentActivity.putExtra("ucid",  ucid);
												startPaymentActivity.putExtra("paymentflag",  paymentFlag);
												startActivity(startPaymentActivity);}
												}						
										}
									}
								});
	
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
	
				// show alert
				alertDialog.show();
				
				}
				
			/******************* MAGNETIC CARD FLOW ENDD******************/
				
			else{
				// A card number of any length other than 16, including the empty value from short
				// replies, skips the card dialog and starts here.
				if(pdcEnabled.equalsIgnoreCase("y") && "n".equalsIgnoreCase(pdcAnswer)){
					
					Intent pdcQuestion =new Intent(CardReaderConsumerPin.this, Pdc_Questions.class);
					pdcQuestion.putExtra("actualProdPrice",actualProdPrice);
					pdcQuestion.putExtra("consumerNo",consumerNo);
					pdcQuestion.putExtra("consflag",consFlag);
					pdcQuestion.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
					pdcQuestion.putExtra("transationRef",transationRef);
					pdcQuestion.putExtra("Consumer_Number",Consumer_Number);
					pdcQuestion.putExtra("CashMemoDate",cashMemoDate);
					pdcQuestion.putExtra("smartcardno",smartCardNo);						
					pdcQuestion.putExtra("discount", "0");
					pdcQuestion.putExtra("eligible_discount", "0");
					pdcQuestion.putExtra("close_type",close_type);
					pdcQuestion.putExtra("available_balance",availableBalance);
					pdcQuestion.putExtra("PaymentVendor",pvendor);
					pdcQuestion.putExtra("quantity",  quantity);
					pdcQuestion.putExtra("ucid",  ucid);
					pdcQuestion.putExtra("paymentflag",  paymentFlag);
					pdcQuestion.putExtra("payment_type", paymentType);
					startActivity(pdcQuestion);
				}else{
				
				// Here WeightLPG is opened directly with no yes or no prompt, unlike the card
				// flow.
				if(weightEnabled.equalsIgnoreCase("y")){
					
					Intent weight =new Intent(CardReaderConsumerPin.this, WeightLPG.class);
					weight.putExtra("actualProdPrice",actualProdPrice);
					weight.putExtra("consumerNo",consumerNo);
					weight.putExtra("consflag",consFlag);
					weight.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
					weight.putExtra("transationRef",transationRef);
					weight.putExtra("Consumer_Number",Consumer_Number);
					weight.putExtra("CashMemoDate",cashMemoDate);
					weight.putExtra("smartcardno",smartCardNo);						
					weight.putExtra("discount", "0");
					weight.putExtra("eligible_discount", "0");
					weight.putExtra("close_type",close_type);
					weight.putExtra("available_balance",availableBalance);
					weight.putExtra("PaymentVendor",pvendor);
					weight.putExtra("quantity",  quantity);
					weight.putExtra("ucid",  ucid);
					weight.putExtra("paymentflag",  paymentFlag);
					weight.putExtra("payment_type", paymentType);
					startActivity(weight);
					
				}else{
				
				balanceAmount=Float.parseFloat(availableBalance);				
				
				if(paymentType.equalsIgnoreCase("A")){
					
					Intent i = new Intent(context,afterVerify(DisplayActivity.class));
					i.putExtra("actualProdPrice",actualProdPrice);
					i.putExtra("consumerNo",consumerNo);
					i.putExtra("consflag",consFlag);
					i.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
					i.putExtra("transationRef",transationRef);
					i.putExtra("Consumer_Number",Consumer_Number);
					i.putExtra("CashMemoDate",cashMemoDate);
					i.putExtra("smartcardno", smartCardNo);
					i.putExtra("discount", "0");
					i.putExtra("eligible_discount", "0");
					i.putExtra("close_type",close_type);
					i.putExtra("available_balance",availableBalance);
					i.putExtra("PaymentVendor",pvendor);
					i.putExtra("quantity",  quantity);
					i.putExtra("ucid",  ucid);
					i.putExtra("paymentflag",  paymentFlag);
					startActivity(i);
				}
				
				else{
				Intent startPaymentActivity = new Intent(
						context,
						afterVerify(Payment.class));
				startPaymentActivity.putExtra("actualProdPrice",actualProdPrice);
				startPaymentActivity.putExtra("consumerNo",consumerNo);
				startPaymentActivity.putExtra("consflag",consFlag);
				startPaymentActivity.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
				startPaymentActivity.putExtra("transationRef",transationRef);
				startPaymentActivity.putExtra("Consumer_Number",Consumer_Number);
				startPaymentActivity.putExtra("CashMemoDate",cashMemoDate);
				startPaymentActivity.putExtra("smartcardno", smartCardNo);
				startPaymentActivity.putExtra("discount", "0");
				startPaymentActivity.putExtra("eligible_discount", "0");
				startPaymentActivity.putExtra("close_type",close_type);
				startPaymentActivity.putExtra("available_balance",availableBalance);
				startPaymentActivity.putExtra("PaymentVendor",pvendor);
				startPaymentActivity.putExtra("quantity",  quantity);
				startPaymentActivity.putExtra("ucid",  ucid);
				startPaymentActivity.putExtra("paymentflag",  paymentFlag);
				startActivity(startPaymentActivity);}
				
			}}
			}
		} else {
			if(pdcEnabled.equalsIgnoreCase("y") && "n".equalsIgnoreCase(pdcAnswer)){
				
				Intent pdcQuestion =new Intent(CardReaderConsumerPin.this, Pdc_Questions.class);
				pdcQuestion.putExtra("actualProdPrice",actualProdPrice);
				pdcQuestion.putExtra("consumerNo",consumerNo);
				pdcQuestion.putExtra("consflag",consFlag);
				pdcQuestion.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
				pdcQuestion.putExtra("transationRef",transationRef);
				pdcQuestion.putExtra("Consumer_Number",Consumer_Number);
				pdcQuestion.putExtra("CashMemoDate",cashMemoDate);
				pdcQuestion.putExtra("smartcardno",smartCardNo);						
				pdcQuestion.putExtra("discount", "0");
				pdcQuestion.putExtra("eligible_discount", "0");
				pdcQuestion.putExtra("close_type",close_type);
				pdcQuestion.putExtra("available_balance",availableBalance);
				pdcQuestion.putExtra("PaymentVendor",pvendor);
				pdcQuestion.putExtra("quantity",  quantity);
				pdcQuestion.putExtra("ucid",  ucid);
				pdcQuestion.putExtra("paymentflag",  paymentFlag);
				pdcQuestion.putExtra("payment_type", paymentType);
				startActivity(pdcQuestion);
				}
			else{
			if(weightEnabled.equalsIgnoreCase("y")){
				
				Intent weight =new Intent(CardReaderConsumerPin.this, WeightLPG.class);
				weight.putExtra("actualProdPrice",actualProdPrice);
				weight.putExtra("consumerNo",consumerNo);
				weight.putExtra("consflag",consFlag);
				weight.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
				weight.putExtra("transationRef",transationRef);
				weight.putExtra("Consumer_Number",Consumer_Number);
				weight.putExtra("CashMemoDate",cashMemoDate);
				weight.putExtra("smartcardno",smartCardNo);						
				weight.putExtra("discount", "0");
				weight.putExtra("eligible_discount", "0");
				weight.putExtra("close_type",close_type);
				weight.putExtra("available_balance",availableBalance);
				weight.putExtra("PaymentVendor",pvendor);
				weight.putExtra("quantity",  quantity);
				weight.putExtra("ucid",  ucid);
				weight.putExtra("paymentflag",  paymentFlag);
				weight.putExtra("payment_type", paymentType);
				startActivity(weight);
				
			}else{
			balanceAmount=Float.parseFloat(availableBalance);
				
				if(paymentType.equalsIgnoreCase("A")){
					
					Intent i = new Intent(context,afterVerify(DisplayActivity.class));
					i.putExtra("actualProdPrice",actualProdPrice);
					i.putExtra("consumerNo",consumerNo);
					i.putExtra("consflag",consFlag);
					i.putExtra("cashMemoOrinvoiceNo",cashMemoOrinvoiceNo);
					i.putExtra("transationRef",transationRef);
					i.putExtra("Consumer_Number",Consumer_Number);
					i.putExtra("CashMemoDate",cashMemoDate);
					i.putExtra("smartcardno", smartCardNo);
					i.putExtra("discount", "0");
					i.putExtra("eligible_discount", "0");
					i.putExtra("close_type",close_type);
					i.putExtra("available_balance",availableBalance);
					i.putExtra("PaymentVendor",pvendor);
					i.putExtra("quantity",  quantity);
					i.putExtra("ucid",  ucid);
					i.putExtra("paymentflag",  paymentFlag);
					startActivity(i);
				}
				
				else{
					
					Intent startPaymentActivity = new Intent(
							CardReaderConsumerPin.this,
							afterVerify(Payment.class));
					startPaymentActivity.putExtra("actualProdPrice",
							actualProdPrice);
					startPaymentActivity.putExtra("consumerNo",
							consumerNo);
					startPaymentActivity.putExtra("consflag", consFlag);
					startPaymentActivity.putExtra("cashMemoOrinvoiceNo",
							cashMemoOrinvoiceNo);
					startPaymentActivity.putExtra("transationRef",
							transationRef);
					startPaymentActivity.putExtra("Consumer_Number",Consumer_Number);
					startPaymentActivity.putExtra("CashMemoDate",cashMemoDate);
					startPaymentActivity.putExtra("smartcardno", smartCardNo);
					startPaymentActivity.putExtra("discount", "0");
					startPaymentActivity.putExtra("eligible_discount", "0");
					startPaymentActivity.putExtra("close_type",close_type);
					startPaymentActivity.putExtra("available_balance",availableBalance);
					startPaymentActivity.putExtra("PaymentVendor",pvendor);
					startPaymentActivity.putExtra("quantity",  quantity);
					startPaymentActivity.putExtra("ucid",  ucid);
					startPaymentActivity.putExtra("paymentflag",  paymentFlag);
					startActivity(startPaymentActivity);
				}
			
		}}
		}
	}

    /**
     * Online, this reloads the pdcweight settings and runs PostTask, which later calls postResult.
     * Offline, it looks up the typed consumer in the local sync table and, unless the record's
     * status is D or U, continues with startPaymentActivity without contacting the server.
     */
    private void callWebservice(String url) {
    	
    	if(ConnectionDetector.isConnected(this)){
    	// Reloaded on each online call, so the 'm' values left by an offline attempt are replaced.
    	SharedPreferences preferences=getSharedPreferences("pdcweight", 0);
    	pdcEnabled=preferences.getString("Spdc", " ");
    	weightEnabled=preferences.getString("Sweight", " ");
    	// PostTask receives this activity as both context and callback, and shows the wait message
    	// while the request runs.
    	new PostTask(this,getResources().getString(R.string.PleaseWait),this).execute(url);
    	}else{
    		
    		// 'm' matches neither the 'y' check, so the offline route never opens Pdc_Questions or
    		// WeightLPG. These values remain until the next online call reloads the preferences.
    		pdcEnabled="m";
    		weightEnabled="m";
    		
    		SyncDatabaseHelper dh= new SyncDatabaseHelper(this);
    		// Reads the text field directly rather than consumerNo, though both hold the same
    		// trimmed text after a click.
    		ArrayList<SyncData> smap = dh.getSelectedSyncDataItemList(""+consumerNoEt.getText().toString().trim());
    		
        	if(smap.size()>0){
        		// Only the first matching record's status is checked.
        		String status=smap.get(0).getStatus();
        		// D and U give the same already-delivered message and stop there, without opening
        		// any screen.
        		if(status.equals("D")){

					showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), getResources().getString(
                            R.string.AlreadyDelivered),
                            getResources().getString(R.string.Ok));
				}
				else if(status.equals("U")){

					showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), getResources().getString(
                            R.string.AlreadyDelivered),
                            getResources().getString(R.string.Ok));
				}else{
        		
        		if(smap.size()>0){
        		// The offline record supplies price, cash memo number, order number, consumer,
        		// cash memo date and close type. Every other argument is '', so availableBalance
        		// and paymentType keep their values from any earlier verify reply.
        		startPaymentActivity(smap.get(0).getRefillprice(),smap.get(0).getCashmemono(),
        				smap.get(0).getOrderno(),smap.get(0).getConsumerno(),smap.get(0).getCashmemodate()
						,"","",smap.get(0).getCloseType(),"","","","","");
        		}else{
        			showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));
        		}}
        	}else
			showToastMsg(getResources().getString(R.string.PleaseenterConsumerNo));

    	}
		
	}

	/**
	 * Fetches a JSON version document with an HTTP GET on a background thread. It then either
	 * opens Questions with the version or falls back to callVerifyUrl. It needs at least one URL
	 * when executed.
	 */
	public class VersionTask extends AsyncTask {
		private ProgressDialog progDialog;

		/**
		 * Any network or read failure yields null, which handleVersionResult then hands to the
		 * JSON parser.
		 */
		protected String fetchVersion(String... urls) {
			String result = null;
			try {
				HttpResponse response = ((HttpClient) new DefaultHttpClient()).execute(new HttpGet(urls[0]));
				response.getEntity();
				result = CardReaderConsumerPin.readResponse(response);
			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * Dismisses the progress dialog first. It then reads StatuCode and Status at the top
		 * level, and IsPDC and Version from each Data entry, so with several entries the last one
		 * wins.
		 */
		protected void handleVersionResult(String result) {
			String isPdc = null;
			super.onPostExecute(result);
			if (progDialog != null && progDialog.isShowing()) {
				try {
					progDialog.dismiss();
					progDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String status = null;
			String statusCode = null;
			String version = null;
			try {
				// A parse failure is printed and leaves any unread values null. With isPdc or
				// statusCode null, the check below fails and callVerifyUrl runs.
				JSONObject object = new JSONObject(result);
				statusCode = object.getString("StatuCode");
				status = object.getString("Status");
				// The discarded reads still make these keys required: getString throws
				// JSONException when one is absent, which ends the parse at that point.
				object.getString("Message");
				JSONArray jsonArray = object.getJSONArray("Data");
				version = null;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					jsonObject.getString("DistributorCode");
					isPdc = jsonObject.getString("IsPDC");
					jsonObject.getString("LanguageCode");
					jsonObject.getString("RecordsFlag");
					version = jsonObject.getString("Version");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Open the PDC questions only for a successful reply with PDC enabled
			if ("1".equalsIgnoreCase(statusCode) && "Success".equalsIgnoreCase(status) && "Y".equalsIgnoreCase(isPdc)) {
				// For example, StatuCode '1', Status 'success' and IsPDC 'y' open Questions with
				// VERSION set to the version text, or to 'null' if the Version key was missing
				// after IsPDC was read.
				Intent intent = new Intent(CardReaderConsumerPin.this, Questions.class);
				intent.putExtra("VERSION", "" + version);
				startActivity(intent);
			} else {
				callVerifyUrl();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Copies the Object array into a String array so fetchVersion can be typed. A
			// non-String parameter throws ArrayStoreException.
			return fetchVersion(java.util.Arrays.copyOf(params, params.length, String[].class));
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, which the dialog dismissal and startActivity calls need.
			handleVersionResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Style 0 is the spinner. The dialog is not cancelable, so the user waits until
			// handleVersionResult dismisses it.
			progDialog = new ProgressDialog(CardReaderConsumerPin.this);
			progDialog.setMessage(getResources().getString(R.string.LOADING));
			progDialog.setIndeterminate(true);
			progDialog.setProgressStyle(0);
			progDialog.setCancelable(false);
			progDialog.show();
		}
	}

   
}
