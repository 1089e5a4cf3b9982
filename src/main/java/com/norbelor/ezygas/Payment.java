/*
 * Runs the payment step of a refill delivery. onCreate reads the order from the launching intent,
 * masks the smart card number and shows the cash, advance or digital button depending on
 * connectivity and the advance balance. Cash and digital choices pass the order extras on to
 * PaymentCash or DigitalPayment. The advance choice builds a processex.aspx request in
 * callProcessWebService and sends it through callPaymentWebservice, whose reply reaches
 * postResult(String, String) as a '#'-separated code that selects a success, error or retry
 * dialog. Retries re-enter callProcessWebService and share retryCount, lastConsumerNo and
 * requestUrl with it. Failed or offline sends are queued with their URL in the offline database,
 * and an ACTION_HOME broadcast closes the screen through myReceiver.
 */
package com.norbelor.ezygas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.norbelor.ezygas.data.ImageData;
import com.norbelor.ezygas.data.ImageDatabaseHelper;
import com.norbelor.ezygas.data.OfflineData;
import com.norbelor.ezygas.data.OfflineDatabaseHelper;
import com.norbelor.ezygas.data.SyncDatabaseHelper;
import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.PaymentPostTask;
import com.norbelor.ezygas.utils.PaymentWebserviceCallback;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.PostTaskNew;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements both callback interfaces so the posting tasks started below can return their
 * responses straight to this activity's postResult methods.
 */
