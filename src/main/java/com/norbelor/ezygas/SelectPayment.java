/*
 * Verifies the session's consumer for a delivery as soon as the screen opens, then acts on the
 * outcome. onCreate loads the consumer number, PIN and device id from SessionManager and calls
 * callVerifyUrl. That method adds the network location and sends the query through PostTask when a
 * connection exists. The '#'-separated reply comes back in postResult, which stores the card
 * number in smartCardNo and either shows a message or calls startPaymentActivity with five reply
 * fields. startPaymentActivity reads smartCardNo, so it depends on postResult having set it for
 * the current reply.
 */
package com.norbelor.ezygas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.norbelor.ezygas.utils.AppLocationService;
import com.norbelor.ezygas.utils.ConnectionDetector;
import com.norbelor.ezygas.utils.Constants;
import com.norbelor.ezygas.utils.CustomDialog;
import com.norbelor.ezygas.utils.PostTask;
import com.norbelor.ezygas.utils.SessionManager;
import com.norbelor.ezygas.utils.WebserviceCallback;

public class SelectPayment extends SmartLPG implements WebserviceCallback{
	private String pinNo, consumerNo;
	private EditText pinNoEt, consumerNoEt;
	private Button pinSubmit;
	/**
	 * Sent as the consflag query value; startPaymentActivity passes the literal "M" rather than
	 * this field.
	 */
	String consFlag = "M";
	SessionManager sessionManager;
	public String Devid;

	AppLocationService locationService;
	/**
	 * These stay 0 when the network provider has no last fix, so the request then carries pc1=0.0
	 * and pc2=0.0.
	 */
	double latitude = 0, longitude = 0;
	/**
	 * This is null when the reply has fewer than 13 fields; a 16-character value switches the
	 * payment flow to the card prompt.
	 */
	String smartCardNo;

