package com.norbelor.ezygas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norbelor.ezygas.data.ImageData;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.data.IssueSmartcardData;
import com.norbelor.ezygas.data.IssueSmartcardDatabaseHelper;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.OfflineUndeliveryData;
import com.norbelor.ezygas.data.OfflineUndeliveryDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.PostTaskPost;
import com.norbelor.ezygas.utils.RestMethods;
import com.norbelor.ezygas.utils.WebserviceCallback;
import com.norbelor.ezygas.utils.WebserviceCallbackPost;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads four queues of offline records (delivery, undelivery, PDC images and issued smartcards)
 * one item at a time. Each queue keeps the next index and a count, and each server response starts
 * the call for the next item, so only one request per queue is in flight.
 */
public class UploadServer extends SmartLPG implements View.OnClickListener,
		WebserviceCallback, WebserviceCallbackPost {

	/** UI References **/
	Button submitDeliveryButton;
	Button submitNonDeliveryButton;
	Button submitPdcButton;
	Button submitSmartcardIssueButton;

	/** To display progress while making data connect **/
	private ProgressDialog progDialog;

	/** To store the Delivery offline items list **/
	ArrayList<OfflineData> offlineDeliveryItems;
	OfflineData currentDeliveryItem;
	OfflineDatabaseHelper deliveryDbHelper;
	/**
	 * Index of the next delivery item to send. It is advanced right after that item's request is
	 * started.
	 */
	int deliveryIndex = 0;
	int deliveryItemCount;

	/** To store the UnDelivery offline items list **/
	ArrayList<OfflineUndeliveryData> offlineUndeliveryItems;
	OfflineUndeliveryData currentUndeliveryItem;
	OfflineUndeliveryDatabaseHelper undeliveryDbHelper;
	int undeliveryIndex = 0;
	int undeliveryItemCount;

	/** To store the PDC items list **/
	ArrayList pdcItems;
	int pdcIndex = 0;
	int pdcItemCount = 0;
	ImageDatabaseHelper imageDbHelper;
	String currentPdcId = "";

	/** To store the SmartCard items list **/
	ArrayList<IssueSmartcardData> smartcardItems;
	IssueSmartcardData currentSmartcardItem;
	IssueSmartcardDatabaseHelper smartcardDbHelper;
	int smartcardIndex = 0;
	int smartcardItemCount;
	/**
	 * Set by the delivery and undelivery buttons before the first call. FailedPostTask reads it to
	 * choose how to handle the response, since both queues share that task.
	 */
	String uploadType = "";
	String currentSmartcardId = "";

	/**
	 * Finish the activity when the home action is broadcast
	 **/
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	// //////////////////////////////////////
	/**
	 * WEBSERVICE CALLS
	 **/
	// //////////////////////////////////////

	/**
	 * Post the PDC parameters to the given webservice method
	 * 
	 * @param params
	 *            - Parameters
	 * @param methodName
	 *            - Webservice Url
	 */
	private void callPDCWebservice(JSONObject params, String methodName) {
		// Without a connection no task starts and no callback arrives. The queue stops with no
		// message, even though the caller still advances pdcIndex.
		if (ConnectionDetector.isConnected(this)) {
			PostTaskPost task = new PostTaskPost(this, methodName, this);
			task.execute(params);
		}
	}

	/**
	 * Make Delivery webservice call
	 */
	private void callDeliveryWebservice() {
		if (deliveryIndex < deliveryItemCount) {
			currentDeliveryItem = offlineDeliveryItems.get(deliveryIndex);

			// The response handler for this request calls callDeliveryWebservice again, which
			// chains the uploads.
			new FailedPostTask(this).execute(currentDeliveryItem.getUrl());
			deliveryIndex++;
		} else {
			showToastMsg(getResources().getString(
					R.string.DataUploadtoServerSuccessfully));
		}
	}

	/**
	 * Make UnDelivery webservice call
	 */
	private void callUnDeliveryWebservice() {
		if (undeliveryIndex < undeliveryItemCount) {
			currentUndeliveryItem = offlineUndeliveryItems.get(undeliveryIndex);

			new FailedPostTask(this).execute(currentUndeliveryItem.getUrl());
			undeliveryIndex++;
		} else {
			showToastMsg(getResources().getString(
					R.string.DataUploadtoServerSuccessfully));
		}
	}

	/**
	 * Start the PDC Webservice upload
	 */
	private void submitPDC() {
		if (pdcIndex < pdcItemCount) {
			ImageData imageItem = (ImageData) pdcItems.get(pdcIndex);
			currentPdcId = imageItem.getId();

			// If the stored parameters are not valid JSON, params stays null and is still posted.
			JSONObject params = null;
			try {
				params = new JSONObject(imageItem.getImg_param());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callPDCWebservice(params, imageItem.getImg_method());
			pdcIndex++;
		} else {
			showToastMsg(getResources().getString(
					R.string.DataUploadtoServerSuccessfully));
		}
	}

	/**
	 * Show progressbar with message
	 */
	private void showProgressDialog() {
		// A new dialog is created on every call. dismissProgressDialog nulls the field, so only
		// the latest one is tracked.
		progDialog = new ProgressDialog(this);
		progDialog.setIndeterminate(true);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	/**
	 * Dismiss the progress dialog
	 */
	private void dismissProgressDialog() {
		// Dismissing only a dialog that is showing avoids errors when a response arrives after the
		// dialog has already gone.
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
	 * Posts the url of an offline delivery or undelivery item to the server
	 * and handles the response.
	 */
	public class FailedPostTask extends AsyncTask<String, Void, String> {
		private Context context;
		private ProgressDialog progDialog;

		/**
		 * Initilize the context
		 * 
		 * @param context
		 *            - Context in which the task is executing
		 */
		public FailedPostTask(Context context) {
			this.context = context;
		}

		/**
		 * Before doing background operation the function will be executed to
		 * perform pre operation tasks
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * with the help of restmethods class, the function will
		 * get the response by posting the url to server
		 * 
		 * @param urlstring
		 *            - Webservice url to post
		 * @return The response from the web service
		 */
		protected String postToServer(String... urlstring) {
			return RestMethods.WSPost(urlstring[0]);
		}

		/**
		 * Handles the response returned from postToServer on the UI thread
		 * after the background computation has finished
		 * 
		 * @param response
		 *            - The response from the webservice call
		 */
		protected void handleResult(String response) {
			super.onPostExecute(response);
			// The dialog is closed before the response is parsed, so it also closes when the
			// response is null or unrecognised.
			dismissProgressDialog();

			if (uploadType.equals("delivery")) {
				// A null response ends the chain with no message and leaves the item in the table.
				if (response != null) {
					// The response is '#'-separated. Field 0 is the status and field 1 is the
					// code, e.g. "SUC#3" gives status "SUC" and code "3".
					String[] values = response.split("#");
					if (values[0].equalsIgnoreCase("SUC")) {
						// Delivery status code
						switch (response.split("#")[1].trim()) {
						// Codes 3, 4 and 5 are handled identically. The item is deleted, the list
						// and count are reloaded from the database, the button label is refreshed,
						// and the next item is sent.
						case "3":
							deleteDeliveryOfflineDataItem();
							offlineDeliveryItems = deliveryDbHelper
									.getOfflineItemList();
							deliveryItemCount = offlineDeliveryItems.size();
							deliveryIndex--;
							submitDeliveryButton.setText(getResources()
									.getString(R.string.UploadDelivery)
									+ " ("
									+ deliveryItemCount
									+ ")");

							callDeliveryWebservice();
							break;
						case "4":
							deleteDeliveryOfflineDataItem();
							offlineDeliveryItems = deliveryDbHelper
									.getOfflineItemList();
							deliveryItemCount = offlineDeliveryItems.size();
							deliveryIndex--;
							submitDeliveryButton.setText(getResources()
									.getString(R.string.UploadDelivery)
									+ " ("
									+ deliveryItemCount
									+ ")");

							callDeliveryWebservice();
							break;
						case "5":
							deleteDeliveryOfflineDataItem();
							offlineDeliveryItems = deliveryDbHelper
									.getOfflineItemList();
							deliveryItemCount = offlineDeliveryItems.size();
							deliveryIndex--;
							submitDeliveryButton.setText(getResources()
									.getString(R.string.UploadDelivery)
									+ " ("
									+ deliveryItemCount
									+ ")");

							callDeliveryWebservice();
							break;
						// Codes D and E delete the item and show a message but do not call the
						// next item. The rest of the queue waits for another tap.
						case "D":
							deleteDeliveryOfflineDataItem();

							Toast toast = Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.InvalidSystemDate),
									Toast.LENGTH_LONG);
							toast.show();
							break;
						case "E":
							deleteDeliveryOfflineDataItem();

							Toast alreadyToast = Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.AlreadyDelivered),
									Toast.LENGTH_LONG);
							alreadyToast.show();
							break;
						// Any other success code keeps the item in the table and moves on to the
						// next one.
						default:
							callDeliveryWebservice();
						}
					} else {
						callDeliveryWebservice();
					}
				}
			} else if (uploadType.equals("nondelivery")) {
				if (response != null) {
					String value = response.split("#")[0];
					if (value.equalsIgnoreCase("SUC")) {
						// Success Status code
						switch (response.split("#")[1].trim()) {
						// Only code 2 deletes the item and continues. Any other success code ends
						// the chain.
						case "2":
							deleteUnDeliveryOfflineDataItem();
							offlineUndeliveryItems = undeliveryDbHelper
									.getOfflineItemList();
							undeliveryItemCount = undeliveryDbHelper
									.getOfflineItemList().size();
							undeliveryIndex--;
							submitNonDeliveryButton.setText(getResources()
									.getString(R.string.UploadUnDelivery)
									+ " (" + undeliveryItemCount + ")");
							
							callUnDeliveryWebservice();
							break;
						}
					} else if (value.equalsIgnoreCase("CASH MEMO NOT AVAILABLE")) {
						deleteUnDeliveryOfflineDataItem();
						offlineUndeliveryItems = undeliveryDbHelper
								.getOfflineItemList();
						undeliveryItemCount = offlineUndeliveryItems.size();
						undeliveryIndex--;
						callUnDeliveryWebservice();
					} else {
						callUnDeliveryWebservice();
					}
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return postToServer(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
	}

	/**
	 * Delete DELIVERY records from offline table
	 */
	public void deleteDeliveryOfflineDataItem() {
		// A fresh helper is built on the application context. It shadows the field of the same
		// name.
		OfflineDatabaseHelper deliveryDbHelper = new OfflineDatabaseHelper(
				getApplicationContext());
		// currentDeliveryItem must still be the item whose response is being handled. This holds
		// because only one request runs at a time.
		deliveryDbHelper.deleteOfflineItem(currentDeliveryItem.getID());

		// Update the final process status in sync database
		String consumerNumber = currentDeliveryItem.getConsumerNo();

		SyncDatabaseHelper syncDbHelper = new SyncDatabaseHelper(this);
		syncDbHelper.updateFinalStatus(consumerNumber);
	}
	
	/**
	 * Delete UNDELIVERY records from offline table
	 */
	public void deleteUnDeliveryOfflineDataItem() {
		OfflineUndeliveryDatabaseHelper undeliveryDbHelper = new OfflineUndeliveryDatabaseHelper(
				getApplicationContext());
		undeliveryDbHelper.deleteOfflineItem(currentUndeliveryItem.getID());

		// Update the final process status in sync database
		String consumerNumber = currentUndeliveryItem.getConsumerNo();

		SyncDatabaseHelper syncDbHelper = new SyncDatabaseHelper(this);
		syncDbHelper.updateFinalStatus(consumerNumber);
	}

	/**
	 * Initialize the UI elements
	 */
	private void init() {
		submitDeliveryButton = findViewById(R.id.submit_delivery); // Delivery Offline Data
		submitNonDeliveryButton = findViewById(R.id.submit_non_delivery); // UnDelivery Offline Data
		submitPdcButton = findViewById(R.id.submit_pdc); // PDC Images
		submitSmartcardIssueButton = findViewById(R.id.submit_smartcardissue); // Issue SmartCard
		submitDeliveryButton.setOnClickListener(this);
		submitNonDeliveryButton.setOnClickListener(this);
		submitPdcButton.setOnClickListener(this);
		submitSmartcardIssueButton.setOnClickListener(this);

		deliveryDbHelper = new OfflineDatabaseHelper(this); // Delivery
		undeliveryDbHelper = new OfflineUndeliveryDatabaseHelper(this); // UnDelivery
	}

	/**
	 * Handle the click events on the UI elements
	 * 
	 * @param v
	 *            - View clicked
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_delivery:
			// Upload delivery offline data items
			uploadType = "delivery";
			deliveryIndex = 0;
			
			// Get offline delivery items
			offlineDeliveryItems = deliveryDbHelper.getOfflineItemList();

			// Get the count of deliveryItems
			deliveryItemCount = offlineDeliveryItems.size();

			// With an empty queue no request is made and only the no-data message is shown.
			if (deliveryItemCount > 0) {
				callDeliveryWebservice();
			} else {
				showToastMsg(getResources().getString(
						R.string.NoDatatoUploadServer));
			}
			break;
		case R.id.submit_non_delivery:
			// Upload UnDelivery offline data items
			uploadType = "nondelivery";
			undeliveryIndex = 0;
			
			// Get offline UnDelivery items
			offlineUndeliveryItems = undeliveryDbHelper.getOfflineItemList();

			// Get the count of UnDeliveryItems
			undeliveryItemCount = undeliveryDbHelper.getOfflineItemList().size();

			if (undeliveryItemCount > 0) {
				callUnDeliveryWebservice();
			} else {
				showToastMsg(getResources().getString(
						R.string.NoDatatoUploadServer));
			}
			break;
		case R.id.submit_pdc:
			// Upload the PDC images
			imageDbHelper = new ImageDatabaseHelper(this);

			// Get pdc images
			pdcItems = imageDbHelper.getImageItemList();

			// Get the count of PDC Items
			pdcItemCount = pdcItems.size();
			pdcIndex = 0;

			if (pdcItemCount > 0) {
				submitPDC();
			} else {
				showToastMsg(getResources().getString(
						R.string.NoDatatoUploadServer));
			}
			break;
		case R.id.submit_smartcardissue:
			// Upload the issue smartcard items
			smartcardDbHelper = new IssueSmartcardDatabaseHelper(this);

			// Get issue smartcard items
			smartcardItems = smartcardDbHelper.getSmartcardItemList();

			// Get the count of issue smartcard items
			smartcardItemCount = smartcardItems.size();
			smartcardIndex = 0;

			// With no items nothing happens and no message is shown.
			if (smartcardItemCount > 0) {
				callIssueSmartcardWebservice();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploadserver);

		// Initialize the UI and other controls
		init();
		
		// Delete previous offline data records
		deliveryDbHelper.deletePreviousRecords();
		undeliveryDbHelper.deletePreviousRecords();
		
		// Get offline data items
		offlineDeliveryItems = deliveryDbHelper.getOfflineItemList();

		// Get the count of deliveryItems
		deliveryItemCount = offlineDeliveryItems.size();
		submitDeliveryButton.setText(getResources().getString(
				R.string.UploadDelivery)
				+ " (" + deliveryItemCount + ")");

		offlineUndeliveryItems = undeliveryDbHelper.getOfflineItemList();
		undeliveryItemCount = undeliveryDbHelper.getOfflineItemList().size();
		submitNonDeliveryButton.setText(getResources().getString(
				R.string.UploadUnDelivery)
				+ " (" + undeliveryItemCount + ")");

		// PDC objects
		imageDbHelper = new ImageDatabaseHelper(this);
		pdcItems = imageDbHelper.getImageItemList(); // Get pdc images
		pdcItemCount = pdcItems.size(); // Get the count of PDC Items
		submitPdcButton.setText(getResources().getString(R.string.UploadPDC)
				+ " (" + pdcItemCount + ")");

		IssueSmartcardDatabaseHelper smartcardHelper = new IssueSmartcardDatabaseHelper(this);
		ArrayList	smartcardItemList = smartcardHelper.getSmartcardItemList();
		submitSmartcardIssueButton.setText("Upload Issue SmartCard" + " ("
				+ smartcardItemList.size() + ")");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While registered, an ACTION_HOME broadcast finishes this screen.
		registerReceiver(myReceiver, new IntentFilter(Constants.ACTION_HOME));
	}

	/**
	 * After completion of the background task, postResult will be executed
	 * automatically From this function the response will be analysed. Depend on
	 * the response the next operations will execute.
	 * 
	 * @param response
	 *            - Response recorded from webservice call
	 */
	@Override
	public void postResult(String response) {
		// Handles smartcard responses in the same "STATUS#code" form. Only code 1 deletes the
		// uploaded item. Every other reply keeps it and moves on to the next.
		dismissProgressDialog();

		// Delete the uploaded smartcard item on success, then upload the next one
		String[] responseArray = response.split("#");
		String status = responseArray[0];
		if (status.equalsIgnoreCase("SUC")) {
			
			String retstatus = responseArray[1].trim();
			switch (retstatus) {
			case "1":
				smartcardDbHelper.deleteSmartcardItem(currentSmartcardId);
				callIssueSmartcardWebservice();
				break;
			default:
				callIssueSmartcardWebservice();
				break;
			}
		} else {
			callIssueSmartcardWebservice();
		}
	}

	/**
	 * After completion of the background task, postResult will be executed
	 * automatically From this function the response will be analysed. Depend on
	 * the response the next operations will execute.
	 * 
	 * @param result
	 *            - Response recorded from webservice call
	 * @param identifier
	 *            - No specific use
	 */
	@Override
	public void postResult(String result, String identifier) {
		// Handles PDC responses, which are JSON rather than '#'-separated. Only a "Status" of
		// "Success" deletes the image record. A parse failure keeps the record but still continues
		// with the next item.
		dismissProgressDialog();

		// Delete the handled Item from corresponding table
		try {
			JSONObject json = new JSONObject(result);
			String status = json.getString("Status");
			if (status.equals("Success")) { // If upload image success
				imageDbHelper.deleteImageItem(currentPdcId);
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Start the next PDC Upload
		if (pdcIndex < pdcItemCount) {
			submitPDC();
		} else {
			showToastMsg(getResources().getString(
					R.string.DataUploadtoServerSuccessfully));
		}

	}

	/**
	 * Make issue SmartCard webservice call
	 */
	private void callIssueSmartcardWebservice() {
		// When the queue is exhausted nothing more happens. Unlike the other queues, no completion
		// message is shown.
		if (smartcardIndex < smartcardItemCount) {
			currentSmartcardItem = smartcardItems.get(smartcardIndex);
			String url = currentSmartcardItem.getIssue_url().toString();
			currentSmartcardId = currentSmartcardItem.getId();

			smartcardwebservice(url);
			smartcardIndex++;
		}
	}

	/**
	 * Make the webservice call
	 * 
	 * @param url
	 */
	private void smartcardwebservice(String url) {
		// PostTask is given the loading text and reports back through postResult(String).
		PostTask task = new PostTask(this,
				getResources().getString(R.string.LOADING), this);
		task.execute(url);
	}

}
