/*
 * Collects a bank choice and a 12-digit Aadhaar number for a payment, then hands off to a
 * biometric capture fragment. onCreateView reads the payment details from the fragment arguments
 * and builds the views and a shared progress dialog. Unless the request comes from the collection
 * app, it then runs checkLastErrorCode, which either ends the activity or calls sendAadhaarRequest
 * to fetch a service charge and show the total. The bank picker loads banks from SharedPreferences
 * into bankList and filteredBankList, and bankListMode tells onItemClick which list a tapped
 * position indexes. openBioScan validates the inputs and swaps in CaptureActivity with the
 * collected values in a Bundle.
 */
package com.lannonex.merchantsdk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannonex.merchantsdk.cbm.CaptureActivity;
import com.lannonex.merchantsdk.util.Message;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the item listener for the bank list, so taps on both the full and the
 * filtered bank lists reach onItemClick.
 */
public class AadhaarProcessing extends Fragment implements AdapterView.OnItemClickListener {
	ImageView passwordToggle;
	private ArrayList<BankModel> bankList;
	private ArrayList<BankModel> filteredBankList;
	/**
	 * Static and recreated in each onCreateView, so it always refers to the latest instance;
	 * sendAadhaarRequest shows it and its cancel listener finishes the activity.
	 */
	public static ProgressDialog paydialog = null;
	/**
	 * Holds "--" until the "name" argument or aadharCardResponse supplies a name; it is forwarded
	 * to the capture screen as "Name".
	 */
	static String customerName = "--";
	/**
	 * Static so that the static aadharCardResponse can write to it; it is only assigned in
	 * onCreateView.
	 */
	static EditText uidField;
	private TextView bankNameView;
	private TextView placeholderView = null;
	int retryCounter = 0;
	int searchLength = 0;
	/**
	 * Kept so that onItemClick can dismiss the picker once a bank is chosen.
	 */
	private AlertDialog bankDialog = null;
	/**
	 * An empty value means no bank has been picked yet, and openBioScan rejects that case first.
	 */
	String bankIin = "";
	boolean passwordVisible = false;
	/**
	 * 0 before the picker opens, 1 while it shows the full bankList, and 2 after any search text
	 * change; onItemClick uses it to choose which list the position refers to.
	 */
	int bankListMode = 0;
	int unusedCounter = 0;
	String merchantId = "";
	String secureToken = "";
	String merchantTxnNo = "";
	String invoiceNo = "";
	String customerEmail = "";
	String currencyCode = "";
	String deviceId = "";
	String paymentInstrumentId = "";
	String unusedText = "";
	String customerMobile = "";
	String additionalParam1;
	String additionalParam2;
	String requestFrom = "";
	String invoiceList = "";
	TextView amountView;
	JSONObject responseBody;
	TableRow serviceChargeRow;
	TextView serviceChargeView;
	TableRow totalAmountRow;
	TextView totalAmountView;
	CustomAlertAdapter bankAdapter;
	String bankName = "";
	LinearLayout parameterLayout;
	SharedPreferences prefs;
	/**
	 * Two-decimal text built in onCreateView from the "Amount" argument; it stays null when that
	 * argument is absent.
	 */
	String amount;
	/**
	 * Stays empty unless the server returns a nonzero service charge; it is passed on as
	 * "serviceChargeAmt".
	 */
	String serviceCharge = "";
	String uidNumber;
	String bankNameText;
	/**
	 * The part of addlParam2 before the first '#', compared with the stored lastConsumerNo; it
	 * stays empty when addlParam2 has no '#'.
	 */
	String consumerNumber = "";
	JSONArray bankJsonArray;