public class Payment extends SmartLPG implements View.OnClickListener ,PaymentWebserviceCallback,
		WebserviceCallback{

	/**
	 * Only cash, advancePayment and digitalpay are looked up and given click listeners in
	 * onCreate; the other button fields are never assigned here.
	 */
	private Button cash, digitalpay, card, smsInvoice, ewallet, advancePayment, aadharpayment,upi_payment,bharatpayment;
	/**
	 * Coordinates sent as pc1 and pc2; they stay 0.0 until a location is found and keep the
	 * previous values when a later lookup returns null.
	 */
	double latitude = 0.0, longitude = 0.0;
	private LinearLayout bottleconnection;
	/**
	 * Order details copied from the launching intent in onCreate; most are forwarded unchanged to
	 * PaymentCash or DigitalPayment, and consumerNo can be replaced by the smart card number when
	 * the advance request is built.
	 */
	String consumerNo, actualProdPrice , cashMemoNo,  transactionRef,consFlag,discount,quantity,eligibleDiscount,closeType;
	String availableBalance, consumerNumber, smartCardNo, ucid, distributorCode, prevCode, prevFlag, imei, cashMemoDate, requestUrl, paymentFlag;
	/**
	 * retryCount starts at 1 and is raised only by the limited retry dialog's button, which allows
	 * three resends before the transaction is queued offline.
	 */
	int priorityLevel = 1, displayMode = 1, retryCount = 1;
	TextView cashMemoNoView,cashMemoDateView,refillAmountView,smartCardView;
	SessionManager sessionManager;
	String defaultCode = "1";
	Intent cashIntent ;
	AppLocationService locationService;
	/**
	 * payCloseType is the trimmed paymentflag extra sent to the server; lastConsumerNo is the
	 * number quoted in error messages built by postResult.
	 */
	String minWeightText ,maxWeightText,lowerLimitText,payCloseType,lastConsumerNo, lpgWeight;
	/**
	 * Limits read from the pdcweight preferences in onCreate; each stays 0.0 when its stored text
	 * is blank, and together they choose the WeightFlag of the request.
	 */
	double lowerWeightLimit,upperWeightLimit;
	

	/**
	 * Finishes this activity when an ACTION_HOME broadcast arrives, including the ones this class
	 * sends itself after an offline save or a cancel.
	 */
	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

            case R.id.cash:

				// Exact string comparison: only the text "1.00" blocks cash, so "1.0" or "1" would
				// still open PaymentCash; actualProdPrice must be non-null here.
				if(actualProdPrice.equals("1.00")) {
					new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
							.setTitleText("")
							.setContentText("Cash Payment not allowed")
							.setConfirmText("OK")
							.showCancelButton(true)
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
							.show();
				}
				else {
					// The extra keys must match what PaymentCash reads, including the lowercase
					// consflag and the mixed-case Consumer_Number.
					cashIntent = new Intent(this, PaymentCash.class);
					cashIntent.putExtra("actualProdPrice", actualProdPrice);
					cashIntent.putExtra("consumerNo", consumerNo);
					cashIntent.putExtra("consflag", consFlag);
					cashIntent.putExtra("smartcardno", smartCardNo);
					cashIntent.putExtra("quantity", quantity);
					cashIntent.putExtra("ucid", ucid);
					cashIntent.putExtra("Consumer_Number", consumerNumber);
					cashIntent.putExtra("lpgweight", lpgWeight);
					startActivity(cashIntent);
				}
					break;

            case R.id.advancePayment:

				// Both branches send the same advance request; payCloseType still reaches the
				// server as a URL parameter.
				if(payCloseType.equalsIgnoreCase("HP")){
					callProcessWebService();
				}
				else {
					callProcessWebService();
				}
                    break;

            case R.id.dpayment:

                // Forwards the full order, including balance and discount, to DigitalPayment; key
                // casing differs from the cash intent (Consumer_number, smartCardno), so the
                // receiving screen must read these exact names.
                Intent intent = new Intent(Payment.this, DigitalPayment.class);
                intent.putExtra("actualProdPrice", actualProdPrice);
                intent.putExtra("Consumer_number",consumerNumber);
                intent.putExtra("close_type",closeType);
                intent.putExtra("eligible_discount",eligibleDiscount);
                intent.putExtra("consflag", consFlag);
                intent.putExtra("cashMemoNo", cashMemoNo );
                intent.putExtra("smartCardno", smartCardNo );
                intent.putExtra("quantity", quantity);
                intent.putExtra("ucid", ucid);
                intent.putExtra("consumerNo", consumerNo);
                intent.putExtra("available_balance", availableBalance);
                intent.putExtra("str_discount",discount);
                intent.putExtra("cashMemoNo",cashMemoNo);
				intent.putExtra("lpgweight", lpgWeight);
                Payment.this.startActivity(intent);

                    break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		prevCode = "-1";
		prevFlag = "-1";

		// A missing preference defaults to a single space, which trims to empty and leaves the
		// matching limit at 0.0; a non-numeric stored value makes parseDouble throw during
		// onCreate. Only Sexp and Smax set limits.
		SharedPreferences pref_ = getSharedPreferences("pdcweight", MODE_PRIVATE);
		lowerLimitText = pref_.getString("Sexp", " ");
		minWeightText = pref_.getString("Smin", " ");
		maxWeightText = pref_.getString("Smax", " ");
		if (!lowerLimitText.trim().isEmpty()) lowerWeightLimit = Double.parseDouble(lowerLimitText);
		if (!maxWeightText.trim().isEmpty()) upperWeightLimit = Double.parseDouble(maxWeightText);

		sessionManager = new SessionManager(this);
		locationService = new AppLocationService(this);

		// paymentflag must be present because it is trimmed below without a null check;
		// availableBalance and quantity are also used without checks once the device is online.
		consFlag = this.getIntent().getStringExtra("consflag");
		actualProdPrice = this.getIntent().getStringExtra("actualProdPrice");
		consumerNo = this.getIntent().getStringExtra("consumerNo");
		cashMemoNo = this.getIntent().getStringExtra("cashMemoOrinvoiceNo");
		transactionRef = this.getIntent().getStringExtra("transationRef");
		consumerNumber = this.getIntent().getStringExtra("Consumer_Number");
		cashMemoDate = this.getIntent().getStringExtra("CashMemoDate");
		smartCardNo = this.getIntent().getStringExtra("smartcardno");
		discount = this.getIntent().getStringExtra("discount");
		eligibleDiscount = this.getIntent().getStringExtra("eligible_discount");
		closeType =  this.getIntent().getStringExtra("close_type");
		availableBalance = this.getIntent().getStringExtra("available_balance");
		quantity = this.getIntent().getStringExtra("quantity");
		ucid = this.getIntent().getStringExtra("ucid");
		paymentFlag=this.getIntent().getStringExtra("paymentflag");
		lpgWeight = this.getIntent().getStringExtra("lpgweight");
		payCloseType = paymentFlag.trim();

		// Saves the memo number, transaction reference and consumer number in the session before
		// any view is filled.
		sessionManager.storePaymentDetailsData(cashMemoNo, transactionRef, consumerNumber);
		cashMemoNoView = findViewById(R.id.cashmemono);
		cashMemoDateView = findViewById(R.id.cashmemodate);
		refillAmountView = findViewById(R.id.Refillamt);
		smartCardView = findViewById(R.id.smartcard);
		cashMemoNoView.setText(":"+ cashMemoNo);
		cashMemoDateView.setText(":"+cashMemoDate);
		refillAmountView.setText(":"+actualProdPrice);

		if(lpgWeight!= null && !lpgWeight.equals(""))
		{
			// Strips carriage returns so the weight parses with Double.parseDouble and appends to
			// the request URL without a stray character.
			lpgWeight = lpgWeight.replaceAll("\\r", "");
		}

		// show the smart card number with its last eight characters masked
		if(smartCardNo != null && !smartCardNo.equals("")) {
			// Example: a 16-character card shows its first 8 characters followed by eight
			// asterisks; a card shorter than 8 characters leaves the view text as the layout set
			// it.
			int smartCardLength = smartCardNo.length();
			if(smartCardLength>=8) {
				String maskedSmartCard= smartCardNo.substring(0, ( smartCardLength -8))+"********";
				smartCardView.setText(":"+maskedSmartCard);
			}

		}

		cash = findViewById(R.id.cash);
		advancePayment = findViewById(R.id.advancePayment);
		digitalpay = findViewById(R.id.dpayment);
		bottleconnection = findViewById(R.id.bottlelayout);
		// Hidden at first; shown again only when online and quantity is S.
		bottleconnection.setVisibility(View.GONE);

		distributorCode = sessionManager.getDistributorCode();

		cash.setOnClickListener(this);
		advancePayment.setOnClickListener(this);
        digitalpay.setOnClickListener(this);

		try {

            // A failure of the telephony lookup is printed and ignored, and the next line assigns
            // the session's stored value to imei in every case.
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }catch(Exception e) {e.printStackTrace();}
		imei = sessionManager.getImei();

		ImageDatabaseHelper dataBaseHelper = new ImageDatabaseHelper(this);


        ArrayList<ImageData> records = dataBaseHelper.getImageItemList();
        int sc = records.size();
        for (int recNo = 0; recNo < sc; recNo++) {
            ImageData record = records.get(recNo);
        }

			// Offline, the advance and digital buttons are hidden, leaving cash. Online, a balance
			// above zero shows only advance payment; "0.00" or a negative value shows cash and
			// sets closeType to CA, which is later passed to DigitalPayment. availableBalance must
			// parse as a float.
			if (!ConnectionDetector.isConnected(this)) {
				advancePayment.setVisibility(View.GONE);
				digitalpay.setVisibility(View.GONE);

			} else {

				float advanceAmount = Float.parseFloat(availableBalance);
				if (advanceAmount > 0) {
					advancePayment.setVisibility(View.VISIBLE);
					cash.setVisibility(View.GONE);
					digitalpay.setVisibility(View.GONE);
				}
				else {
					advancePayment.setVisibility(View.GONE);
					cash.setVisibility(View.VISIBLE);
					closeType="CA";
				}

			}

		if (ConnectionDetector.isConnected(this))
		{
			// quantity must be non-null here; S shows the bottle connection section and an
			// explanatory dialog.
			if (quantity.equals("S"))
			{
				bottleconnection.setVisibility(View.VISIBLE);
				showCustomAlertDialognew(getResources().getString(R.string.ConnectionStatus),getResources().getString(R.string.BOTTLE_CONNECTION),getResources().getString(R.string.Ok));
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onResume; the broadcast can finish the activity only
		// while registered.
		this.unregisterReceiver(this.myReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for the same action this class broadcasts on offline save or cancel, so those
		// paths close the screen.
		IntentFilter filter = new IntentFilter(Constants.ACTION_HOME);
		this.registerReceiver(this.myReceiver, filter);
	}

	/**
	 * Handles replies of the form SUC#code: codes 0 to 6 map to fixed messages, code 4 resends the
	 * advance request, and any other code or a reply not starting with SUC shows the raw text as
	 * an error. A SUC reply must have a second field for the index access below.
	 */
	public void postResult(String result) {

		String resultArray[] = result.split("#");

		if (resultArray[0].equalsIgnoreCase("SUC")) {

			String responseCode = resultArray[1].trim();
			int responseCodeInt = -1;

			// An unmatched code keeps -1 and falls to the default branch.
			switch (responseCode)
			{
				case "0":
					responseCodeInt = 0;
					break;

				case "1":
					responseCodeInt = 1;
					break;

				case "2":
					responseCodeInt = 2;
					break;

				case "3":
					responseCodeInt = 3;
					break;

				case "4":
					responseCodeInt = 4;
					break;

				case "5":
					responseCodeInt = 5;
					break;

				case "6":
					responseCodeInt = 6;
					break;
			}

			switch (responseCodeInt)
			{

				case 0:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success),getResources().getString(R.string.NoSuchConsumer),getResources().getString(R.string.Ok));
					break;

				case 1:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Invaliddeviceidentification),getResources().getString(R.string.Ok));
					break;

				case 2:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Invalidmerchantidentification),getResources().getString(R.string.Ok));
					break;

				case 3:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Invalidamount),getResources().getString(R.string.Ok));
					break;

				case 4:
					callProcessWebService();
					break;

				case 5:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Anerroroccurred),getResources().getString(R.string.Ok));
					break;

				case 6:
					showCustomResponseAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.InsufficientAdvance),getResources().getString(R.string.Ok));
					break;

				default:
					showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+result,getResources().getString(R.string.Ok));
					break;

			}

		}
		else
		{
			showCustomResponseAlertDialog(getResources().getString(R.string.Errort),""+result,getResources().getString(R.string.Ok));
		}
	}

	@Override
	public void postResult(String result, String status)
	{

		// Any status other than success skips parsing and queues the request offline.
		if(status.equals(Constants.PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS))
		{
			String resultArray[] = result.split("#");

			String webresultType = resultArray[0];

			StringBuilder errorMessage = new StringBuilder();

			Calendar calendar = Calendar.getInstance();
			System.out.println("Current time => " + calendar.getTime());
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = df.format(calendar.getTime());
			String currentDateTime =date;

			// Context appended to each error message: distributor code, lastConsumerNo and the
			// device time formatted just above as yyyy-MM-dd HH:mm:ss.
			String errorMessage2 = getResources().getString(R.string.distributor_codeone) +sessionManager.getDistributorCode() + "\n" +
					getResources().getString(R.string.ConsumerNoone)+lastConsumerNo+"\n";

			if(currentDateTime!=null && !currentDateTime.equals(""))
			{

				errorMessage2 = errorMessage2 +"Current Date Time:"+currentDateTime+"\n";
			}

			if(webresultType.equalsIgnoreCase("SUC"))
			{

				String responseCode = resultArray[1].trim();
				int reponseCodeInt = -1;

				// Letters A to E extend the numeric codes to 10 to 14; any other code stays -1 and
				// reaches the default branch, which shows the whole raw reply.
				switch (responseCode) {
					case "0":
						reponseCodeInt = 0;
						break;

					case "1":
						reponseCodeInt = 1;
						break;

					case "2":
						reponseCodeInt = 2;
						break;

					case "3":
						reponseCodeInt = 3;
						break;

					case "4":
						reponseCodeInt = 4;
						break;

					case "5":
						reponseCodeInt = 5;
						break;

					case "6":
						reponseCodeInt = 6;
						break;

					case "7":
						reponseCodeInt = 7;
						break;

					case "8":
						reponseCodeInt = 8;
						break;

					case "9":
						reponseCodeInt = 9;
						break;

					case "A":
						reponseCodeInt = 10;
						break;

					case "B":
						reponseCodeInt = 11;
						break;

					case "C":
						reponseCodeInt = 12;
						break;

					case "D":
						reponseCodeInt = 13;
						break;

					case "E":
						reponseCodeInt = 14;
						break;


				}

				// Codes 0 and 2 use the limited retry dialog; codes 8 and 9, and code 14 with an
				// Error detail, use the retry-or-cancel dialog, which does not count attempts.
				switch (reponseCodeInt)
				{

					case 0:
						showAlertDialogWithRetryButton();
						break;

					case 1:
						errorMessage.append(getResources().getString(R.string.AlreadyDelivered) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 2:
						showAlertDialogWithRetryButton();
						break;

					case 3:

						// Codes 3, 4 and 5 are handled identically: a 16-character smart card gets
						// the plain success dialog, and a null or differently sized card number
						// gets the variant that also receives this activity.
						if(smartCardNo!=null)
						{
							int smartCardLength = smartCardNo.length();

							if(smartCardLength==16)
							{
								showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
							}
							else
							{
								showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
							}



						}
						else
						{
							showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
						}

						break;

					case 4:

						if(smartCardNo!=null)
						{
							int smartCardLength = smartCardNo.length();

							if(smartCardLength==16)
							{
								showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
							}
							else
							{
								showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
							}



						}
						else
						{
							showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
						}

						break;

					case 5:

						if(smartCardNo!=null)
						{
							int smartCardLength = smartCardNo.length();

							if(smartCardLength==16)
							{
								showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Success), getResources().getString(R.string.Successfullydelivered),getResources().getString(R.string.Ok));
							}
							else
							{
								showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
							}



						}
						else
						{
							showCustomResponseSuccessAndSmartAlertDialog(this,getResources().getString(R.string.Successfullydelivered));
						}

						break;

					case 6:
						errorMessage.append(getResources().getString(R.string.TransactionNotAllowed) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 7:
						errorMessage.append(getResources().getString(R.string.PleaseentereitherConsumerNo_orEZYGASCardNo) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 8:
						showAlertDialogWithRetryAndCancelButtons();
						break;

					case 9:
						showAlertDialogWithRetryAndCancelButtons();
						break;

					case 10:
						errorMessage.append(getResources().getString(R.string.Orderalreadydeliveredorcancelled) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 11:
						errorMessage.append(getResources().getString(R.string.Thisisnotavalidcashmemono) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 12:
						errorMessage.append(getResources().getString(R.string.Nosuchdeliveryboy) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;


					case 13:
						errorMessage.append(getResources().getString(R.string.InvalidSystemDate) + "\n" + errorMessage2).append("Module : Digital payment process\n");


						showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

					case 14:

						// Code E carries its detail in a third field: SUC#E#Error offers retry or
						// cancel, while SUC#E#Card blocked shows that text with the context lines;
						// a missing or empty third field leaves an empty message under the error
						// title.
						String rs = resultArray.length > 2 ? resultArray[2] : "";
						if(rs.equals("Error"))
						{
							showAlertDialogWithRetryAndCancelButtons();
						}

						else {
							if (rs != null && !rs.equals("")) {
								String errorMessageSub = resultArray[2];
								errorMessage.append(errorMessageSub + "\n" + errorMessage2).append("Module : Digital payment process\n");


							}

							showCustomResponseSuccessAlertDialog(getResources().getString(R.string.Errort), "" + errorMessage, getResources().getString(R.string.Ok));
						}

						break;

					default:

						// Unmapped codes show the full reply plus context through the error-style
						// dialog rather than the success-style one used by the mapped errors.
						if(result!=null && !result.equals(""))
						{

							errorMessage.append(result + "\n" + errorMessage2).append("Module : Digital payment process\n");
						}

						showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
						break;

				}

			}
			else
			{
				// A first field other than SUC, such as an error word from the task, is shown in
				// full with the context lines.
				if(result!=null && !result.equals(""))
				{

					errorMessage.append(result + "\n" + errorMessage2).append("Module : Digital payment process\n");
				}

				showCustomResponseErrorAlertDialog(getResources().getString(R.string.Errort),""+errorMessage,getResources().getString(R.string.Ok));
			}
		}
		else
		{
			// A failed transport keeps the request by storing requestUrl offline.
			storeFailedTransToOfflineDB();
		}
	}

	@Override
	public void showCustomResponseAlertDialog(String message,String message1,String message2)
	{
		final CustomDialog dialog = new CustomDialog(this);

		dialog.setTitle(message);
		dialog.setMessage(message1);
		dialog.setButton(message2, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int whichButton) {


				dialog.cancel();

			}
		});

		dialog.show();
	}
	/**
	 * Used when neither GPS nor network location is enabled; the button only opens the system
	 * location settings and does not resend the request.
	 */
	public void startLocationSettings()
	{

		showCustomAlertDialogWithListener(getResources().getString(R.string.LocationServicesDisabled),getResources().getString(R.string.Pleaseenablelocationservices),getResources().getString(R.string.Enable),new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);

			}
		});
	}
	// Build the advance payment request with location, price and weight, then send it
	private void callProcessWebService()
	{
	// Captured before the smart card swap below, so on the first attempt error messages quote the
	// number the screen was opened with; a retry copies the already swapped value.
	lastConsumerNo = consumerNo;

	Location loc = locationService.getLocation(LocationManager.NETWORK_PROVIDER);
	// isGPSEnabled, isNetworkEnabled and locationManager are inherited from SmartLPG; with both
	// providers off the request is neither built nor sent.
	isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	if (!isGPSEnabled && !isNetworkEnabled)
	{
		startLocationSettings();
	}
	else {
		if (loc != null) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
		}

		// With consflag A the request and any offline record use the smart card number as consno,
		// and the swap stays in consumerNo for later retries.
		if (consFlag.equals("A")) {

			consumerNo = smartCardNo;

		}
		SessionManager sessionManager = new SessionManager(this);
		StringBuilder urlBuilder = new StringBuilder();
		// Fixed values mark an advance payment: paymode AD, tranref 0, wamt 0, cl F and param Y;
		// camt carries the refill price and Discount the eligible discount.
		urlBuilder.append(sessionManager.getURL()+"processex.aspx?");
		urlBuilder.append("&consno=" + consumerNo);
		urlBuilder.append("&pc1=" + latitude);
		urlBuilder.append("&pc2=" + longitude);
		urlBuilder.append("&DelBoy=" + sessionManager.getDeliveryBoyCode());
		urlBuilder.append("&PIN=" + sessionManager.getPinNo());
		urlBuilder.append("&param=" + "Y");
		urlBuilder.append("&cl=" + "F");
		urlBuilder.append("&camt=" + actualProdPrice);
		urlBuilder.append("&wamt=" + "0");
		urlBuilder.append("&consflag=" + consFlag);
		urlBuilder.append("&tranref=" + "0");
		urlBuilder.append("&imei=" + imei);
		urlBuilder.append("&merchant=" + sessionManager.getDistributorCode());
		urlBuilder.append("&paymode=" + "AD");
		urlBuilder.append("&Discount=" + eligibleDiscount);
		urlBuilder.append("&TranType=Online");
		urlBuilder.append("&payCloseType=" + payCloseType);

		// Example with lower limit 14.2 and upper 14.9: 14.5 gives EW, 14.0 gives MW, 15.1 gives
		// PW. With both limits unset at 0.0, any positive weight gives PW. A non-numeric weight
		// makes parseDouble throw after ActualWeight is appended.
		if (lpgWeight != null && !lpgWeight.equals("")) {
			urlBuilder.append("&ActualWeight=" + lpgWeight);
			double actualLPGWeight = Double.parseDouble(lpgWeight);
			if (actualLPGWeight <= upperWeightLimit && actualLPGWeight >= lowerWeightLimit) {
				urlBuilder.append("&WeightFlag=" + "EW");
			} else if (actualLPGWeight < lowerWeightLimit) {
				urlBuilder.append("&WeightFlag=" + "MW");
			} else {
				urlBuilder.append("&WeightFlag=" + "PW");
			}

		}
		// Kept in the field so a failed send can be stored offline and replayed with the same URL.
		requestUrl = urlBuilder.toString();
		callPaymentWebservice(requestUrl);
	}

	}

	private void callPaymentWebservice(String requestUrl2)
	{
		SyncDatabaseHelper syncDBHelper = new SyncDatabaseHelper(this);

		// The delivery date is written before the connectivity check, so it is recorded even when
		// the send is queued offline.
		String sysDate = android.text.format.DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
		syncDBHelper.updateDeliveryStatus(consumerNo, sysDate);

		if (ConnectionDetector.isConnected(Payment.this)) {
			// The task receives this activity as its callback and reports its reply back to this
			// class.
			PaymentPostTask postTask = new PaymentPostTask(this, this);
			postTask.execute(requestUrl2);

		} else {
			// Offline path: queue the request, broadcast ACTION_HOME, which also finishes this
			// activity through myReceiver, set BACK_PRESSED and show a toast.
			storeFailedTransToOfflineDB();
			Intent intent = new Intent().setAction(Constants.ACTION_HOME);
			this.sendBroadcast(intent);
			Constants.BACK_PRESSED = true;
			showToastMsg(this.getResources().getString(R.string.DuetoInternetproblemDatasavedinmobiledatabase));
		}

	}
	
	/**
	 * Posts through PostTaskNew with the loader message; offline it only shows a dialog and queues
	 * nothing.
	 */
	private void callPDCWebservice(String requestUrl2)
	{

		if (ConnectionDetector.isConnected(Payment.this)) {
			PostTaskNew postTask = new PostTaskNew(this, Constants.LOADER_MESSAGE,this);
			postTask.execute(requestUrl2);

		} else {

			showCustomAlertDialog("NETWORK",Constants.NO_INTERNET,getResources().getString(R.string.Ok));

		}

	}

	/**
	 * Like callPaymentWebservice it writes the delivery date first, but posts through PostTask
	 * and, when offline, shows a try-again dialog instead of saving the request.
	 */
	private void callWebservice(String requestUrl2) {

		SyncDatabaseHelper syncDBHelper = new SyncDatabaseHelper(this);

		Date curDateTime = new Date();
		String sysDate = android.text.format.DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
		syncDBHelper.updateDeliveryStatus(consumerNo, sysDate);

		if (ConnectionDetector.isConnected(Payment.this)) {
			PostTask postTask = new PostTask(this, Constants.LOADER_MESSAGE,this);
			postTask.execute(requestUrl2);

		}
		else
		{
			showCustomAlertDialog(getResources().getString(R.string.NETWORK),getResources().getString(R.string.PleasecheckfortheInternetconnectionandtryagain_),getResources().getString(R.string.Ok));
		}


	}

	private void showAlertDialogWithRetryAndCancelButtons(){

		// Retry rebuilds the whole request, including a fresh location lookup, and leaves
		// retryCount unchanged, so this dialog can repeat without limit.
		DialogInterface.OnClickListener retryOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callProcessWebService();
			}
		};

		// Cancel broadcasts ACTION_HOME, which closes this screen through myReceiver.
		DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent().setAction(Constants.ACTION_HOME);
			sendBroadcast(intent);
			}
		};

		showAlertDialogWithPSTVAndNGTVButtons(retryOnClickListener,cancelOnClickListener);
	}

	private void showAlertDialogWithRetryButton(){

		DialogInterface.OnClickListener retryOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trace: after the first failure retryCount is 1, so the dialog shows and a tap
				// resends and sets it to 2; the same happens at 2 and 3; the fourth failure finds
				// 4 and queues the transaction offline, three retries in all.
				if(retryCount<=3)
				{
					callProcessWebService();
				}
				retryCount = retryCount + 1;
			}
		};

		if(retryCount<=3)
		{
			showAlertDialogWithPSTVAButton(retryOnClickListener);
		}

		else{
			storeFailedTransToOfflineDB();
		}

	}

	public void storeFailedTransToOfflineDB(){

		// Records the last built requestUrl with the consumer number, amount, mode Advance Payment
		// and reference 0 so the request can be replayed later.
		OfflineDatabaseHelper offlineDBHelper = new OfflineDatabaseHelper(this);
		OfflineData offlineData = new OfflineData();
		offlineData.setConsumerNo(consumerNo);
		offlineData.setPaymentMode("Advance Payment");
		offlineData.setAmount(actualProdPrice);
		offlineData.setTransRefNo("0");
		offlineData.setUrl(requestUrl);
		// Timestamp in whole seconds by integer division: 12345678 ms becomes 12345.
		long timeInMillis = System.currentTimeMillis();
		offlineData.setTimeStamp(String.valueOf(timeInMillis / 1000L));
		offlineDBHelper.addOfflineItem(offlineData);

		// The failure dialog follows the offline insert on each path that calls this method,
		// including the transport failure in postResult and the exhausted retries.
		showCustomResponseSuccessAlertDialog("Failed",Constants.PAYMENT_WEBSERVICE_FAILED_MSG,getResources().getString(R.string.Ok));
	}
}
