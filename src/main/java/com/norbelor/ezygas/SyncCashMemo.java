/*
 * Shows how many locally stored cash memos are in each delivery status, lets the user open each
 * list, download a fresh set of pending memos, or refresh the stored inspection questions. Every
 * button routes through onClick. The clear-sync option empties the sync table and fetches pending
 * memos with Volley, storing each as status P. The PDC option runs a two-step chain through
 * PostTaskNew whose replies arrive in postResult, with requestType naming which step a reply
 * belongs to. setButtonValues recounts the statuses after onCreate and after each download, and
 * onDestroy stops the lazily created Volley queue.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norbelor.ezygas.data.QuestionData;
import com.norbelor.ezygas.data.QuestionDatabaseHelper;
import com.norbelor.ezygas.data.SyncData;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.PostTaskNew;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for all six buttons and its own WebserviceCallback, so
 * PostTaskNew hands replies back to postResult here.
 */
public class SyncCashMemo extends SmartLPG implements View.OnClickListener,WebserviceCallback {
	Button deliveryButton,undeliveryButton,pendingButton,clearSyncButton,syncPdcButton,uploadServerButton;
	SyncDatabaseHelper syncDatabaseHelper;
	private ProgressDialog progDialog;
	SessionManager sessionManager;
	/**
	 * Read once from the session in onCreate and used to build the pending cash memo URL.
	 */
	String distributorCode;
	String responseMessage;
	/**
	 * Only a base value; each clear-sync choice rewrites the whole URL before callingofflineurl
	 * reads it.
	 */
	String pendingCashMemoUrl = "https://api.example/webapi/api/PendingCashMemo?distributorcode=";
	/**
	 * Kept as a field so the choice listener can dismiss the dialog that contains it.
	 */
	AlertDialog alertDialog;
	QuestionDatabaseHelper questionDatabaseHelper;
	ArrayList<QuestionData> questionList;
	/**
	 * Created on the first download and reused afterwards; onDestroy stops it and sets it back to
	 * null.
	 */
	RequestQueue requestQueue;