	/****** checkLastErrorCode: this method is to check for last err code for the same consumer ******/
	private void checkLastErrorCode() {
		String consumerExemtedErrCodes = null;
		int consumerRetryTime = 0;
		String contErrorCode = "";
		String lastContNo = "";
		long dateTimeDifference = 0;

		System.out.println("In CheckLastErrCode....");

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// The restriction applies only when RestrictConsumerPayment is exactly "YES"; if the key
		// is missing or holds any other value, the method goes straight to sendAadhaarRequest.
		if (prefs.getString("RestrictConsumerPayment", null) != null) {
			String consumerPaymentRestrict = prefs.getString("RestrictConsumerPayment",
					null).toString();

			if (consumerPaymentRestrict.equals("YES")) {
				prefs.getString("ErrorCodes", null);

				// the stored error codes are read but the fixed list is used
				consumerExemtedErrCodes = "0091,0008,0030,039";
				System.out.println("Exemted error codes==" + consumerExemtedErrCodes);

				// When the restriction is on, TimeForRetry must be stored as a whole number of
				// minutes; Integer.parseInt throws on null or non-numeric text.
				consumerRetryTime = Integer.parseInt(prefs.getString("TimeForRetry",
						null));

				if (prefs.getString("lastResponseCode", null) != null) {
					contErrorCode = prefs.getString("lastResponseCode", null);
				}
				if (prefs.getString("lastConsumerNo", null) != null) {
					lastContNo = (prefs.getString("lastConsumerNo", null));
				}
				System.out.println("lastConsumerErrorCode==" + contErrorCode);

				// A missing timestamp defaults to 0, the epoch, so the computed gap since the last
				// attempt is very large.
				long oldDateTime = prefs.getLong("lastConsumerDateTime", 0);
				Date lastConsumerDate = new Date(oldDateTime);
				// Formatting the current time and parsing it back through the same pattern yields
				// a Date truncated to whole seconds, which is then compared with the stored time.
				String currentDate = format.format(new Date());
				System.out.println("lastConsumerDate==" + lastConsumerDate.toString());

				// Only a repeat of the same consumer number is checked; a different consumer goes
				// directly to the service charge request.
				if (consumerNumber.equals(lastContNo)) {
					// A last response code of "000" or "0000" for the same consumer stops the flow
					// with status 4 and the VERIFYERR18 text, and the activity closes.
					if (contErrorCode != null
							&& (contErrorCode.equals("000") || contErrorCode.equals("0000"))) {
						String respDesc;
						int paymentStaus = 4;
						int errCode = Message.VERIFYERR18.getMessage();
						Map msgMap = LannoNexSdk.getMessage();
						// The description falls back to an empty string when the message map is
						// null or has no entry for the code.
						if (msgMap != null && msgMap.containsKey(errCode)) {
							respDesc = (String) msgMap.get(errCode);
						} else {
							respDesc = "";
						}

						Intent returnIntent = new Intent();
						LannoNexSdk.onPaymentResponse(0, paymentStaus, returnIntent);
						returnIntent.putExtra("respDescription", respDesc);
						if (getActivity() != null) {
							getActivity().finish();
						}
					} else {
						try {
							// If parsing fails, dateTimeDifference stays 0. That value falls
							// inside any non-negative retry window, so a matching code still
							// restricts.
							dateTimeDifference = Utility.getDifference(lastConsumerDate, format.parse(currentDate));
							System.out.println("DateTimeDiff==" + dateTimeDifference);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						boolean consumerRestrict = false;

						if (consumerExemtedErrCodes != null) {
							String[] errCodeArray = consumerExemtedErrCodes.split(",");
							// consumerRestrict is set only when the last response code equals one
							// of the listed codes. Example: TimeForRetry "15" gives 15*60*1000 =
							// 900000; a difference of 600000 restricts the payment, while 1000000
							// lets it through.
							for (String errCodValue : errCodeArray) {
								if ((contErrorCode != null && contErrorCode.equals(errCodValue))) {
									long retryTimeinMillis = consumerRetryTime * 60 * 1000;
									System.out.println("retryTimeinMillis==" + retryTimeinMillis);

									if (dateTimeDifference > retryTimeinMillis) {
										consumerRestrict = false;
									} else {
										consumerRestrict = true;
									}
								}
							}
						}
						System.out.println("Consumer Restrict==" + consumerRestrict);

						// A restricted consumer sees the VERIFYERR17 text in a toast, and the flow
						// ends with status 4 before any server call is made.
						if (consumerRestrict) {
							String respDesc = "";
							int errCode = Message.VERIFYERR17.getMessage();
							Map msgMap = LannoNexSdk.getMessage();
							if (msgMap != null && msgMap.containsKey(errCode)) {
								respDesc = (String) msgMap.get(errCode);
							}

							if (getContext() != null) {
								Toast.makeText(getContext(), respDesc, Toast.LENGTH_LONG).show();
							}

							int paymentStaus = 4;
							Intent returnIntent = new Intent();
							LannoNexSdk.onPaymentResponse(0, paymentStaus, returnIntent);
							returnIntent.putExtra("respDescription", respDesc);
							if (getActivity() != null) {
								getActivity().finish();
							}
						} else {
							sendAadhaarRequest();
						}
					}
				} else {
					sendAadhaarRequest();
				}
			} else {
				sendAadhaarRequest();
			}
		} else {
			sendAadhaarRequest();
		}
	}

	/****** logServerError: Generic server error handling. ******/
	private void logServerError(int errorCode) {
		String errorMessage = "Server communication error -^^&&&*** #" + errorCode;
	}

	/****** aadharCardResponse: Fills the UID field from a scanned Aadhaar card and stores the holder's name ******/
	public static void aadharCardResponse(String aadharNo, String name) {
		System.out.println("UID==" + aadharNo);
		System.out.println("name==" + customerName);
		// The regex "...." matches each run of four characters and "$0-" appends a hyphen after
		// it. Example: "123412341234" becomes "1234-1234-1234-". The resulting length of 15 is
		// neither 5 nor 10, so the UID watcher leaves it unchanged.
		uidField.setText(aadharNo.replaceAll("....", "$0-"));
		// The scanned name replaces any name that came from the arguments and is what openBioScan
		// forwards.
		customerName = name;
	}

	/****** sendAadhaarRequest: Fetches the service charge for the Aadhaar payment and shows the total ******/
	private void sendAadhaarRequest() {
		// TreeMap iterates its keys in sorted order, so the map handed to prepareSecureHash is
		// key-sorted whatever the insertion order.
		TreeMap<String, String> params = new TreeMap<>();
		params.put("merchantID", merchantId);
		params.put("amount", amount);  // rupees.paisa
		params.put("currencyCode", currencyCode);
		params.put("merchantTxnNo", merchantTxnNo);
		params.put("paymentMode", "AADHAAR");
		params.put("paymentOptionCodes", "");
		params.put("secureTokenHash", "Y");

		if (invoiceList != null || !invoiceList.equals("")) {
			params.put("invoiceList", invoiceList);
		}

		// Precondition: "mid" must be stored, because toString on a null value throws here,
		// outside the try block. aggregatorID is sent only when the payment merchant differs from
		// the stored one.
		if (!merchantId.equals(prefs.getString("mid", null).toString())) {
			params.put("aggregatorID", prefs.getString("mid", null));
		}

		String accessCode = secureToken;
		// The secure token received in the arguments is passed as the access code for the hash
		// over the parameters above.
		String secureHash = Utility.prepareSecureHash(accessCode, params);

		try {
			Context context = this.getActivity().getApplicationContext();
			AsyncHttpClient client = new AsyncHttpClient();
			// Connect and socket timeouts are 30 seconds, with one retry allowed.
			client.setConnectTimeout(30000);
			client.setMaxRetriesAndTimeout(1, 30000);
			client.setTimeout(30000);
			// secureHash is computed only from the map above, so every field added here should
			// match an entry in that map.
			RequestParams requestPostParams = new RequestParams();
			requestPostParams.put("merchantID", merchantId);
			requestPostParams.put("amount", amount);
			requestPostParams.put("merchantTxnNo", merchantTxnNo);
			requestPostParams.put("paymentMode", "AADHAAR");
			requestPostParams.put("paymentOptionCodes", "");
			requestPostParams.put("secureTokenHash", "Y");
			requestPostParams.put("currencyCode", currencyCode);
			requestPostParams.put("secureHash", secureHash);

			if (!merchantId.equals(prefs.getString("mid", null).toString())) {
				requestPostParams.put("aggregatorID", prefs.getString("mid", null));
			}

			if (invoiceList != null || !invoiceList.equals("")) {
				requestPostParams.put("invoiceList", invoiceList);
			}

			// Requests from the collection app also carry the stored JWT, the user ID, the
			// merchant ID and a version header.
			if (requestFrom != null && requestFrom.equals("collectionApp")) {
				client.addHeader("token", prefs.getString("jwtTokenNew", null));
				client.addHeader("userID", prefs.getString("sdkuserId", null));
				client.addHeader("merchantID", merchantId);
				client.addHeader("versionID", "2.0");
			}

			// The RequestParams string form is sent as a form-encoded body rather than as
			// multipart params.
			StringEntity entity = new StringEntity(requestPostParams.toString(), "UTF-8");
			entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

			if (getActivity() != null) {
				paydialog.show();
			}

			// The callbacks below run asynchronously. Each one that ends the flow reports a status
			// through onPaymentResponse and finishes the activity only if the fragment is still
			// attached.
			client.post(context, APISettings.getApiSettings().getGetSerCharges(), entity, "application/x-www-form-urlencoded",
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
							if (getActivity() != null) {
								paydialog.dismiss();
							}
							super.onFailure(statusCode, headers, res, t);
							LannoNexSdk.onPaymentResponse(0, 3, new Intent());
							logServerError(statusCode);
							if (getActivity() != null) {
								getActivity().finish();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject r) {
							if (getActivity() != null) {
								paydialog.dismiss();
							}
							super.onFailure(statusCode, headers, e, r);
							LannoNexSdk.onPaymentResponse(0, 3, new Intent());
							logServerError(statusCode);
							if (getActivity() != null) {
								getActivity().finish();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							if (getActivity() != null) {
								paydialog.dismiss();
							}

							try {
								// A missing respHeader, responseCode or respBody throws
								// JSONException, which ends the flow with status 2 below; any
								// responseCode other than 200 ends it with status 4.
								int respCode = response.getJSONObject("respHeader").getInt("responseCode");
								if (respCode == 200) {
									responseBody = response.getJSONObject("respBody");

									if (responseBody.has("serviceCharge")) {
										// A zero charge leaves serviceCharge empty and both rows
										// invisible. Example: amount "100.00" and charge "2.50"
										// give 102.5, shown as "102.50" in the device's default
										// locale, unlike amount, which uses Locale.US.
										if (Float.parseFloat(responseBody.getString("serviceCharge")) != 0) {
											serviceCharge = responseBody.getString("serviceCharge");
											Float Amount = Float.parseFloat(amount);
											Float serviceChargeAmt = Float.parseFloat(serviceCharge);
											Float value = Amount + serviceChargeAmt;
											serviceChargeView.setText(serviceCharge);
											DecimalFormat df = new DecimalFormat();
											df.setMinimumFractionDigits(2);
											df.format(value);
											String formattedValue = String.format("%.2f", value);
											System.out.println("amnt" + amount);
											System.out.println("serviceChargeAmt" + serviceCharge);
											System.out.println("Totoal" + value);
											totalAmountView.setText(formattedValue);
											serviceChargeRow.setVisibility(View.VISIBLE);
											totalAmountRow.setVisibility(View.VISIBLE);
										}
									}
								} else {
									if (getActivity() != null) {
										paydialog.dismiss();
									}
									LannoNexSdk.onPaymentResponse(0, 4, new Intent());
									if (getActivity() != null) {
										getActivity().finish();
									}
								}
							} catch (JSONException e) {
								if (getActivity() != null) {
									paydialog.dismiss();
								}
								e.printStackTrace();
								LannoNexSdk.onPaymentResponse(0, 2, new Intent());
								if (getActivity() != null) {
									getActivity().finish();
								}
							}
						}
					});
		} catch (Exception e) {
			// Reached when setup fails before posting, for example when getActivity returns null
			// while fetching the context; the flow ends with status 2.
			e.printStackTrace();
			LannoNexSdk.onPaymentResponse(0, 2, new Intent());
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}


	/**
	 * If the camera permission is already granted, the scanner opens at once. Otherwise it only
	 * asks for the permission with request code 100, first showing an explanation dialog when the
	 * platform says one should be shown.
	 */
	private void requestCameraPermission() {
		/** Check if the permission is already available. */
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			/** Should we show an explanation? */
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.CAMERA)) {
				/** Explain why the permission is needed before requesting it. */
				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
				alertBuilder.setTitle("Need Camera Access Permission");
				alertBuilder.setMessage("This app needs camera access permission");

				alertBuilder.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/** User clicked Grant button. */
						dialog.cancel();
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.CAMERA},
								100);
					}
				});

				// Cancelling closes the dialog without requesting the permission or opening the
				// scanner.
				alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/** User cancelled the dialog. */
						dialog.cancel();
					}
				});
				alertBuilder.show();
			} else {
				/** No explanation needed, we can request the permission. */
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.CAMERA},
						100);
			}
		} else {
			launchCardScanner();
		}
	}

	/******** launchCardScanner: Method to launch the Aadhaar card scanner. *******/
	private void launchCardScanner() {
		// Started with request code 1, and the amount goes to the scanner under the key "amnt".
		Intent scanIntent = new Intent(getActivity(), AadharCardScanner.class);
		scanIntent.putExtra("amnt", amount);
		startActivityForResult(scanIntent, 1);
	}

	/**
	 * Reads "bankJsonStringArray", a JSON array of objects with bankName and bankIIN, and appends
	 * each bank to both lists. Any exception, such as a missing string or key, is printed and
	 * leaves the lists holding whatever was added before it.
	 */
	private void loadBankList() {
		try {
			String jsonString = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE).getString("bankJsonStringArray", null);
			System.out.println("BankArrayString Taken From Login to AadharPocessing ::\n" + jsonString);
			bankJsonArray = new JSONArray(jsonString);
			for (int i = 0; i < bankJsonArray.length(); i++) {
				JSONObject jsonObject = bankJsonArray.getJSONObject(i);
				String bankName = jsonObject.getString("bankName");
				String bankId = jsonObject.getString("bankIIN");
				BankModel bankModel = new BankModel(bankId, bankName);
				bankList.add(bankModel);
				filteredBankList.add(bankModel);
				// Sorting after every insert leaves both lists in the same order as a single sort
				// at the end would.
				Collections.sort(bankList, BankModel.bankNameComparator);
				Collections.sort(filteredBankList, BankModel.bankNameComparator);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/******** bankClick: When user clicks on bank name space, this method will be called ******/
	public void bankClick(View divElement) {
		LinearLayout.LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(50, 10, 0, 0);
		// Taps index the full list until the user types in the search box.
		bankListMode = 1;
		final AlertDialog.Builder bankNameBuilder = new AlertDialog.Builder(getActivity());
		final EditText edittext = new EditText(getActivity());
		edittext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.searchicon, 0);
		edittext.setPadding(50, 50, 50, 50);
		edittext.setHint("Search by Bank name");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		final ListView listItems = new ListView(getActivity());
		layout.addView(edittext);
		layout.addView(listItems);
		bankNameBuilder.setView(layout);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		// Loads the banks only on the first open, so reopening the picker does not add duplicates.
		if (bankList.size() == 0) {
			loadBankList();
		}
		// The initial adapter shows bankList, which matches bankListMode 1.
		bankAdapter = new CustomAlertAdapter(getActivity(), bankList);
		listItems.setAdapter(bankAdapter);
		listItems.setOnItemClickListener(this);
		edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A bank is kept when its lowercased name contains the trimmed, lowercased query
				// and the untrimmed query is no longer than the name. Example: "sbi " (length 4)
				// against "SBI" (length 3) is excluded even though "sbi" matches.
				searchLength = edittext.getText().length();
				filteredBankList.clear();
				// Clearing the query still sets mode 2, but an empty query matches every name, so
				// filteredBankList then holds every bank in the same order.
				bankListMode = 2;
				for (int counter = 0; counter < bankList.size(); counter++) {
					if ((searchLength) <= (bankList.get(counter).getBankName().length()) && bankList.get(counter)
							.getBankName().toLowerCase().contains(edittext.getText().toString().toLowerCase().trim())) {
						filteredBankList.add(bankList.get(counter));
					}
				}
				// A fresh adapter is created on each change, so the visible positions always line
				// up with filteredBankList.
				listItems.setAdapter(new CustomAlertAdapter(getActivity(), filteredBankList));
			}
		});
		bankNameBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// show() both displays the dialog and returns it; keeping it lets onItemClick dismiss it.
		bankDialog = bankNameBuilder.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.aadharprocessing, container, false);
		// prefs must be assigned here before checkLastErrorCode and sendAadhaarRequest run,
		// because both read it.
		prefs = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
		TextView openBank = rootView.findViewById(R.id.listOfBanks);
		Button openBiometricScanner = rootView.findViewById(R.id.buttonProceed);
		ImageView openScanner = rootView.findViewById(R.id.openscannerId);
		bankList = new ArrayList<>();
		filteredBankList = new ArrayList<>();
		bankNameView = rootView.findViewById(R.id.listOfBanks);
		uidField = rootView.findViewById(R.id.uidId);
		passwordToggle = rootView.findViewById(R.id.passwordtoggleId);
		serviceChargeView = rootView.findViewById(R.id.servicechargeamt);
		totalAmountView = rootView.findViewById(R.id.aadhaartotalamt);
		parameterLayout = rootView.findViewById(R.id.paraLayout);
		// The UID starts masked; passwordToggle switches between masked and plain text.
		uidField.setTransformationMethod(new PasswordTransformationMethod());
		serviceChargeRow = rootView.findViewById(R.id.serviceRowId);
		totalAmountRow = rootView.findViewById(R.id.totamountrowId);

		paydialog = new ProgressDialog(getActivity());
		paydialog.setProgressStyle(0);
		paydialog.setMessage("Please wait..");
		paydialog.setIndeterminate(true);
		// Back can cancel the dialog, but a tap outside cannot; the cancel listener registered
		// below finishes the activity.
		paydialog.setCancelable(true);
		paydialog.setCanceledOnTouchOutside(false);

		// INVISIBLE keeps the space for the rows until a nonzero service charge arrives.
		serviceChargeRow.setVisibility(View.INVISIBLE);
		totalAmountRow.setVisibility(View.INVISIBLE);
		Bundle aadharBundle = getArguments();
		if (aadharBundle != null) {
			if (aadharBundle.getString("Amount") != null) {
				amountView = rootView.findViewById(R.id.aadharamt);
				DecimalFormat df = new DecimalFormat();
				df.setMinimumFractionDigits(2);
				// Non-numeric text throws NumberFormatException. Locale.US forces a dot separator,
				// so "100" becomes "100.00".
				Float value = Float.parseFloat((aadharBundle.getString("Amount")));
				df.format(value);
				amount = String.format(Locale.US, "%.2f", value);
				amountView.setText(amount);
			}
			if (aadharBundle.getString("name") != null) {
				customerName = aadharBundle.getString("name");
			}
			if (aadharBundle.getString("merchantId") != null) {
				merchantId = aadharBundle.getString("merchantId");
			}
			if (aadharBundle.getString("secureToken") != null) {
				secureToken = aadharBundle.getString("secureToken");
			}
			if (aadharBundle.getString("customerEmailID") != null) {
				customerEmail = aadharBundle.getString("customerEmailID");
			}
			// The argument key is spelled "merchatTxnNo", and the same spelling is used when
			// forwarding it to the capture screen.
			if (aadharBundle.getString("merchatTxnNo") != null) {
				merchantTxnNo = aadharBundle.getString("merchatTxnNo");
			}
			if (aadharBundle.getString("invoiceNo") != null) {
				invoiceNo = aadharBundle.getString("invoiceNo");
			}
			if (aadharBundle.getString("currencyCode") != null) {
				currencyCode = aadharBundle.getString("currencyCode");
			}
			if (aadharBundle.getString("deviceID") != null) {
				deviceId = aadharBundle.getString("deviceID");
			}

			if (aadharBundle.getString("addlParam1") != null) {
				additionalParam1 = aadharBundle.getString("addlParam1");
			}
			if (aadharBundle.getString("addlParam2") != null) {
				additionalParam2 = aadharBundle.getString("addlParam2");
				if (additionalParam2.contains("#")) {
					// Example: "C123#X" gives the consumer number "C123".
					consumerNumber = additionalParam2.split("#")[0];
				}
			}
			if (aadharBundle.getString("paymentInstID") != null) {
				paymentInstrumentId = aadharBundle.getString("paymentInstID");
				// This uses the same four-character grouping as aadharCardResponse, so a 12-digit
				// ID ends up with a trailing hyphen.
				paymentInstrumentId = paymentInstrumentId.replaceAll("....", "$0-");
				uidField.setText(paymentInstrumentId);
			}
			if (aadharBundle.getString("custmerMobileNo") != null) {
				customerMobile = aadharBundle.getString("custmerMobileNo");
			}
			if (aadharBundle.getString("requestFrom") != null) {
				requestFrom = aadharBundle.getString("requestFrom");
			}
			if (aadharBundle.getString("invoiceList") != null) {
				invoiceList = aadharBundle.getString("invoiceList");
			}
		}
		// Outside the collection app, check the consumer's last error code and retry time first.
		if (!requestFrom.equals("collectionApp")) {
			checkLastErrorCode();
		}

		/******* Progress dialog is cancelled - close the screen *******/
		paydialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		});

		openBank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bankClick(v);
			}
		});

		openBiometricScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBioScan(v);
			}
		});

		passwordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordVisible == false) {
					passwordVisible = true;
					passwordToggle.setBackgroundResource(R.drawable.openeye);
					uidField.setTransformationMethod(null);
				} else {
					passwordVisible = false;
					passwordToggle.setBackgroundResource(R.drawable.closeeye);
					uidField.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		// Inserts hyphens while the user types. Growing to length 5 turns "12345" into "1234-5",
		// and growing to 10 turns "1234-56789" into "1234-5678-9". Shrinking to 5 or 10 drops the
		// trailing hyphen. The lengths produced by setText (6, 11, 4 or 9) never retrigger a
		// change, and pasted text of any other length is left as is.
		uidField.addTextChangedListener(new TextWatcher() {
			int previousLenght = 0;

			public void afterTextChanged(Editable s) {
				int currentLenght = s.length();
				// Equal lengths take this branch, so the else-if below only sees text that has
				// actually shrunk.
				if (previousLenght <= currentLenght) {
					if (currentLenght == 5) {
						String prevString = uidField.getText().toString();
						// Taking the first four characters assumes the text has no hyphen yet at
						// this point.
						String firstFour = prevString.substring(0, 4);
						String lastChar = Character.toString(prevString.charAt(currentLenght - 1));
						String appendedString = firstFour + "-" + lastChar;
						uidField.setText(appendedString);
						int pos = uidField.getText().length();
						uidField.setSelection(pos);
					} else if (currentLenght == 10) {
						String prevString = uidField.getText().toString();
						String firstNine = prevString.substring(0, 9);
						String lastChar = Character.toString(prevString.charAt(currentLenght - 1));
						String appendedString = firstNine + "-" + lastChar;
						uidField.setText(appendedString);
						int pos = uidField.getText().length();
						uidField.setSelection(pos);
					}
				} else if (previousLenght >= currentLenght) {
					if (currentLenght == 5) {
						uidField.setText(uidField.getText().toString().substring(0, uidField.getText().toString().length() - 1));
						int pos = uidField.getText().length();
						uidField.setSelection(pos);
					} else if (currentLenght == 10) {
						uidField.setText(uidField.getText().toString().substring(0, uidField.getText().toString().length() - 1));
						int pos = uidField.getText().length();
						uidField.setSelection(pos);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The length is captured before the edit so that afterTextChanged can tell typing
				// from deleting.
				previousLenght = uidField.getText().toString().length();
				System.out.println("lenght  before text chaged count ===" + count);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				System.out.println("lenght  on text chaged count ===" + count);
			}
		});

		openScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCameraScan(v);
			}
		});

		return rootView;
	}

	/**
	 * Any exception is swallowed, such as a null bankItem when the mode is 0, and the previous
	 * selection then stays in place.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			bankDialog.dismiss();
			BankModel bankItem = null;
			if (bankListMode == 1) {
				bankItem = bankList.get(position);
			} else if (bankListMode == 2) {
				bankItem = filteredBankList.get(position);
			}
			// Once a bank has been picked here, openBioScan's first check passes.
			bankIin = bankItem.getBankIINId();
			bankName = bankItem.getBankName();
			bankNameView.setText(bankItem.getBankName());
		} catch (Exception e) {
		}
	}

	/******** openBioScan: Validates bank and UID, then opens the capture screen ******/
	public void openBioScan(View divElement) {
		// bankNameText is stored, but validation relies on bankIin instead.
		bankNameText = bankNameView.getText().toString();
		uidNumber = uidField.getText().toString();
		// Checks run in order: bank, then empty UID, then length. Example: "1234-5678-9012" strips
		// to 12 digits and passes, while "1234-5678-901" gives 11 and shows VERIFYERR16. The
		// message map is read without a null check here, and a missing entry shows " ".
		uidNumber = uidNumber.replaceAll("-", "");

		if ("".equals(bankIin)) {
			int errCode = Message.VERIFYERR14.getMessage();
			Map msgMap = LannoNexSdk.getMessage();
			String respDesc;
			if (msgMap.containsKey(errCode)) {
				respDesc = (String) msgMap.get(errCode);
			} else {
				respDesc = " ";
			}

			Toast.makeText(getActivity(), respDesc, Toast.LENGTH_SHORT).show();
		} else if ("".equals(uidNumber)) {
			int errCode = Message.VERIFYERR15.getMessage();
			Map msgMap = LannoNexSdk.getMessage();
			String respDesc;
			if (msgMap.containsKey(errCode)) {
				respDesc = (String) msgMap.get(errCode);
			} else {
				respDesc = " ";
			}

			Toast.makeText(getActivity(), respDesc, Toast.LENGTH_SHORT).show();
		} else if (uidNumber.length() != 12) {
			int errCode = Message.VERIFYERR16.getMessage();
			Map msgMap = LannoNexSdk.getMessage();
			String respDesc;
			if (msgMap.containsKey(errCode)) {
				respDesc = (String) msgMap.get(errCode);
			} else {
				respDesc = " ";
			}

			Toast.makeText(getActivity(), respDesc, Toast.LENGTH_SHORT).show();
		} else {
			// The capture screen receives "customerMobileNo", while the incoming argument key was
			// "custmerMobileNo".
			Bundle bundle = new Bundle();
			bundle.putSerializable("Amount", amount);
			bundle.putSerializable("Name", customerName);
			bundle.putSerializable("Uid", uidField.getText().toString().replaceAll("-", ""));
			bundle.putSerializable("merchantId", merchantId);
			bundle.putSerializable("secureToken", secureToken);
			bundle.putSerializable("bankId", bankIin);
			bundle.putSerializable("merchatTxnNo", merchantTxnNo);
			bundle.putSerializable("customerEmailID", customerEmail);
			bundle.putSerializable("invoiceNo", invoiceNo);
			bundle.putSerializable("currencyCode", currencyCode);
			bundle.putSerializable("deviceID", deviceId);
			bundle.putSerializable("customerMobileNo", customerMobile);
			bundle.putSerializable("addlParam1", additionalParam1);
			bundle.putSerializable("addlParam2", additionalParam2);
			bundle.putSerializable("serviceChargeAmt", serviceCharge);
			bundle.putSerializable("requestFrom", requestFrom);
			bundle.putSerializable("invoiceList", invoiceList);
			bundle.putSerializable("bankName", bankName);
			Fragment fragobj = new CaptureActivity();
			fragobj.setArguments(bundle);
			FragmentTransaction tx = getFragmentManager().beginTransaction();
			// Replaces whatever sits in R.id.fragId under the tag "captureTag"; commit schedules
			// the change rather than applying it at once.
			tx.replace(R.id.fragId, fragobj, "captureTag");
			tx.commit();
		}
	}

	/******** openCameraScan: This method is to open the camera for scanning card ******/
	public void openCameraScan(View divElement) {
		// The scanner opens only through the permission check, never directly.
		requestCameraPermission();
	}
}
