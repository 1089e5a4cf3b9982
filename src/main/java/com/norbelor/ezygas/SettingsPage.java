/*
 * Registers this device with the server from a settings form and caches the server's answers
 * locally. onCreate fills the form, using SessionManager values when the device is already
 * registered, and records the device IMEI. onClick reads and validates the fields, then starts a
 * Volley lookup of distributor credentials. Whatever that lookup returns, its callback builds the
 * registration URL with bindUrl, sends it through PostTask, and postResult acts on the
 * '#'-separated reply. Replies A and 2 store cylinder settings in the pdcweight preferences and
 * may call getQuestion, which replaces the stored inspection questions and can open MainMenu;
 * these steps pass state through instance fields, so bindUrl and postResult depend on onClick
 * having run first.
 */
package com.norbelor.ezygas;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.PDC.Question;
import com.norbelor.ezygas.PDC.RegisterDataSource;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPage extends SmartLPG implements View.OnClickListener,
		WebserviceCallback {
	/**
	 * Device ID sent with the registration; it is set in onCreate and read again in onClick while
	 * it is still null.
	 */
	String imei;
	String aggregatorId;
	private Button submit;
	private EditText urlEt;
	private EditText apiKeyEt;
	private EditText delBoyCodeEt;
	private EditText delBoyMNoEt;
	private EditText distributorCodeEt;
	String url;
	String apiKey;
	String deliveryBoyCode;
	String deliveryBoyMobileNo;
	String distributorCode;
	SessionManager session;
	ProgressDialog progressDialog;
	String spdc;
	String weight;
	String expiry;
	String minValue;
	String maxValue;
	String pdcVersion;
	String appVersion;
	private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 100;
	String message;
	String mId;
	String statusCode;
	String distributorName;
	String questionId;
	String questionDesc;
	String correctAnswer;
	/**
	 * Set to 1 only by reply A when spdc is Y. Nothing resets it, so it stays 1 for the rest of
	 * this activity and makes JSON_PARSE_DATA_AFTER_WEBCALLQ open MainMenu.
	 */
	int mainMenuFlag;
	/**
	 * Static, so one Volley queue serves every instance of this screen and both of its requests.
	 */
	private static RequestQueue sharedRequestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);

		// Runtime permission requests exist from API 23. The request is asynchronous, so the IMEI
		// read below can run before the user answers and fail, which is why onClick tries the read
		// again.
		if (Build.VERSION.SDK_INT >= 23) {
			checkAndRequestPermissions();
		}

		//To get Version of the app
		PackageManager manager = getPackageManager();
		PackageInfo info = null;

		try {
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appVersion = info.versionName;
		session = new SessionManager(this);

		urlEt = findViewById(R.id.lpgurl);
		apiKeyEt = findViewById(R.id.api_key);
		delBoyCodeEt = findViewById(R.id.delivery_boycode);
		delBoyMNoEt = findViewById(R.id.delivery_boymno);
		distributorCodeEt = findViewById(R.id.distributor_code);

		submit=findViewById(R.id.submit);

		urlEt.setEnabled(false);
		// An unregistered device sees this default URL in a locked field; onClick still reads the
		// URL from the disabled field.
		urlEt.setText("https://portal.example/cyldel/");
		submit.setOnClickListener(this);

		// For a registered device every field is reloaded from the session and the URL becomes
		// editable.
		if (session.isUserReg()) {
			urlEt.setEnabled(true);
			urlEt.setText(session.getURL());
			apiKeyEt.setText(session.getApiKey());
			delBoyCodeEt.setText(session.getDeliveryBoyCode());
			delBoyMNoEt.setText(session.getDeliveryBoyMNo());
			distributorCodeEt.setText(session.getDistributorCode());
          	}
		session = new SessionManager(this);

		try {
			TelephonyManager telephonyManager = (TelephonyManager) SettingsPage.this
					.getSystemService(Context.TELEPHONY_SERVICE);

			imei = telephonyManager.getDeviceId();
			session.setImei(imei);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If getDeviceId threw above, setImei was skipped and this falls back to the IMEI saved in
		// the session on an earlier run.
		try {
			imei = session.getImei();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after the default back handling. Reply A on an unregistered device sets the same
		// static flag.
		Constants.SETTINGSPAGE_BACKPRESSED = true;
	}

	/**
	 * Built lazily on the application context so that the long-lived queue does not hold on to
	 * this activity.
	 */
	private static RequestQueue getSharedRequestQueue(Context context) {
		if (sharedRequestQueue == null) {
			sharedRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return sharedRequestQueue;
	}

	/**
	 * Looks up MID, aggregator ID and distributor name for distributorCode, so distributorCode
	 * must be set before this runs. Its answer, or its failure, then sends the registration.
	 */
	private void JSON_DATA_WEB_CALL() {

		// distributorCode is the form value as onClick read it, concatenated into the query as
		// typed.
		String REQUEST_URL ="Aadhar/GetDistAadharCredentials?DistCode="+distributorCode+"&MID=&IsActive=y&GatewayFlag=MOSB";

		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://portal.example/webapi/api/" + REQUEST_URL,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The response carries merchant credentials, so its body is not logged
						Log.i("activationresponse", "response received");
						try {
							JSON_PARSE_DATA_AFTER_WEBCALL(response);
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
						// Registration is sent after the lookup even when parsing failed; mId and
						// aggregatorId then keep whatever they held before.
						callWebservice(bindUrl());
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(getApplicationContext(), "Data can not load", Toast.LENGTH_SHORT).show();
						Log.i("error", "" + volleyError.toString());
						// A failed lookup also goes on to registration, with mId and aggregatorId
						// unchanged.
						callWebservice(bindUrl());

					}
				}) {

			// Volley reads getParams only for POST and PUT bodies, so this empty map leaves the
			// GET unchanged.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}

		};

		RequestQueue requestQueue
				= getSharedRequestQueue(this);
		// A 20000 ms timeout with zero retries gives a single attempt, and the response is never
		// served from cache.
		stringRequest.setShouldCache(false);
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	public void JSON_PARSE_DATA_AFTER_WEBCALL(String result) throws JSONException {
		JSONObject jsonObj = new JSONObject(result);
		// A missing StatuCode or Data key throws JSONException, which the listener turns into a
		// toast before it registers anyway.
		statusCode=jsonObj.getString("StatuCode");
		if(statusCode.equals("1")){
			JSONArray array = jsonObj.getJSONArray("Data");

			// Each entry overwrites the fields and the projectdetails keys, so with several
			// entries the last one wins. An empty Data array writes nothing, not even SPStatus.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);

				mId=jo.getString("MID");
				aggregatorId=jo.getString("AggregatorId");
				distributorName=jo.getString("distname");

				SharedPreferences sharedpreferences = getSharedPreferences("projectdetails", 0);
				//Creating editor to store values to shared preferences
				SharedPreferences.Editor editor = sharedpreferences.edit();
				//Adding values to editor
				editor.putString("M_ID", mId);
				editor.putString("Agreegator_ID", aggregatorId);
				editor.putString("SPStatus", statusCode);
				editor.putString("SPDistributor_Name",distributorName);
				//Saving values to editor
				editor.commit();
			}
		} else if(statusCode.equals("0")){

			SharedPreferences sharedpreferences = getSharedPreferences("projectdetails", 0);
			//Creating editor to store values to shared preferences
			SharedPreferences.Editor editor = sharedpreferences.edit();
			//Adding values to editor
			editor.putString("SPStatus", statusCode);
			//Saving values to editor
			editor.commit();

		}else{

			SharedPreferences sharedpreferences = getSharedPreferences("projectdetails", 0);
			//Creating editor to store values to shared preferences
			SharedPreferences.Editor editor = sharedpreferences.edit();
			//Adding values to editor
			editor.putString("SPStatus", statusCode);

			//Saving values to editor
			editor.commit();

		}
	}

	/**
	 * Uses url, imei and distributorCode as onClick left them. For url base/, imei 123,
	 * distributor D1 and version 2.0 on an unregistered device it yields
	 * base/registerdevice.aspx?&imei=123&flag=N&status=&name=&merchant=D1&AppVersion=2.0.
	 */
	public String bindUrl() {
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append(url);
		sb.append("registerdevice.aspx?");
		sb.append("&imei=" + imei + "");
		// N is sent for a first registration, and V once the session marks the device as
		// registered.
		if (!session.isUserReg()) {
			sb.append("&flag=N");
		} else {
			sb.append("&flag=V");
		}
		sb.append("&status=");
		sb.append("&name=");
		sb.append("&merchant=" + distributorCode + "");
		sb.append("&AppVersion=" + appVersion + "");
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		// The fields are read at click time and kept in instance fields that bindUrl and the later
		// callbacks use.
		url = urlEt.getText().toString();
		apiKey = apiKeyEt.getText().toString();
		deliveryBoyCode = delBoyCodeEt.getText().toString();
		deliveryBoyMobileNo = delBoyMNoEt.getText().toString();
		distributorCode = distributorCodeEt.getText().toString();

		// Tries the IMEI read again when onCreate could not get one.
		if (imei == null) {
			try {
				imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				session.setImei(imei);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (isValidate()) {
			JSON_DATA_WEB_CALL();
		}
	}

	/**
	 * Checks the URL, delivery boy code and distributor code in that order and toasts only the
	 * first empty one. A whitespace-only value counts as empty; the API key and mobile number are
	 * not checked.
	 */
	private boolean isValidate() {
		boolean flag = false;
		if (url.trim().equals("")) {
			showToastMsg(getResources().getString(R.string.PleaseenterUrl));
		} else if (deliveryBoyCode.trim().equals("")) {
			showToastMsg(getResources().getString(R.string.PleaseenterDeliveryBoyCode));
		} else if (distributorCode.trim().equals("")) {
			showToastMsg(getResources().getString(
					R.string.PleaseenterDistributorCode));
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Without a connection only an alert is shown and no reply comes back. Otherwise this activity
	 * is handed to PostTask as the callback whose postResult handles the reply.
	 */
	private void callWebservice(String url) {
		if (ConnectionDetector.isConnected(SettingsPage.this)) {
			PostTask task = new PostTask(SettingsPage.this, getApplicationContext()
					.getString(R.string.PleaseWait), SettingsPage.this);
			task.execute(url);
		} else {
			showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));			
		}

	}

	@Override
	public void postResult(String result) {
		// Any exception here, such as a null result or a reply with fewer than three '#' fields,
		// lands in the catch below, which shows the raw reply in an error dialog.
		try {
			String[] sa = result.split("#");
			String s = sa[0];
			String v = sa[1];
			String m = sa[2];
			if (s.equalsIgnoreCase("SUC")) {
				// Runs for every SUC reply, including rejected, blocked and pending codes. mId and
				// aggregatorId are what the credentials lookup before it parsed, or null if it
				// found none.
				session.storeSettingsData(url, deliveryBoyCode, distributorCode,mId,aggregatorId);
				switch (v.trim()) {
				case "1": // Success
					showToastMsg(getResources().getString(
							R.string.Successfullyregistered));
					finish();

					break;

				case "2": { // Already Registered
					showToastMsg(getResources().getString(
							R.string.Alreadyregistered));

					progressDialog = new ProgressDialog(SettingsPage.this);
					progressDialog.setMessage(getResources().getString(
							R.string.PleaseWait));
					progressDialog.show();
					// Reply 2 must carry at least ten '#' fields, and sa[3] is not read. Index 4
					// onward holds spdc, weight, expiry, min, max and version, stored under the
					// same pdcweight keys that reply A uses.
					spdc = sa[4];
					weight = sa[5];
					expiry = sa[6];
					minValue = sa[7];
					maxValue = sa[8];
					pdcVersion = sa[9];
					SharedPreferences sharedpreferencesPdc = getSharedPreferences("pdcweight",	0);
					SharedPreferences.Editor editor = sharedpreferencesPdc.edit();
					editor.putString("Spdc", spdc);
					editor.putString("Sweight", weight);
					editor.putString("Sexp", expiry);
					editor.putString("Smin", minValue);
					editor.putString("Smax", maxValue);
					editor.putString("Sversion", pdcVersion);
					editor.commit();

					// mainMenuFlag is not set here, so unless an earlier reply A set it, loading
					// the questions does not open MainMenu.
					getQuestion();

					break;
				}

				case "N": // Device does not exist.
					showToastMsg(getResources().getString(
							R.string.Devicedoesnotexists));

					finish();

					break;

				case "R": // Device is Rejected.
					showToastMsg(getResources().getString(R.string.Rejected));

					finish();
					break;

				case "B": // Device is Blocked.
					showToastMsg(getResources().getString(
							R.string.BlockedDevice));

					finish();
					break;

				case "P": // Device Activation is Pending.
					showToastMsg(getResources().getString(
							R.string.ActivationPending));

					finish();
					break;

				// finish() only schedules the close, so the rest of this case still runs.
				case "A": {
					finish();

					spdc = sa[4];
					weight = sa[5];
					expiry = sa[6];
					minValue = sa[7];
					maxValue = sa[8];
					pdcVersion = sa[9];
					SharedPreferences sharedpreferences = getSharedPreferences("pdcweight",	0);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("Spdc", spdc);
					editor.putString("Sweight", weight);
					editor.putString("Sexp", expiry);
					editor.putString("Smin", minValue);
					editor.putString("Smax", maxValue);
					editor.putString("Sversion", pdcVersion);
					editor.commit();
					// Example: a registered device with sa[4] Y gets mainMenuFlag 1, fetches the
					// questions, then opens MainMenu. Any other spdc opens MainMenu at once. An
					// unregistered device sets the back flag and finishes.
					if (session.isUserReg()) {
						if(spdc.equalsIgnoreCase("Y")) {
							mainMenuFlag=1;
							progressDialog = new ProgressDialog(SettingsPage.this);
							progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
							progressDialog.show();
							getQuestion();
						} else {
							Intent i = new Intent(SettingsPage.this, MainMenu.class);
							startActivity(i);
						}
					} else {
						Constants.SETTINGSPAGE_BACKPRESSED = true;
						finish();
					}

					break;
				}
				// An unknown code shows the third reply field as the message and closes the
				// screen.
				default:
					
					showToastMsg(m);
					finish();
					break;
				}

			} else {

				// A status other than SUC shows the whole raw reply.
				showCustomResponseAlertDialog(getResources().getString(R.string.Errort), ""
						+ result, getResources().getString(R.string.Ok));

			}
		} catch (Exception e) {
			showCustomResponseAlertDialog(getResources().getString(R.string.Errort), ""
					+ result, getResources().getString(R.string.Ok));

		}
	}

	/**
	 * Callers must create and show progressDialog first, because both listeners dismiss it.
	 */
	private void getQuestion() {
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				"https://portal.example/webapi/api/GetInspectionQuetions?insptype=pd&LangaugeCode=en&isactive=y",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String compInfo = response;
						Log.i("activationresponse", "" + compInfo);
						progressDialog.dismiss();
						try {
							JSONObject resultObj = new JSONObject(response);
							Log.i("jsonobject", "" + response);
							String resultStatusCode = String.valueOf(resultObj.getString("StatuCode"));
							message = String.valueOf(resultObj.getString("Message"));
							String vReultStatusCode = String.valueOf(1);

							// SMessage is stored whatever the status. Only status 1 goes on to
							// replace the stored questions; for any other status this screen stays
							// open.
							SharedPreferences sharedpreferencesPdc = getSharedPreferences("pdcweight",	0);
							SharedPreferences.Editor editorPDC = sharedpreferencesPdc.edit();
							editorPDC.putString("SMessage", message);
							editorPDC.commit();

							if (resultStatusCode.equals(vReultStatusCode)) {
								try {
									JSON_PARSE_DATA_AFTER_WEBCALLQ(response);
								} catch (JSONException e) {
									Toast.makeText(SettingsPage.this, " "+e, Toast.LENGTH_SHORT).show();
									finish();
									e.printStackTrace();
								}

							}
						} catch (JSONException e) {

							Toast.makeText(SettingsPage.this, " "+e, Toast.LENGTH_SHORT).show();
							finish();

							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A network failure closes the screen after the toast and leaves the
						// stored questions as they were.
						progressDialog.dismiss();
						Toast.makeText(SettingsPage.this,"DATA "+ volleyError, Toast.LENGTH_LONG).show();
						finish();
					}
				});
		RequestQueue requestQueue
				= getSharedRequestQueue(this);
		// 20000 ms timeout with one retry.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		requestQueue.add(stringRequest);
	}

	/**
	 * Deletes every stored question before inserting the new list, so the table mirrors the latest
	 * response. A missing Id, Qdesc or CorrectAnswer throws to getQuestion, which toasts and
	 * finishes, and the entries inserted before it stay.
	 */
	public void JSON_PARSE_DATA_AFTER_WEBCALLQ(String result) throws JSONException {

		JSONObject jsonObject = new JSONObject(result);
		JSONArray array = jsonObject.getJSONArray("Data");
		RegisterDataSource registerDataSource=new RegisterDataSource(this);
		registerDataSource.open();
		registerDataSource.deleteAllQuestions();
		registerDataSource.open();
		for (int i = 0; i < array.length(); i++) {
			Question question=new Question();
			JSONObject jo = array.getJSONObject(i);
			questionId=jo.getString("Id");
			questionDesc=jo.getString("Qdesc");
			correctAnswer=jo.getString("CorrectAnswer");
			question.setCorrectAnswer(correctAnswer);
			question.setQrefNo(questionId);
			question.setQdesc(questionDesc);
			registerDataSource.insertQuestion(question);


			// Runs on each pass; with an empty Data array this method never calls finish().
			finish();
		}
		registerDataSource.close();
		if(mainMenuFlag==1) {
			Intent i = new Intent(SettingsPage.this, MainMenu.class);
			startActivity(i);
		}
	}

	/**
	 * Collects each listed permission that is not yet granted and requests them together under
	 * REQUEST_ID_MULTIPLE_PERMISSIONS. It returns false when a request was made, and true when
	 * everything is granted or a check threw; onCreate ignores the result.
	 */
	private boolean checkAndRequestPermissions() {
		try {
			int readPhoneState = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE);
			int internetAccess = ContextCompat.checkSelfPermission(this,
					Manifest.permission.INTERNET);
			int networkState = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_NETWORK_STATE);
			int readSdcard = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeSdcard = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readCoarseLocation = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			int readFineLocation = ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int recordaudio = ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO);
			int modifyaudio = ContextCompat.checkSelfPermission(this,
					Manifest.permission.MODIFY_AUDIO_SETTINGS);
			int mountUnmountFilesystems = ContextCompat.checkSelfPermission(this,
					Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
			int bluetoothuse = ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH);
			int bluetoothAdminuse = ContextCompat.checkSelfPermission(this,
					Manifest.permission.BLUETOOTH_ADMIN);
			int writesetting = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_SETTINGS);
			int vibrateUse = ContextCompat.checkSelfPermission(this,
					Manifest.permission.VIBRATE);
			int cameraPermission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA);
			int installPermission =  ContextCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES);



			List<String> listPermissionsNeeded = new ArrayList<String>();

			if (internetAccess != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded
						.add(Manifest.permission.INTERNET);
			}

			if (networkState != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
			}
			if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (readCoarseLocation != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if (readFineLocation != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if (readSdcard != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (writeSdcard != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (recordaudio != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
			}
			if (modifyaudio != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
			}
			if (mountUnmountFilesystems != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
			}
			if (bluetoothuse != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
			}
			if (bluetoothAdminuse != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
			}
			if (writesetting != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.WRITE_SETTINGS);
			}
			if (vibrateUse != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.VIBRATE);
			}
			if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.CAMERA);
			}
			if (installPermission != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
			}
			if (!listPermissionsNeeded.isEmpty()) {
				ActivityCompat
						.requestPermissions(
								this,
								listPermissionsNeeded
										.toArray(new String[listPermissionsNeeded
												.size()]),
								REQUEST_ID_MULTIPLE_PERMISSIONS);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