	// Which web service response postResult is waiting for ("version" or "question")
	String requestType = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.delivery:
				// The codes D, U and P are the same ones setButtonValues counts, and downloaded
				// memos are always stored as P.
				ArrayList<SyncData> deliveryArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("D");
				if (deliveryArrayList.size() > 0) {
					// The STATUS extra tells DisplaySyncDataItems which status to list; the screen
					// opens only when at least one row has that status.
					Intent i = new Intent(SyncCashMemo.this, DisplaySyncDataItems.class);
					i.putExtra("STATUS", "D");
					startActivity(i);
				} else {
					showToastMsg(getResources().getString(R.string.NoDeliveryItem));
				}
				break;
			case R.id.undelivery:
				ArrayList<SyncData> undeliveryArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("U");
				if (undeliveryArrayList.size() > 0) {
					Intent i = new Intent(SyncCashMemo.this, DisplaySyncDataItems.class);
					i.putExtra("STATUS", "U");
					startActivity(i);
				} else {
					showToastMsg(getResources().getString(R.string.NoUnDeliveryItem));
				}
				break;
			case R.id.pending:
				ArrayList<SyncData> pendingArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("P");
				if (pendingArrayList.size() > 0) {
					Intent i = new Intent(SyncCashMemo.this, DisplaySyncDataItems.class);
					i.putExtra("STATUS", "P");
					startActivity(i);
				} else {
					showToastMsg(getResources().getString(R.string.NoPendingItems));
				}
				break;
			case R.id.clearsync:
				// Connectivity is checked here before the choice dialog opens, while the PDC path
				// checks it inside callPDCWebservice.
				if (ConnectionDetector.isConnected(SyncCashMemo.this)) {

					final CharSequence[] items = {getResources().getString(R.string.Totalpendingcashmemos), getResources().getString(R.string.PendingcashmemosSelf)};
					final AlertDialog.Builder alertdialog = new AlertDialog.Builder(SyncCashMemo.this);
					alertdialog.setTitle(getResources().getString(R.string.SelectOption));
					// -1 leaves no item preselected, and a tap acts at once because the dialog has
					// no confirm button.
					alertdialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									// Option 0 sends an empty delboycode, while option 1 fills it
									// with the session's delivery boy code; both keep the same
									// distributor code.
									pendingCashMemoUrl = "https://api.example/webapi/api/PendingCashMemo?distributorcode=" + distributorCode + "&delboycode=";
									// The local rows are deleted before the request is queued, so
									// afterwards the table holds only what this download inserts.
									syncDatabaseHelper.deleteAllSyncItems();
									callingofflineurl();
									break;
								case 1:
									String delBoy = sessionManager.getDeliveryBoyCode();
									pendingCashMemoUrl = "https://api.example/webapi/api/PendingCashMemo?distributorcode=" + distributorCode + "&delboycode=" + delBoy;
									syncDatabaseHelper.deleteAllSyncItems();
									callingofflineurl();
									break;
							}
							// Runs after either choice, closing the dialog once the download has
							// been started.
							alertDialog.dismiss();

						}
					});
					alertDialog = alertdialog.create();
					alertDialog.show();
				} else {
					showCustomAlertDialognew(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));
				}

				break;
			case R.id.syncpdc:
				syncPDC();
				break;
			case R.id.submit_uploadserver2:
				startActivity(new Intent(SyncCashMemo.this, UploadServer.class));
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syncdata);
		init();
		syncDatabaseHelper = new SyncDatabaseHelper(this);
		sessionManager = new SessionManager(this);
		questionDatabaseHelper = new QuestionDatabaseHelper(getApplicationContext());

		sessionManager = new SessionManager(this);
		distributorCode = sessionManager.getDistributorCode();

		setButtonValues();

	}

	@Override
	protected void onDestroy() {
		// Stopping the queue halts its dispatchers when the screen goes away; clearing the field
		// makes a later download build a new queue.
		if (requestQueue != null) {
			requestQueue.stop();
			requestQueue = null;
		}
		super.onDestroy();
	}

	/**
	 * Reads a bare JSON array with underscore-style keys, takes its first three elements with IDs
	 * 0 to 2 and placeholder remarks and date, and inserts each as pending. A JSONException from a
	 * missing key or a short array ends the loop, and rows already inserted stay.
	 */
	public void parsing(String str) {
		try {
			JSONArray jArray = new JSONArray(str);
			showToastMsg("size of arrary==" + jArray.length());
			for (int k = 0; k < 3; k++) {
				JSONObject json_data = jArray.getJSONObject(k);
				SyncData syncData = new SyncData();
				syncData.setID(k + "");
				syncData.setDistributorcode(json_data.getString("Distributor_Code"));
				syncData.setConsumerno(json_data.getString("Consumer_No_"));
				syncData.setConsumername(json_data.getString("Consumer_Name"));
				syncData.setOrderno(json_data.getString("Order_No"));
				syncData.setOrderdate(json_data.getString("Order_Date"));
				syncData.setCashmemono(json_data.getString("Cash_Memo_No"));


				syncData.setCashmemodate(json_data.getString("Cash_Memo_Date"));
				syncData.setRefillquantity(json_data.getString("Refill_Quantity"));
				syncData.setRefillprice(json_data.getString("Refill_Price"));
				syncData.setMobileno(json_data.getString("Mobile_No_"));
				syncData.setEmailaddress(json_data.getString("Email_Address"));
				syncData.setDaccode(json_data.getString("DAC_Code"));
				syncData.setSmartCardno(json_data.getString("SmartCardno"));
				syncData.setStatus("P");
				syncData.setRemarks("Remarks");
				syncData.setDeliverydate("date");
				syncDatabaseHelper.addSyncDataItem(syncData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void callingofflineurl() {
		showProgressDialog();

		// The reply must be an object with StatuCode, Status, Message and a Data array whose
		// element keys contain spaces, unlike the keys parsing reads.
		StringRequest request = new StringRequest(Request.Method.GET, pendingCashMemoUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				String sub = s.length() >= 3 ? s.substring(3) : "";

				String status = null;
				ArrayList<SyncData> importList = new ArrayList<SyncData>();
				try {
					JSONObject jOb = new JSONObject(s);

					String str_statuscode = jOb.getString("StatuCode");
					status = jOb.getString("Status");
					responseMessage = jOb.getString("Message");


					// Rows are collected first and inserted only after every element has parsed.
					JSONArray jArray = jOb.getJSONArray("Data");
					for (int nIndex = 0; nIndex < jArray.length(); nIndex++) {
						SyncData syncData = new SyncData();
						JSONObject json_data = jArray.getJSONObject(nIndex);
						// IDs are 1-based, so the third element gets ID 3.
						syncData.setID(nIndex+1+"");
						syncData.setDistributorcode(json_data.getString("Distributor Code"));


						syncData.setConsumerno(json_data.getString("Consumer No_"));
						syncData.setConsumername(json_data.getString("Consumer Name"));
						syncData.setOrderno(json_data.getString("Order No"));

						syncData.setOrderdate(json_data.getString("Order Date"));
						syncData.setCashmemono(json_data.getString("Cash Memo No"));

						syncData.setCashmemodate(json_data.getString("Cash Memo Date"));
						syncData.setRefillquantity(json_data.getString("Refill Quantity"));
						syncData.setRefillprice(json_data.getString("Refill Price"));
						syncData.setMobileno(json_data.getString("Mobile No_"));
						syncData.setEmailaddress(json_data.getString("Email Address"));
						syncData.setDaccode(json_data.getString("DAC Code"));
						syncData.setSmartCardno(json_data.getString("Smartcard No"));

						syncData.setStatus("P");
						syncData.setRemarks("");
						syncData.setDeliverydate("");
						// Every downloaded row is marked pending with empty remarks and delivery
						// date, and its update flag is set to DP.
						syncData.setUpdate("DP");
						importList.add(syncData);

					}
					for (int nIndex = 0; nIndex < importList.size(); nIndex++) {
						syncDatabaseHelper.addSyncDataItem(importList.get(nIndex));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					status = null;
					responseMessage = e.getMessage();
				}
				dismissProgressDialog();
				// If parsing failed, status is null and the message branch shows the parse error.
				if ("Success".equalsIgnoreCase(status)) {
					showToastMsg(getResources().getString(R.string.SuccessfullyimportedOfflineData));

				} else {
					showToastMsg("" + responseMessage);
				}
				// Counts are refreshed after both success and parse failure; the error listener
				// below does not refresh them.
				setButtonValues();
			}


		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A network or HTTP failure only shows the Volley error and closes the spinner,
				// leaving the already emptied table as it is.
				Toast.makeText(SyncCashMemo.this, "DATA " + volleyError, Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			}

		});
		// The application context keeps the queue from holding this activity.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		// Timeout 100000000 ms (about 27.8 hours), one retry, backoff multiplier 1.0 so the retry
		// waits the same time; cancelling the progress dialog cancels the request.
		request.setRetryPolicy(new DefaultRetryPolicy(100000000, 1, 1.0f));
		requestQueue.add(request);
		// A final copy lets the cancel listener reach the request.
		final StringRequest pendingRequest = request;
		// showProgressDialog builds the spinner as non-cancelable, and it becomes cancelable only
		// here, after the request has been queued.
		progDialog.setCancelable(true);
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest.cancel();
			}
		});
	}

	/**
	 * Called by both Volley listeners; setting the field to null makes any later call do nothing.
	 */
	private void dismissProgressDialog() {
		if (progDialog != null && progDialog.isShowing()) {
			try {
				progDialog.dismiss();
				progDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * requestType must be set before the call so that postResult treats the reply as the version
	 * step.
	 */
	private void syncPDC() {

		String urlparams = "distributorCode=" + sessionManager.getDistributorCode();

		requestType = "version";

		String url = "https://api.example/webapi/api/GetVersionInfo?" + urlparams;
		callPDCWebservice(url);
	}

	private void init() {
		deliveryButton = findViewById(R.id.delivery);
		undeliveryButton = findViewById(R.id.undelivery);
		pendingButton = findViewById(R.id.pending);
		clearSyncButton = findViewById(R.id.clearsync);
		syncPdcButton = findViewById(R.id.syncpdc);
		uploadServerButton = findViewById(R.id.submit_uploadserver2);
		deliveryButton.setOnClickListener(this);
		undeliveryButton.setOnClickListener(this);
		pendingButton.setOnClickListener(this);
		clearSyncButton.setOnClickListener(this);
		syncPdcButton.setOnClickListener(this);
		uploadServerButton.setOnClickListener(this);
	}

	/**
	 * A new dialog replaces the field on every call, so only the latest one can be dismissed
	 * through dismissProgressDialog.
	 */
	private void showProgressDialog() {
		progDialog = new ProgressDialog(SyncCashMemo.this);

		progDialog.setMessage(getResources().getString(R.string.LOADING));
		progDialog.setMessage(getResources().getString(R.string.LOADING));
		progDialog.setIndeterminate(true);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setCancelable(false);

		progDialog.show();
	}

	/**
	 * PostTaskNew receives this activity as its callback, so the reply arrives in postResult; when
	 * offline, only an alert is shown and no reply follows.
	 */
	private void callPDCWebservice(String url) {
		if (ConnectionDetector.isConnected(SyncCashMemo.this)) {
			new PostTaskNew(SyncCashMemo.this, getResources().getString(R.string.LOADING), SyncCashMemo.this).execute(url);
		} else {
			showCustomAlertDialog(getResources().getString(R.string.NETWORK), getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_), getResources().getString(R.string.Ok));

		}
	}

	@Override
	public void postResult(String response) {
		// Version step: the reply decides whether inspection questions are fetched or the stored
		// ones are removed.
		if (requestType.equals("version")) {

			String str_statuscode = null;
			String status = null;
			String isPDC = null;
			try {
				JSONObject jOb = new JSONObject(response);

				// StatuCode is the key as the reply spells it.
				str_statuscode = jOb.getString("StatuCode");
				status = jOb.getString("Status");
				jOb.getString("Message");

				String languageCode = null;
				String distributorCode = null;
				String recordsFlag = null;

				JSONArray jArray = jOb.getJSONArray("Data");
				// Every element overwrites the previous values, so only the last element's fields
				// survive the loop.
				for (int nIndex = 0; nIndex < jArray.length(); nIndex++) {
					JSONObject json_data1 = jArray.getJSONObject(nIndex);


					distributorCode = json_data1.getString("DistributorCode");
					isPDC = json_data1.getString("IsPDC");
					languageCode = json_data1.getString("LanguageCode");
					recordsFlag = json_data1.getString("RecordsFlag");

				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// All three must match; a response that fails to parse leaves the stored questions
			// as they are. isPDC holds the value from the last element of Data.
			if ("1".equalsIgnoreCase(str_statuscode) && "Success".equalsIgnoreCase(status) && "Y".equalsIgnoreCase(isPDC)) {

				// The flag is set before the question list has arrived, so it stays true even if
				// that second request fails.
				sessionManager.setDisplayQuestions(true);
				String langaugecode = "en";
				String urlparams = "insptype=" + "pd" + "&LangaugeCode=" + langaugecode
						+ "&isactive=" + "y";

				String url = "https://api.example/webapi/api/"
						+ "GetInspectionQuetions?" + urlparams;
				// Switched before the call so the next reply is parsed as the question list.
				requestType = "question";
				callPDCWebservice(url);
			} else {
				// Reached when any of the three checks fails, removing all stored questions.
				questionDatabaseHelper.deleteQuestionItem();
			}
		} else if (requestType.equals("question")) {
			// Question step: parses the whole Data array into a new list before touching the
			// database.
			questionList = new ArrayList<QuestionData>();
			try {
				JSONObject jOb = new JSONObject(response);

				JSONArray jArray = jOb.getJSONArray("Data");
				// Each element needs all thirteen keys; one missing key raises JSONException and
				// the early return keeps the old questions.
				for (int nIndex = 0; nIndex < jArray.length(); nIndex++) {
					QuestionData questionData = new QuestionData();
					JSONObject json_data = jArray.getJSONObject(nIndex);
					questionData.setId(json_data.getString("Id"));
					questionData.setQrefno(json_data.getString("QrefNo"));
					questionData.setQtype(json_data.getString("Qtype"));
					questionData.setQdesc(json_data.getString("Qdesc"));
					questionData.setAnscntrltype(json_data.getString("AnsCntrlType"));

					questionData.setCntrlstring(json_data.getString("cntrlString"));
					questionData.setIsmandatory(json_data.getString("IsMandatory"));
					questionData.setRating(json_data.getString("Rating"));
					questionData.setCorrectanswer(json_data.getString("CorrectAnswer"));
					questionData.setLanguagecode(json_data.getString("LanguageCode"));
					questionData.setVersion(json_data.getString("Version"));
					questionData.setIsactive(json_data.getString("Isactive"));
					questionData.setInsptype(json_data.getString("InspType"));

					questionList.add(questionData);

				}


			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// Old questions are cleared only after the whole list has parsed.
			questionDatabaseHelper.deleteQuestionItem();
			for (int nIndex = 0; nIndex < questionList.size(); nIndex++) {
				questionDatabaseHelper.addQuestionItem(questionList.get(nIndex));

			}

		}

	}

	/**
	 * Each label shows the status name with a count, such as four delivered rows giving "Delivery
	 * (4)"; every status is fetched as a full list and only its size is used.
	 */
	public void setButtonValues() {
		ArrayList<SyncData> deliveryArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("D");
		deliveryButton.setText(getResources().getString(R.string.Delivery) + " (" + deliveryArrayList.size() + ")");

		ArrayList<SyncData> undeliveryArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("U");
		undeliveryButton.setText(getResources().getString(R.string.UnDelivery) + " (" + undeliveryArrayList.size() + ")");

		ArrayList<SyncData> pendingArrayList = syncDatabaseHelper.getStatusSelectedSyncDataItemList("P");
		pendingButton.setText(getResources().getString(R.string.Pending) + " (" + pendingArrayList.size() + ")");
	}
}