	/**
	 * Builds the verify.aspx query from the session's consumer number, PIN and codes and
	 * the network-provider location. If neither GPS nor network location is enabled, no request is
	 * sent and only the location settings prompt is shown.
	 */
	private void callVerifyUrl() {
		Location nwLocation = locationService
				.getLocation(LocationManager.NETWORK_PROVIDER);

		// check if GPS enabled
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// check if network provider enabled
		isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!isGPSEnabled && !isNetworkEnabled) {
			startLocationSettings();
		} else {
			// Without a fix the previous coordinates are kept, and those are 0 on the first call.
			if (nwLocation != null) {
				latitude = nwLocation.getLatitude();
				longitude = nwLocation.getLongitude();
			}

			// Every parameter below starts with '&', so the query begins
			// "verify.aspx?&consno=...".
			String url_canconfirm = sessionManager.getURL() + "verify.aspx?";

			String url_consumer_no = "&consno=" + consumerNo;
			String url_DelBoy = "&DelBoy=" + sessionManager.getDeliveryBoyCode();
			String url_Service = "&Service=" + "1";
			String url_lat = "&pc1=" + latitude;
			String url_longt = "&pc2=" + longitude;

			String url_IMIE = "&imei=" + Devid;
			String url_consflag = "&consflag=" + consFlag;
			String url_pinno = "&pinno=" + pinNo;
			String url_merchant = "&merchant=" + sessionManager.getDistributorCode();

			// For example, consumer 123 with latitude 12.5 and longitude 77.6 gives
			// "...&consno=123&DelBoy=...&Service=1&pc1=12.5&pc2=77.6&imei=..." in this fixed
			// order.
			url_canconfirm = url_canconfirm + url_consumer_no + url_DelBoy
					+ url_Service + url_lat + url_longt + url_IMIE
					+ url_consflag + url_pinno + url_merchant;

			callWebservice(url_canconfirm);
		}
	}

	private void callWebservice(String url_canconfirm) {
		// When offline, only the NETWORK dialog is shown and no task is created.
		if (ConnectionDetector.isConnected(SelectPayment.this)) {
			// The activity is passed as the callback, so the reply is delivered to postResult.
			PostTask runner = new PostTask(SelectPayment.this,
					Constants.LOADER_MESSAGE, SelectPayment.this);
			runner.execute(url_canconfirm);
		} else {
			showCustomAlertDialog("NETWORK", Constants.NO_INTERNET, "Ok");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectpayment);
		sessionManager = new SessionManager(this);
		locationService = new AppLocationService(this);
		consumerNo = sessionManager.getConsumerNumber();
		pinNo = sessionManager.getPinNo();
		Devid = sessionManager.getImei();

		callVerifyUrl();
	}

	/**
	 * Expects "SUC#<code>#..." where field 1 holds a status code. If the first field is not SUC
	 * (compared ignoring case), the whole raw reply is shown as an error. A SUC reply needs at
	 * least a second field, since index 1 is read before any length check.
	 */
	@Override
	public void postResult(String result) {
		// Response fields are separated by '#'
		String[] resultParts = result.split("#");
		
		int len = resultParts.length;

		String errorCode;

		if (resultParts[0].equalsIgnoreCase("SUC")) {
			errorCode = resultParts[1];

			// The card number is the 13th field, when present
			if(resultParts.length < 13)
				smartCardNo = null;
			else
				smartCardNo = resultParts[12];
			// The code is trimmed, so "SUC# 7 " still selects case "7". For example, "SUC#7"
			// yields two fields, sets smartCardNo to null and shows "Invalid PIN No".
			switch (errorCode.trim()) {
			case "0":
				showCustomResponseAlertDialog("Success",
						"NO SUCH CONSUMER", "OK");
				break;
			case "1":
				showCustomResponseAlertDialog("Success",
						"LOST CARD DETECTED", "OK");
				break;
			case "2":
				showCustomResponseAlertDialog("Success",
						"TRANSACTION NOT ALLOWED", "OK");
				break;
			case "3":
				showCustomResponseAlertDialog("Success",
						"NO SUCH DELIVERY BOY", "OK");
				break;
			// The payment codes 4, 5, A, B, D, E and F read indexes up to 11 directly, so they
			// need at least 12 fields.
			case "4":
				
				if(smartCardNo != null && smartCardNo.length() == 16){
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is " + smartCardNo, "OK");
				}
				// Reply fields 3, 6, 7, 8 and 11 become the price, cash memo or invoice number,
				// transaction reference, consumer name and cash memo date. With a 16-character
				// card, both the card dialog and the payment prompt are shown, and pressing OK on
				// the card dialog finishes this screen.
				startPaymentActivity(resultParts[3], resultParts[6], resultParts[7],
						resultParts[8], resultParts[11]);

				break;
			case "5":
				String smartCard = smartCardNo;
				if (smartCard != null && smartCard.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCard, "OK");
				}
				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);
				break;
			case "6":
				showCustomResponseAlertDialog("Success",
						"Invalid EZYGAS Card No", "OK");
				break;
			case "7":
				showCustomResponseAlertDialog("Success", "Invalid PIN No",
						"OK");
				break;
			case "8":
				showCustomResponseAlertDialog("Success", "Invalid Merchant",
						"OK");
				break;
			case "9":
				showCustomResponseAlertDialog("Success", "Invalid IMEI No",
						"OK");
				break;
			case "A":
				if (smartCardNo != null && smartCardNo.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCardNo, "OK");
				}
				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);
				break;
			case "B":
				if (smartCardNo != null && smartCardNo.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCardNo, "OK");
				}
				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);
				break;
			case "C":
				showCustomResponseAlertDialog("Success",
						"DELIVERED TODAY!", "OK");
				break;
			case "D":
				if (smartCardNo != null && smartCardNo.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCardNo, "OK");
				}
				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);

				break;
			case "E":
				if (smartCardNo != null && smartCardNo.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCardNo, "OK");
				}

				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);

				break;
			case "F":
				if (smartCardNo != null && smartCardNo.length() == 16) {
					showCustomResponseAlertDialogforSIXTEENDIGIT("Success",
							"Your EZYGAS Card No is "+smartCardNo, "OK");
				}

				startPaymentActivity(resultParts[3], resultParts[6],
						resultParts[7], resultParts[8], resultParts[11]);
				break;
			case "G":
				showCustomResponseAlertDialog("Success",
						"Cash Memo Not Available", "OK");
				break;
			// Unknown codes, such as "H", show the full raw reply text.
			default:
				showCustomResponseAlertDialog("Error", result, "OK");
				break;
			}
		} else {
			showCustomResponseAlertDialog("Error", result, "OK");
		}
	}

	/**
	 * Shows the given title and message; its only button closes the dialog and finishes this
	 * activity.
	 */
	public void showCustomResponseAlertDialogforSIXTEENDIGIT(String title,
			String msg, String btnLabel) {

		final CustomDialog alertDialog = new CustomDialog(SelectPayment.this);

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(msg);

		// Setting OK Button
		alertDialog.setButton(btnLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.cancel();
						finish();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * Called when both the GPS and network providers are off; tapping Enable opens the system
	 * location settings screen without sending a verify request.
	 */
	public void startLocationSettings() {
		showCustomAlertDialogWithListener("Location Services Disabled",
				"Please enable location services.", "Enable",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent localIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						SelectPayment.this.startActivity(localIntent);
					}
				});
	}

	/**
	 * Passes the five values and the stored smartCardNo to Payment under fixed extra keys. A null
	 * or non-16-character card number goes straight to Payment; a 16-character number first asks
	 * whether to use the card.
	 */
	public void startPaymentActivity(String actualProdPrice, String cashMemoorInvoiceNo,
			String ibtrefno, String consumerName, String cashMemoDate) {
		if(smartCardNo != null){
			if(smartCardNo.length() == 16){
				AlertDialog.Builder alert = new AlertDialog.Builder(
						SelectPayment.this);

				alert.setTitle("EZYGAS Card");
				alert.setMessage("Consumer having EZYGAS card! Do you want to process delivery through EZYGAS?");
				alert.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// YES opens the card reader screen with no extras and finishes
								// this activity.
								Intent intn;
								intn = new Intent(SelectPayment.this,
										CardReaderSmartCardActivity.class);
								startActivity(intn);
								
								finish();
							}
						});
				alert.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// NO builds the same extras as the direct path; this activity
								// stays open underneath, and the dialog is dismissed after the
								// launch.
								Intent intn;
								intn = new Intent(SelectPayment.this,
										Payment.class);

								intn.putExtra("actualProdPrice",
										actualProdPrice);
								intn.putExtra("consumerNo",
										consumerNo);
								intn.putExtra("consflag", "M");
								intn.putExtra("cashMemoOrinvoiceNo",
										cashMemoorInvoiceNo);
								intn.putExtra("transationRef",
										ibtrefno);
								intn.putExtra("Consumer_Number",
										consumerName);
								intn.putExtra("CashMemoDate", cashMemoDate);
								intn.putExtra("smartcardno", smartCardNo);
								startActivity(intn);
								dialog.cancel();
							}
						});
				alert.show();
			}else{
				// When a card number is present but not 16 characters long, it is still passed on
				// as the smartcardno extra.
				Intent intn;
				intn = new Intent(SelectPayment.this, Payment.class);

				intn.putExtra("actualProdPrice", actualProdPrice);
				intn.putExtra("consumerNo", consumerNo);
				intn.putExtra("consflag", "M");
				intn.putExtra("cashMemoOrinvoiceNo",
						cashMemoorInvoiceNo);
				intn.putExtra("transationRef", ibtrefno);
				intn.putExtra("Consumer_Number", consumerName);
				intn.putExtra("CashMemoDate", cashMemoDate);
				intn.putExtra("smartcardno", smartCardNo);
				startActivity(intn);
			}
		}else{
			Intent intn;
			intn = new Intent(SelectPayment.this, Payment.class);

			intn.putExtra("actualProdPrice", actualProdPrice);
			intn.putExtra("consumerNo", consumerNo);
			intn.putExtra("consflag", "M");
			intn.putExtra("cashMemoOrinvoiceNo",
					cashMemoorInvoiceNo);
			intn.putExtra("transationRef", ibtrefno);
			intn.putExtra("Consumer_Number", consumerName);
			intn.putExtra("CashMemoDate", cashMemoDate);
			intn.putExtra("smartcardno", smartCardNo);
			startActivity(intn);
		}
	}

}
