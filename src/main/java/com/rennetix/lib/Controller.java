/*
 * Runs a card-payment session on Android. It connects a card reader over USB, serial UART or
 * Bluetooth and drives it through QPOSService or an EMVTransactionManager. It posts login and
 * transaction requests through the shared ConnectionManager and routes server replies to the
 * MosResponseListener and TransactionResult callbacks. One instance is kept in a static field and
 * registers itself with ConnectionManager when it is built. The post type, reader type,
 * communication mode and transaction map are mutable fields that later steps read, so
 * setRequestPostType, setCommunicationMode and connectDevice must run before a transaction. Reader
 * steps go through numeric codes on mHandler, and final outcomes leave through code 1013.
 */
package com.rennetix.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dspread.xpos.QPOSService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MTransactionDialogListener so the dialog buttons (cancel, yes/no and the three
 * account types) call the handle* methods at the end of this class. Each of those either answers
 * the EMVTransactionManager or continues a QPOSService transaction.
 */
public class Controller implements MTransactionDialogListener {

	public static final String TRANSACTION_TYPE_CASH = "cash";
	public static final String TRANSACTION_TYPE_CBWP = "CBWP";
	public static final String TRANSACTION_TYPE_CHEQUE = "cheque";
	public static final String TRANSACTION_TYPE_LOGON = "logon";
	public static final String TRANSACTION_TYPE_PWCB = "PWCB";
	public static final String TRANSACTION_TYPE_SALE_TIP = "SaleTip";
	public static final String TRANSACTION_TYPE_TMK = "tmk";
	/**
	 * Shared controller built lazily by getInstance; initialize keeps the first caller's context
	 * until setActiveContext replaces it.
	 */
	protected static Controller instance;
	protected static boolean transactionInProgress;
	/**
	 * Read by updateTranscationMap: while true, the transaction data is replaced by a fresh map
	 * holding only tcResult "1". Reset by clearTransactionData, receipt replies and
	 * handleUPDATE_TC.
	 */
	protected static boolean transactionCompleted;
	private static Context context;
	protected static TransactionResult transactionResultListener;
	Activity activityForJuno;
	StringBuilder reqMsgBuilder;
	Thread thread;
	private ActiveActivity _activeActivity;
	private int _id;
	private ConnectionManager.PostType _postType;
	private Context activeActivity;
	private ActiveActivity active_Activity;
	private ActivityType activityType;
	private BackStackActivity backStackActivity;
	private String blueTootchAddress;
	private BluetoothSocket bluetoothSocket;
	private BluetoothAdapter btAdapter;
	private String btDeviceName;
	private boolean callFlag;
	private boolean cardCheck;
	private CardTransactionActivity cardTransactionActivity;
	private Button chargeButton;
	private String checkLogin;
	private String clientParam;
	private String cpid;
	KeyManager keyManager;
	private HashMap<String, String> dataMap;
	private MDataBase database;
	private boolean debitOnlySale;
	private String desc;
	ConnectionManager connectionManager;
	private String email;
	private String emvMsg;
	private EditText etAmount;
	ResponseListener responseListener;
	protected MosResponseListener mosResponseListener;
	protected EMVTransactionManager emvTransactionManager;
	private HashMap<String, String> hMapTemp, hMapUpdateTcData;
	protected SharedPreferences mpos;
	private boolean invoiceCheckValue;
	private String invoiceDt;
	private String invoiceNo;
	private boolean isActiveScreenDisplayed;
	private boolean isCardTransactionActivity;
	private boolean isSignatureRequired;
	private boolean ispinVerified;
	private String jsonObject;
	private JSONObject jsonResponseString;
	Handler updateTcHandler;
	private MyPosListener listener;
	private String nameCash, nameCheque;
	private String newPin;
	String responseFromJuno;
	private String pSubType, pType;
	private String phoneNumber;
	private String pin;
	private QPOSService pos;
	private ProgressDialog progressDialog;
	Thread miuraThread;
	private ReaderListener readerListener;
	private String requestCode;
	private HashMap<String, Bitmap> resourcesMap;
	private String response;
	private String result;
	private String retrivalReferenceNo;
	private String sId;
	private String sdkVersion;
	private Set set;
	public int signalStrengthValue;
	private myPhoneStateListener phoneStateListener;
	private String stan;
	String readerType;
	private TelephonyManager telephonyManager;
	private String tipAmount;
	private String transactionCount;
	private ResponseType type;
	protected ConnectionManager.PostType requestPostType;
	private UsbDevice usbDevice;
	private String userName;
	protected Context appContext;
	ResultData resultData;
	String[] accounts;
	/**
	 * The well-known Serial Port Profile UUID, used for every RFCOMM socket this class opens.
	 */
	private final String BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	private String respMsg = "NA";
	private String customerEmail = "NA";
	private String customerMobile = "NA";
	private String merchantRef1 = "NA";
	private String communicationMode = "NA";
	private boolean isSuccess = false;
	private boolean isOTG = false;
	private String transactionType = "SALE";
	/**
	 * Key under which the account buttons store "checking", "current" or "saving" in the
	 * transaction map.
	 */
	private final String ACCOUNT_SELECTION = "accountType";
	private String serverVersion = "NA";
	private String aquirer = "NA";
	/**
	 * Overwritten by storeConfigFromResponse with the server's currencyDigits value, or "10" when
	 * the reply lacks that key.
	 */
	private String maxAmount = "10";
	private Float latitude = 10f;
	private Float longitude = 10f;
	private String amount = "00";
	private String transactionId = "0";
	/**
	 * Card and EMV data for the current transaction, keyed by tag or name (for example "5A",
	 * "5F20", "transactionMode", "tcResult"). updateTranscationMap replaces the whole map, so a
	 * reference held across that call goes stale.
	 */
	private Map<String, String> transcationMap = new HashMap<String, String>();
	private byte[] signatureByteArray = null;
	private final String APPLICATION_ID = "2";
	private String responseCode = "NA";
	private final String TRANSACTION_MODE_KEY = "transactionMode";
	private StringBuilder request = new StringBuilder();
	private StringBuilder payLoad = new StringBuilder();
	private StringBuilder requestUpdateTc = new StringBuilder();
	private StringBuilder payLoadUpdateTc = new StringBuilder();
	private HashMap<String, String> requestMsgJuno = new HashMap<String, String>();
	private String versionCode = "";
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss");
	private POS_TYPE posType = POS_TYPE.BLUETOOTH;
	private String devicename = "";
	int pendingCount = 0;

	/**
	 * Runs on the main looper. sendResponse stores the reply and calls handleMessage with code 2
	 * directly, and that code hands the stored text to ConnectionManager.handleJunoResponse; other
	 * codes are ignored.
	 */
	Handler junoResponseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				try {
					ConnectionManager.getConnectionManager().handleJunoResponse(
							getResponseFromJuno());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Same pattern for update-TC replies. On code 2 the stored reply is decrypted, and the
	 * database row whose id junoCallUpdateTc saved in _id is deleted only when the server result
	 * is SUCCESS or DA; otherwise the row stays.
	 */
	Handler updateTcResponseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				try {
					if (decryptResponseUpdateTc(getResponseFromJunoUpdatetc())) {
						database.deleteUpdateTcReq(String.valueOf(_id));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reason code passed to setResultData when a reader transaction is declined in handleFailure.
	 */
	private String errorcode = "MD23";
	String tgName = "NA";
	boolean updateTcCall = false;
	Handler defaultHandler = new Handler();
	private String cvm = "NA";
	private String errorCode = "";
	private String cashAmount = "0";
	private SecretKey signatureKey = null;
	private String responseMessage = "";
	/**
	 * Makes result delivery through code 1013 one-shot. The first delivery sets it, and later ones
	 * are dropped until clearTransactionData resets it.
	 */
	boolean responseFlag = false;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructed this Controller. Each code stands for one reader step requested through
	 * sendHandlerMessage, which keeps QPOSService calls on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1002:

				// blueTootchAddress must already be stored by connectDevice, which sends 1002
				// after setting it.
				pos.connectBluetoothDevice(true, 25, blueTootchAddress);
				break;
			case 1003:

				pos.doTrade(30);
				break;
			case 1004:

				// The PIN request is stamped with the current local time as a 14-digit
				// yyyyMMddHHmmss string.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String time = formatter.format(Calendar.getInstance().getTime());

				pos.getPin(time);

				break;
			// Codes 1005 and 1006 make the same PIN-entry request for the masked PAN already in
			// the transaction map. The 8003 branch below also raises 1006.
			case 1005:
				setCommand("Enter PIN..");
				TRACE.i("1005--getTranscationMap().get(maskedPAN)::::::::::"
						+ getTranscationMap().get("maskedPAN"));
				pos.getPin(
						1,
						0,
						10,
						"PLS INPUT PIN",
						getTranscationMap().get("maskedPAN"), "",
						30);
				break;
			case 1006:
				TRACE.i("1006--getTranscationMap().get(maskedPAN)::::::::::"
						+ getTranscationMap().get("maskedPAN"));
				setCommand("Enter PIN..");
				pos.getPin(
						1,
						0,
						10,
						"PLS INPUT PIN",
						getTranscationMap().get("maskedPAN"), "",
						30);

				break;

			case 1011:
				setCommand("Signature Required.");
				// Rennetix.signatureView is a static view and must exist before code 1011 is
				// handled.
				Rennetix.signatureView.setVisibility(View.VISIBLE);

				break;

			case 1012:
				setCommand("Processing...");

				break;
			// Final result delivery. setResultData builds resultData and then sends 1013, so the
			// listener sees the object built last. Clearing cardCheck here stops the next
			// setResultData from tagging its data as CARD_DETAILS.
			case 1013:

				TRACE.i(getResponseFlag()
						+ "--setObjectOfResultData ::: resultData.getReason*******************"
						+ resultData.getReason());

				if (!getResponseFlag()) {
					setResponseFlag("1013", true);
					setCardCheck(false);
					transactionResultListener.onResult(resultData);

				}

				break;
			case 1014:
				pos.getCardNo();
				break;
			case 8003:

				try {
					// Waits 200 ms on the handler thread before reading contactless data; every
					// other message queued on mHandler waits too.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BertlvParser nfcParser = new BertlvParser();

				Map<String, String> transactionData = getTranscationMap();

				// nfcLog starts as an empty string, not null, so the reader's batch data is
				// fetched and parsed only after setNfcLog(null). Otherwise the map is posted as it
				// stands, and transactionMode keeps whatever value it already has.
				if (getNfcLog() == null) {
					Hashtable nfcBatchData = pos.getNFCBatchData();

					String batchData = "\n" + "NFCbatchData: "
							+ (String) nfcBatchData.get("tlv");

					try {
						// Parsed tags are merged into the live transaction map. If parsing fails,
						// the map is unchanged, and the mode is then derived from whatever tag
						// "82" already holds.
						transactionData.putAll(nfcParser.parseData((String) nfcBatchData
								.get("tlv")));
					} catch (Exception e) {

						e.printStackTrace();
					}
					String TVR;

					TVR = transactionData.get("82");

					if (TVR != null && !TVR.equals("")) {

						// Reads the second byte of tag "82" as hex and tests its top bit. For
						// example, "3980" gives "80", and 0x80 & 0x80 is non-zero, so
						// transactionMode becomes "7". "3900" gives "00" and mode "6". A value
						// shorter than four characters throws here.
						if ((Integer.parseInt(TVR.substring(2, 4), 16) & 0x80) != 0) {
							transactionData.put("transactionMode", "7");

							// When tag "9F34" starts with "4203" and the amount is above 2000, a
							// PIN prompt (code 1006) is queued. The break then leaves the whole
							// switch, so the request is not posted from this branch.
							if (transactionData != null
									&& transactionData.get("9F34").startsWith(
											"4203")) {
								if (Float.parseFloat(getAmount()) > 2000f) {
									sendHandlerMessage(1006);
									break;
								}
							}
						} else {
							transactionData.put("transactionMode", "6");
						}
					} else {
						transactionData.put("transactionMode", "6");
					}
					// Replaces the transaction map with a copy carrying transactionTypeId "1",
					// unless transactionCompleted is set.
					updateTranscationMap(transactionData);

				} else {
					String batchData = "\n" + "NFCbatchData: "
							+ getNfcLog();
				}
				TRACE.i("Content::::::::::"
						+ "\n----" + getTranscationMap().get("transactionMode"));

				// Sends the request for the post type last set by setRequestPostType.
				handlevalidTranscation(getTranscationMap());

				break;
			default:
				break;

			}
		}
	};

	/**
	 * Value returned by getSleepTime; setSleepTime's parameter is named seconds.
	 */
	private int time = 120;
	private String colorForButtons = "000000";
	String nfcLog = "";
	private String url = "";
	private String resMsg = "";
	/**
	 * Set through setTimeout. handleFailure reports MD42 instead of a decline only when this is
	 * true and errorCode is blank.
	 */
	private boolean isTimeout = false;
	private String txnResult = "0";

	/**
	 * Returns the account names last stored by accountView, or null before any call.
	 */
	String[] getAccount() {
		return accounts;
	}

	protected Controller(Context context) {
		initialize(context);
	}

	/**
	 * Returns the shared controller, creating it on first use with the given context. Later
	 * contexts passed here are ignored, so use setActiveContext to change the context.
	 */
	protected static Controller getInstance(Context callBackContext) {
		if (instance == null) {
			instance = new Controller(callBackContext);
		}
		return instance;
	}

	/**
	 * connectDevice sets OTG for USB readers and UART for the serial path; BLUETOOTH is the
	 * starting value.
	 */
	private enum POS_TYPE {
		BLUETOOTH, AUDIO, UART, USB, OTG, BLUETOOTH_BLE
	}

	private void setType(ResponseType type) {
		this.type = type;
	}

	ResponseType getResponseType() {
		return type;
	}

	/**
	 * Maps a transaction name, ignoring case, to the matching ActivityType and BackStackActivity.
	 * Any other name, for example "refund", falls back to SALE, and null throws.
	 */
	void selectActivity(String activityType) {
		if (activityType.equalsIgnoreCase("sale")) {
			setActiveType(ActivityType.SALE);
			setBackStackActivity(BackStackActivity.SALE);
		} else if (activityType.equalsIgnoreCase(TRANSACTION_TYPE_CASH)) {
			setActiveType(ActivityType.CASH);
			setBackStackActivity(BackStackActivity.CASH);
		} else if (activityType.equalsIgnoreCase(TRANSACTION_TYPE_CHEQUE)) {
			setActiveType(ActivityType.CHEQUE);
			setBackStackActivity(BackStackActivity.CHEQUE);
		} else if (activityType.equalsIgnoreCase(TRANSACTION_TYPE_CBWP)) {
			setActiveType(ActivityType.CBWP);
			setBackStackActivity(BackStackActivity.CBWP);
		} else if (activityType.equalsIgnoreCase(TRANSACTION_TYPE_PWCB)) {
			setActiveType(ActivityType.PWCB);
			setBackStackActivity(BackStackActivity.PWCB);
		} else {
			setActiveType(ActivityType.SALE);
			setBackStackActivity(BackStackActivity.SALE);
		}

	}

	protected void setCashAmount(String amount) {
		cashAmount = amount;
	}

	protected void setMerchantRef1(String reference) {
		merchantRef1 = reference;
	}

	protected  void setInvoiceNo(String invoice) {
		invoiceNo = invoice;
	}

	protected  void setInvoiceDt(String date) {
		invoiceDt = date;
	}

	protected  void setDesc(String desc) {
		this.desc = desc;
	}

	protected  void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	protected  String getPhoneNumber() {
		return phoneNumber;
	}

	protected  String getUserName() {
		return userName;
	}

	protected  void setUserName(String userName) {
		this.userName = userName;
	}

	protected  void setErrorCode(String errorCode) {
		this.errorCode = errorCode;

	}

	protected  void setPin(String pin) {
		this.pin = pin;
	}

	protected  String getAmount() {
		return amount;
	}

	protected  void setAmount(String amount) {
		this.amount = amount;
	}

	protected  String getPin() {
		return pin;
	}

	/**
	 * Leaves pin null, so getPin returns null until setPin runs again.
	 */
	protected  void clearPin() {
		pin = "";
		pin = null;
	}

	protected  void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	protected  String getTipAmount() {
		return tipAmount;
	}

	private ActiveActivity get_Active_Activity() {
		return _activeActivity;
	}

	private Activity getActive_Activity() {
		return active_Activity;
	}

	protected  void setActiveActivity(ActiveActivity activeActivity) {
		_activeActivity = activeActivity;
	}

	protected  void setBackStackActivity(BackStackActivity activeActivity) {
		backStackActivity = activeActivity;
	}

	private void setActiveType(ActivityType activityType) {
		this.activityType = activityType;
	}

	protected  ConnectionManager.PostType getCurrentPostType2() {
		return requestPostType;
	}

	/**
	 * Also overwrites transactionType with the post type's toString(). PWCB/CBWP routing later
	 * compares that text with "PWCB" and "CBWP", ignoring case, so this discards any earlier
	 * setTransactionType value.
	 */
	protected  void setRequestPostType(ConnectionManager.PostType postType) {
		setTransactionType(postType.toString());
		requestPostType = postType;
	}

	/**
	 * Re-sends using requestPostType, which setRequestPostType sets and clearTransactionData
	 * resets to SALE.
	 */
	protected  void postCurrent() {
		post(getCurrentPostType2());
	}

	protected  void sendPost(ConnectionManager.PostType postType) {
		post(postType);
	}

	private void post(ConnectionManager.PostType postType) {
		postWithMessage(postType, "");
	}

	protected  void setMosResponseListener(MosResponseListener pr) {
		mosResponseListener = pr;
	}

	/**
	 * The string argument only labels the trace line, so flag changes can be traced to their
	 * caller.
	 */
	void setResponseFlag(String string, boolean value) {
		TRACE.i(string + ">>>>>>setResponseFlag::::" + value);
		responseFlag = value;
	}

	public boolean getResponseFlag() {
		return responseFlag;
	}

	public  boolean cardCheck() {
		return cardCheck;
	}

	public void setCardCheck(boolean cardCheck) {
		this.cardCheck = cardCheck;
	}

	/**
	 * Builds the one ResultData for the current outcome. reason and reasonCode must be non-null.
	 * data may be null and is then replaced by an empty object before fields are added.
	 */
	protected void setResultData(String value, Boolean result, String reasonCode,
			String reason, String transactionId, String amount, JSONObject data) {

		TRACE.i("-------------setObjectOfResultData  Called::::::::"
				+ value + "\n" + reasonCode);
		resultData = new ResultData();

		resultData.setResult(result);
		// For example, reasonCode "MD23" with a reason containing "check Transaction History" is
		// reported as "MD43"; any other pair is kept as given.
		if (reason.contains("check Transaction History")
				&& reasonCode.equalsIgnoreCase("MD23")) {
			resultData.setReasonCode("MD43");
		} else {
			resultData.setReasonCode(reasonCode);

		}
		resultData.setReason(reason);
		resultData.setTransactionId(transactionId);
		resultData.setAmount(amount);
		if (data == null) {
			data = new JSONObject();
		}
		try {
			// On failure, any existing "result" is replaced with "Failed", so callers can pass
			// server JSON that says otherwise.
			if (!result) {
				if (data.has("result")) {
					data.remove("result");
				}
				data.put("result", "Failed");
			}
			// While cardCheck is set, the result is tagged as a card-details read instead of the
			// current post type.
			if (cardCheck()) {
				data.put("transType", "CARD_DETAILS");
			} else {
				data.put("transType", getCurrentPostType2());
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
		// The data is stored as JSON text. The listener receives the result later, on mHandler's
		// thread through code 1013, not during this call.
		resultData.setTransactionData(data + "");
		sendHandlerMessage(1013);

	}

	/**
	 * Resets per-transaction fields between sales. The post type returns to SALE, which also sets
	 * transactionType to that type's text. setSignatureBytes(null) stores the bytes of "NA" rather
	 * than null, so getSignatureString still encrypts something; use clearSignature to make it
	 * return "". The transaction map, reader objects and cardCheck are left as they are.
	 */
	protected void clearTransactionData() {
		try {
			setUserName(null);
			setPin(null);
			setAmount(null);
			setRequestPostType(ConnectionManager.PostType.SALE);
			setTransactionInProgress(false);
			setCustomerMobile(null);
			setInvoiceNo(null);
			setInvoiceCheckValue(false);
			transactionCompleted = false;
			setCustomerEmail(null);
			setMerchantRef1(null);
			setInvoiceDt(null);
			setCommunicationMode(null);
			setCashAmount(null);
			setSignatureBytes((byte[]) null);
			setErrorCode("");
			setResponseFlag("clearTransactionData", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected  void setTransactionInProgress(boolean value) {
		transactionInProgress = value;
	}

	protected  boolean isSuccessful() {
		return isSuccess;
	}

	protected  String getRespMsg() {
		return respMsg;
	}

	protected  void setRespMsg(String respMsg) {
		this.respMsg = respMsg;
	}

	protected  String getTransactionId() {
		return transactionId;
	}

	protected  void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	protected  void setTimeout(boolean invalidTime) {
		isTimeout = invalidTime;
	}

	protected  String getResponseCode() {
		return responseCode;
	}

	protected  void setResponseCode(String string) {
		responseCode = string;
	}

	public ConnectionManager.PostType getPostType() {
		return _postType;
	}

	public void setPostType(ConnectionManager.PostType postType) {
		TRACE.i("PostType" + postType);
		_postType = postType;
	}

	/**
	 * Maps a screen type to its request type. ActivityType values not listed (for example CASH and
	 * CHEQUE) return null, and a null type throws at the switch.
	 */
	private ConnectionManager.PostType getActiveActivityPostType(
			ActivityType type) {
		ConnectionManager.PostType postType = null;
		switch (type) {
		case HAND_SHAKE:
			postType = ConnectionManager.PostType.HAND_SHAKE;
			break;
		case LOGIN:
			postType = ConnectionManager.PostType.SIGN_IN;
			break;
		case SALE:
			postType = ConnectionManager.PostType.SALE;
			break;
		case CAPTURE_SIGNATURE:
			postType = ConnectionManager.PostType.CAPTURE_SIGNATURE;
			break;
		case EMAIL:
			postType = ConnectionManager.PostType.EMAIL;
			break;
		case RECEIPT:
			postType = ConnectionManager.PostType.RECEIPT;
			break;
		case TRANSACTION_RECEIPT:
			postType = ConnectionManager.PostType.TRANSACTION_RECEIPT;
			break;
		case PRE_AUTH:
			postType = ConnectionManager.PostType.PRE_AUTH;
			break;
		case SALE_COMPLETE_LIST:
			postType = ConnectionManager.PostType.SALE_COMPLETE_LIST;
			break;
		case SALE_COMPLETE:
			postType = ConnectionManager.PostType.SALE_COMPLETE;
			break;
		case SMS:
			postType = ConnectionManager.PostType.SMS;
			break;
		case REFUND:
			postType = ConnectionManager.PostType.REFUND;
			break;
		case RESET_PIN:
			postType = ConnectionManager.PostType.RESET_PIN;
			break;
		case VOID_LIST:
			postType = ConnectionManager.PostType.VOID_LIST;
			break;
		case VOID:
			postType = ConnectionManager.PostType.VOID;
			break;
		case SETTLEMENT:
			postType = ConnectionManager.PostType.SETTLEMENT;
			break;
		case HISTORY:
			postType = ConnectionManager.PostType.HISTORY;
			break;
		case PWCB:
			postType = ConnectionManager.PostType.PWCB;
			break;
		case CBWP:
			postType = ConnectionManager.PostType.CBWP;
			break;
		default:
			break;
		}
		return postType;
	}

	protected  boolean getTimedOut() {
		return isTimeout;
	}

	/**
	 * Stores the current epoch milliseconds under "time"; isLoginExpired measures from this value.
	 */
	private void setLogin() {
		mpos.edit().putLong("time", new Date().getTime()).apply();
		TRACE.i("Set LoginTime::: " + new Date().getTime());
	}

	private long getLoginTime() {
		TRACE.i("Get LoginTime::: "
				+ mpos.getLong("time", -1));
		return mpos.getLong("time", -1);
	}

	/**
	 * Expiry is 60000 × 180 = 10,800,000 ms, which is three hours. With no stored time the default
	 * -1 makes the difference huge, so a fresh install always counts as expired. A login 100
	 * minutes ago gives 6,000,000 ms and is still valid.
	 */
	protected boolean isLoginExpired() {
		TRACE.i("LoginStatus::: "
				+ ((new Date().getTime() - getLoginTime()) > (60000 * 180)));
		return (new Date().getTime() - getLoginTime()) > (60000 * 180);
	}

	protected  void setSuccess(boolean success) {
		isSuccess = success;
	}

	protected  void checkLoginAfterResponse(JSONObject jsonResponse,
			ConnectionManager.PostType postType, ResponseType responseType) {
		checkLogin();
	}

	// Uses the stored session when the main key exists, otherwise starts a handshake.
	protected  void startLogin() {
		if (isMainKeyAvailable()) {
			checkLogin();
		} else {
			startHandShake();
		}
	}

	/**
	 * With a valid login time, reports a SIGN_IN success (message "Success", result "DA") without
	 * any network call. Otherwise a real sign-in is posted. mosResponseListener must be set first,
	 * because a failure here is only reported through ReaderException.
	 */
	protected  void checkLogin() {
		TRACE.i("loginTime::: "
				+ mpos.getString("loginTime", ""));
		try {
			if (isLoginExpired()) {
				startSignIn();
			} else {
				checkLogin = "success";
				JSONObject json = new JSONObject().put("message", "Success");
				json.put("result", "DA");
				mosResponseListener.onSuccess(json, ConnectionManager.PostType.SIGN_IN);

			}
		} catch (Exception e) {
			new ReaderException(e.getMessage() + " checklogin", this);
			e.printStackTrace();
		}
	}

	/**
	 * Saves the current userName to Rennetix.preferences before posting, so setUserName must run
	 * before this.
	 */
	protected  void startSignIn() {
		Rennetix.preferences.edit().putString("name", userName).apply();
		postWithMessage(ConnectionManager.PostType.SIGN_IN, "Please wait&#8230;");
	}

	/**
	 * Failure replies go to responseListener when one is set and to handleFailure otherwise.
	 * Success and DA replies go to both. Other response types are ignored.
	 */
	protected  void handleResponse(ResponseType responseType) {
		if (responseType.isFailure()) {
			if (responseListener != null) {
				responseListener
						.onFailure(getConnectionManager().getCurrentPostType());
			} else {
				try {
					handleFailure(responseType);
				} catch (Exception e) {
					new ReaderException(
							e.getMessage() + " handleResponse isfail", this);
				}
			}
		} else if (responseType == ResponseType.SUCCESS
				|| responseType == ResponseType.DA) {

			if (responseListener != null) {
				responseListener
						.onSuccess(getConnectionManager().getCurrentPostType());
			}
			try {
				handleSuccess(responseType);
			} catch (Exception e) {
				new ReaderException(e.getMessage() + " handleResponse issuc", this);
			}
		}
	}

	/**
	 * Switches on the post type ConnectionManager recorded when the request was sent, not on
	 * anything in the reply.
	 */
	private void handleSuccess(ResponseType responseType)
			throws JSONException {
		setSuccess(true);

		ConnectionManager.PostType postType = getConnectionManager()
				.getCurrentPostType();
		TRACE.i("postType--" + postType);
		TRACE.i("\nresponseType--" + responseType + "\n@@@@@@@@@@@@"
				+ responseType.getJsonObject());

		JSONObject checkResponseType = responseType.getJsonObject();
		// the key is not passed on to listeners
		checkResponseType.remove("DES3Key");
		setType(responseType);

		switch (postType) {
		case SIGN_IN:
			// getPin() must still hold the PIN entered for sign-in. It is handed to
			// KeyManager.insertPinSHA1 first and cleared only afterwards.
			keyManager.insertPinSHA1(getPin());

			storeConfigFromResponse(responseType);
			clearPin();
			mpos.edit()
					.putString(
							"userID",
							getJsonValue(responseType.getJsonObject(), "userId"))
					.apply();
			// The session ID is encrypted with getKey(); getSessionId decrypts it with the same
			// key, so both must keep using that method.
			mpos.edit()
					.putString(
							"sessionID",
							DES3ede.ED(getKey(), getJsonValue(
									responseType.getJsonObject(), "sessionId")))
					.apply();

			// Only the exact value "1" enables debit-only sale; a missing key yields "NA" and
			// therefore false.
			setDebitOnlySale(getJsonValue(responseType.getJsonObject(),
					"debitOnlySale").equals("1") ? true : false);
			Date c = new Date();
			int currentHour = c.getHours();
			int currentMinute = c.getMinutes();
			int currentSecond = c.getSeconds();
			String currentDateTime = String.valueOf(currentHour) + ":"
					+ currentMinute + ":" + currentSecond;
			// Recording the login time here makes checkLogin skip sign-in for the next three
			// hours.
			setLogin();
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case SALE:
		case PRE_AUTH:
		case REFUND:
		case PWCB:
		case CBWP:
			// All five transaction types store the server transaction ID, then continue through
			// handleTransactionResponse for reader-specific follow-up.
			setTransactionId(getJsonValue(responseType.getJsonObject(),
					"transactionId"));
			handleTransactionResponse(responseType);
			break;
		case CAPTURE_SIGNATURE:
			clearSignature();
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case UPDATE_TC:
			handleUpdateTC(responseType);
			break;
		case TRANSACTION_RECEIPT:
		case RECEIPT:
			// A receipt ends the transaction, so updateTranscationMap goes back to copying
			// incoming maps.
			transactionCompleted = false;
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case SALE_COMPLETE:
		case VOID:
		case CASH:
		case CHEQUE:
			setTransactionId(getJsonValue(responseType.getJsonObject(),
					"transactionId"));
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;

		case TIP:
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case CHECK_INVOICE:
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case SETTLEMENT:
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case HISTORY:
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case EMAIL:
		case SMS:
			mosResponseListener.onSuccess(responseType.getJsonObject(),
					postType);
			break;
		case LOGON:
			mosResponseListener.onSuccess(responseType.getJsonObject()
							.put("message", "Logon Successful."), postType);
			break;
		case TMK_DOWNLOAD:
			mosResponseListener.onSuccess(responseType.getJsonObject()
					.put("message", "TMK Downloaded."), postType);
			break;
		// SIGANTURE_BLANK replies go through the same path as UPDATE_TC.
		case SIGANTURE_BLANK:

			handleUpdateTC(responseType);

			break;
		default:
			break;
		}
	}

	/**
	 * Decides what follows an approved transaction reply. QPOSService readers with EMV data get a
	 * script update through getDataMapString; without EMV data they go to the signature step or
	 * straight to success. Other readers continue an EMV transaction, or finish like a swipe when
	 * the reply has no non-empty emvData.
	 */
	protected  void handleTransactionResponse(ResponseType responseType) {
		try {
			// && binds tighter than ||, so this reads as (mode is "usb") || reader is QPOS ||
			// reader is MPOS. The same test recurs in several methods below.
			if (getCommunicationMode() != null
					&& getCommunicationMode().toLowerCase().equals("usb")
					|| "QPOS".equalsIgnoreCase(getReaderType())
					|| "MPOS".equalsIgnoreCase(getReaderType())) {
				if (!getDataMapString(responseType)) {
					transcationMap.put("tcResult", "1");
					TRACE.i("isIspinVerified::::::::::" + isPinVerified());
					// Without a verified PIN the signature screen is requested. With one, success
					// goes out under the post type matching transactionType, and the reader is
					// reset.
					if (!isPinVerified()) {
						screenSignatureScreen("MSR");
					} else {
						if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(transactionType)) {
							mosResponseListener.onSuccess(
									responseType.getJsonObject().put("isSignatureRequired", false),
									ConnectionManager.PostType.PWCB);
						} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(transactionType)) {
							mosResponseListener.onSuccess(
									responseType.getJsonObject().put("isSignatureRequired", false),
									ConnectionManager.PostType.CBWP);
						} else {
							mosResponseListener.onSuccess(
									responseType.getJsonObject().put("isSignatureRequired", false),
									ConnectionManager.PostType.SALE);
						}
						resetPos();
					}
				}
			} else if (!isEmvResponse(responseType)) {
				transcationMap.put("tcResult", "1");
				if (!isPinVerified()) {
					screenSignatureScreen("MSR");
				} else if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(
							responseType.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.PWCB);
				} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(
							responseType.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.CBWP);
				} else {
					mosResponseListener.onSuccess(
							responseType.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.SALE);
				}
			} else {
				// Requires emvTransactionManager, which connectDevice creates only for Bluetooth
				// readers whose names carry the Rennetix prefix.
				continueTransaction(responseType);
			}
		} catch (Exception e) {
			new ReaderException(e.getMessage() + " handleTransactionResponse", this);
		}
	}

	/**
	 * Returns true when the reply carries emvData and it was handled. QPOSService readers receive
	 * it through listener.scriptUpdate. The EMVTransactionManager reader gets the tags as an
	 * ordered map, with tag 8A saved as the response code. A "PAX" reader returns true without
	 * action. Any exception, such as a missing 8A, returns false.
	 */
	private boolean getDataMapString(ResponseType responseType) {
		JSONObject jsonObject = responseType.getJsonObject();
		setTransactionId(getJsonValue(jsonObject, "transactionId"));
		TRACE.i("INside getDataMapString---------------------" + jsonObject);
		if (jsonObject != null && jsonObject.has("emvData")) {
			try {
				JSONObject emvData = jsonObject.getJSONObject("emvData");
				if (!"PAX".equals(getReaderType())) {
					if (getCommunicationMode() != null
							&& getCommunicationMode().toLowerCase().equals("usb")
							|| "QPOS".equalsIgnoreCase(getReaderType())
							|| "MPOS".equalsIgnoreCase(getReaderType())) {
						TRACE.i("------" + emvData);
						setRespMsg(responseType.getMessage());
						listener.scriptUpdate(emvData);
					} else if ("MIURA".equals(getReaderType())) {
						setResponseCode(emvData.get("8A").toString());
						Map<String, String> cardDetails = new LinkedHashMap<String, String>();
						Iterator<String> keys = emvData.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							cardDetails.put(key, emvData.getString(key));
						}
						emvTransactionManager.handleTransactionResult(cardDetails);
						return true;
					}
				}
				return true;
			} catch (Exception e) {
				new ReaderException(e.getMessage() + " getDataMapString", this);
			}
		}
		return false;
	}

	/**
	 * Also saves the reply's message and transaction ID as side effects. Returns true only for a
	 * non-empty emvData object, after storing its 8A value as the response code.
	 */
	private boolean isEmvResponse(ResponseType responseType) {
		JSONObject jsonObject = responseType.getJsonObject();
		if (jsonObject != null) {
			setRespMsg(getJsonValue(jsonObject, "message"));
		}
		setTransactionId(getJsonValue(jsonObject, "transactionId"));
		if (jsonObject != null) {
			try {
				if (jsonObject.has("emvData")) {
					JSONObject emvData = jsonObject.getJSONObject("emvData");
					if (jsonObject.getJSONObject("emvData").length() > 0) {
						setResponseCode(emvData.get("8A").toString());
						return true;
					}
				}
			} catch (Exception e) {
				new ReaderException(e.getMessage() + " is evm response", this);
			}
		}
		return false;
	}

	/**
	 * Each optional key falls back to a default ("NA", or "10" for currencyDigits) before being
	 * stored. A missing cardRange array throws after those four values are already saved, and the
	 * exception is caught here.
	 */
	protected void storeConfigFromResponse(ResponseType responseType) {

		try {
			String value = "NA";
			JSONObject sslResponseJSON = responseType.getJsonObject();

			if (sslResponseJSON.has("acquirerName")) {
				value = getJsonValue(sslResponseJSON, "acquirerName");

			}
			setAcquirerName(value);
			value = "NA";
			if (sslResponseJSON.has("tgName")) {
				value = getJsonValue(sslResponseJSON, "tgName");

			}
			setTgName(value);
			value = "10";
			if (sslResponseJSON.has("currencyDigits")) {
				value = getJsonValue(sslResponseJSON, "currencyDigits");

			}
			setMaxAmount(value);
			value = "NA";
			if (sslResponseJSON.has("appVersion")) {
				value = getJsonValue(sslResponseJSON, "appVersion");

			}
			setServerVersion(value);

			JSONArray jArr = sslResponseJSON.getJSONArray("cardRange");
			// An empty cardRange array leaves the previously stored bins in place.
			if (jArr.length() >= 1) {
				keyManager.insertBins(jArr.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Persists to preferences; getAcquirerName reads preferences, not the aquirer field.
	 */
	protected  void setAcquirerName(String acquirerName) {
		mpos.edit().putString("acquirerName", acquirerName).apply();

		aquirer = acquirerName;
	}

	protected  String getAcquirerName() {
		return mpos.getString("acquirerName", "NA");
	}

	/**
	 * Decrypts the stored session ID with getKey(); when none is stored, the fixed fallback
	 * literal is decrypted instead.
	 */
	protected  String getSessionId() {
		return DES3ede.DD(
				getKey(),
				mpos.getString("sessionID", "SdnU+YYKyVjJjLNUwAn8Ibcv2H32vOk7"));
	}

	/**
	 * Builds a 48-character string of alternating '3' and '0', starting with '3' because index 0
	 * is even. handleSuccess and getSessionId both depend on it staying the same.
	 */
	public String getKey() {
		StringBuilder key = new StringBuilder();

		for (int i = 0; i < 48; i++) {
			if (i % 2 == 0)
				key.append("3");
			else
				key.append("0");
		}
		return key.toString();
	}

	/**
	 * Returns the user ID saved at sign-in, or the fixed fallback when none is stored.
	 */
	protected  String getUserId() {

		return mpos.getString("userID", "197");
	}

	/**
	 * Runs once from the constructor. The preferences file, telephony service, key store and
	 * database all come from the first context given to getInstance.
	 */
	void initialize(Context context1) {
		activeActivity = context1;
		mpos = context1.getSharedPreferences("com.rennetix.mpos",
				Context.MODE_PRIVATE);

		telephonyManager = (TelephonyManager) activeActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		connectionManager = ConnectionManager.getConnectionManager();
		// Registers this controller with the ConnectionManager singleton, which is how replies
		// reach handleResponse and handleDecryptedResponse.
		connectionManager.setMySingleTon(this);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		keyManager = new KeyManager(context1);
		resourcesMap = new HashMap<String, Bitmap>(2);
		database = new MDataBase(activeActivity);
	}

	protected  void setActiveContext(Context activeActivity) {
		this.activeActivity = activeActivity;
	}

	/**
	 * KeyManager must prepare its handshake keys before the request is built, so the order of
	 * these two calls matters.
	 */
	protected  void startHandShake() {
		keyManager.prepareForHandShake();

		postWithMessage(ConnectionManager.PostType.HAND_SHAKE, "Connecting&#8230;");
	}

	protected  JSONObject decryptHandShakeResponse(String response) {
		return keyManager.decryptHandShakeResponse(response);
	}

	protected  void postWithMessage(ConnectionManager.PostType postType,
			String messege) {

		// Both this controller and ConnectionManager record the type before sending. Replies are
		// handled by ConnectionManager's copy, so a second post before a reply arrives changes how
		// that reply is treated.
		setPostType(postType);

		connectionManager.setCurrentPostType(postType);
		if (isNetworkAvailable()) {

			if (messege.length() > 0) {
			}
			connectionManager.post(postType);

		} else {
			// With no connected network the request is not sent. MD17 is reported through the
			// result listener, and the reader is reset.
			setResultData("post--else", false, "MD17", Rennetix.getErrorMessage("MD17"),
					"", "", null);

			resetPos();

		}

	}

	protected  void saveResponseJson(JSONObject dataJson) {
		keyManager.insertResponseJsonString(dataJson.toString());
	}

	/**
	 * Sets the transaction ID to "NA" before branching, so a failed request never leaves the
	 * previous sale's ID behind.
	 */
	private void handleFailure(ResponseType responseType) throws JSONException {

		setSuccess(false);
		ConnectionManager.PostType Type = getConnectionManager()
				.getCurrentPostType();
		setType(responseType);

		setTransactionId("NA");

		switch (getConnectionManager().getCurrentPostType()) {

		case SALE:
		case PRE_AUTH:
		case REFUND:
		case PWCB:
		case CBWP:
			JSONObject json = responseType.getJsonObject();
			String message = responseType.getMessage();
			String transactionMode = getTranscationMap().get("transactionMode");
			TRACE.i("Transaction Mode :-" + transactionMode + "::\n json" + json);
			// A timeout with no recorded error code is reported as MD42 after resetting the
			// reader, ahead of any reader-specific decline.
			if (getTimedOut() && "".equalsIgnoreCase(getErrorCode().trim())) {

				resetPos();
				setResultData("Timeout Case", false, "MD42", Rennetix.getErrorMessage("MD42"), "", "",
						null);
				break;

			} else {

				// For transactionMode "1", a decline is reported only when the reply is missing or
				// carries no usable EMV data. When getDataMapString handles the data, the reader
				// decides the outcome instead.
				if ("1".equals(transactionMode)) {
					if (json == null || !getDataMapString(responseType)) {

						if ("MIURA".equalsIgnoreCase(getReaderType())) {
							setResultData("miura", false, errorcode, Rennetix
									.getErrorMessage("MD23") + "\n" + responseType.getMessage(), "", "", null);

							// The EMVTransactionManager also has to be told about the decline; the
							// QPOSService branch resets the reader status instead.
							emvTransactionManager.declineTransaction(responseType);

						} else if (getCommunicationMode() != null
								&& getCommunicationMode().toLowerCase().equals(
										"usb")
								|| "QPOS".equalsIgnoreCase(getReaderType())
								|| "MPOS".equalsIgnoreCase(getReaderType())) {
							pos.resetPosStatus();
							setResultData("qpos", false, errorcode, Rennetix
									.getErrorMessage("MD23") + "\n" + responseType.getMessage(), "", "", null);
						}
					}
				} else {

					if ("MIURA".equalsIgnoreCase(getReaderType())) {
						setResultData("else---miura", false, errorcode, Rennetix
								.getErrorMessage("MD23") + "\n" + responseType.getMessage(), "", "", null);

					} else if (getCommunicationMode() != null
							&& getCommunicationMode().toLowerCase().equals(
									"usb")
							|| "QPOS".equalsIgnoreCase(getReaderType())
							|| "MPOS".equalsIgnoreCase(getReaderType())) {
						setResultData("else---qpos", false, errorcode, Rennetix
								.getErrorMessage("MD23") + "\n" + responseType.getMessage(), "", "", null);
					}

				}
			}

			break;

		// EMAIL, SMS and CHECK_INVOICE failures replace the server reply with a fixed message and
		// report it under the recorded post type.
		case EMAIL:
			try {
				JSONObject json1 = new JSONObject();
				json1.put("message", "Sorry, Email not delivered.");
				mosResponseListener.onFailure(json1, Type);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			break;
		case SMS:
			try {
				JSONObject json1 = new JSONObject();

				json1.put("message", "Sorry, the sms was not delivered.");
				mosResponseListener.onFailure(json1, Type);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			break;
		// LOGON and TMK_DOWNLOAD keep the server's message when it is non-blank and fall back to a
		// fixed text otherwise.
		case LOGON:
			JSONObject json12 = responseType.getJsonObject();
			String messagee = responseType.getMessage();
			if (messagee != null && (!"".equals(messagee.trim()))) {
				mosResponseListener.onFailure(
						json12.put("message", responseType.getMessage()), Type);

			} else {
				mosResponseListener.onFailure(
						json12.put("message", "Logon Failed."), Type);

			}
			break;
		case TMK_DOWNLOAD:
			json12 = responseType.getJsonObject();
			messagee = responseType.getMessage();
			if (messagee != null && (!"".equals(messagee.trim()))) {
				mosResponseListener.onFailure(
						json12.put("message", responseType.getMessage()), Type);

			} else {
				mosResponseListener.onFailure(
						json12.put("message", "TMK Download Failed."), Type);

			}
			break;
		case CHECK_INVOICE:
			try {
				JSONObject json1 = new JSONObject();
				json1.put(
						"message",
						"Error report. Please contact examplepay");
				mosResponseListener.onFailure(json1, Type);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			break;
		// Any other post type, including SIGN_IN and HAND_SHAKE, is reported with the generic
		// connection-timeout message.
		default:
			try {
				JSONObject json1 = new JSONObject();
				json1.put(
						"message",
						"Connection timeout. Please check you internet connection and try again.");
				mosResponseListener.onFailure(json1, Type);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Builds a single-tower request for the Google Geolocation API from the current GSM cell and
	 * sends it through RequestTask. Non-GSM phones do nothing, and a SIM with no operator name
	 * reports MD47. The answer arrives later in RequestTask.parseLocationResult.
	 */
	@TargetApi(17)
	void fetchCellLocation() {
		TelephonyManager tel = (TelephonyManager) getActiveActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject myobject = new JSONObject();
		switch (tel.getPhoneType()) {
		case (TelephonyManager.PHONE_TYPE_GSM):
			String carrierName = tel.getSimOperatorName();
			if (carrierName == null || carrierName.equals("")) {
				setResultData(
						"Not supported",
						false,
						"MD47",
						Rennetix.getErrorMessage("MD47"),
						"",
						"",
						null);
			} else {

				GsmCellLocation location = (GsmCellLocation) tel
						.getCellLocation();
				tel.getSimOperator();
				String networkOperator = tel.getNetworkOperator();
				// The network operator string is split after three digits. For example, "310260"
				// gives country code 310 and network code 260.
				int homeMccInt = Integer
						.parseInt(networkOperator.substring(0, 3));
				int homeMncInt = Integer
						.parseInt(networkOperator.substring(3));
				tel.getAllCellInfo();
				String mcc2 = networkOperator.substring(0, 3);

				String mnc2 = networkOperator.substring(3);

				int cid = location.getCid();

				int lac = location.getLac();

				// The listener is registered once and fills signalStrengthValue asynchronously.
				// The value used below is whatever the last callback stored, and 0 before any
				// callback.
				if (phoneStateListener == null) {
					phoneStateListener = new myPhoneStateListener();
				}
				tel.listen(phoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

				try {
					myobject.put("homeMobileCountryCode", homeMccInt);

					myobject.put("homeMobileNetworkCode", homeMncInt);

					myobject.put("radioType", "gsm");

					myobject.put("carrier", carrierName);

					myobject.put("considerIp", true);
					JSONObject jsonobject2 = new JSONObject();
					jsonobject2.put("cellId", cid);
					jsonobject2.put("locationAreaCode", lac);
					jsonobject2.put("mobileCountryCode", mcc2);
					jsonobject2.put("mobileNetworkCode", mnc2);
					jsonobject2.put("age", 0);
					jsonobject2.put("signalStrength", signalStrengthValue);
					jsonobject2.put("timingAdvance", 15);

					JSONArray jArr = new JSONArray();
					jArr.put(jsonobject2);
					myobject.put("cellTowers", jArr);

				} catch (JSONException e2) {

					e2.printStackTrace();
				}

				new RequestTask(getActiveActivity())
						.execute(
								myobject.toString(),
								"https://www.googleapis.com/geolocation/v1/geolocate?key=YOUR_API_KEY");

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends each character's code in hex with no padding. For example, "AB" gives "4142", while
	 * a character below 0x10 such as '\n' gives the single digit "a".
	 */
	protected  String toHexString(String data) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int index = 0; index < data.length(); index++) {
			stringBuilder.append(Integer.toHexString(data.charAt(index)));
		}
		return stringBuilder.toString();
	}

	/**
	 * Keeps signalStrengthValue current for fetchCellLocation.
	 */
	public class myPhoneStateListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			if (signalStrength.isGsm()) {

				if (signalStrength.getGsmSignalStrength() != 99) {
					// Converts the GSM signal level to dBm as 2 × level − 113. For example, level
					// 20 gives −73; the value 99 is stored unchanged.
					signalStrengthValue = signalStrength.getGsmSignalStrength() * 2 - 113;
				} else {
					signalStrengthValue = signalStrength.getGsmSignalStrength();
				}
			} else {
				signalStrengthValue = signalStrength.getCdmaDbm();
			}
		}

	}

	/**
	 * Handles UPDATE_TC and blank-signature replies. tcResult "1" is treated as approval, and any
	 * other value is reported as a failure under the type from the reply's transactionType field.
	 */
	private void handleUpdateTC(ResponseType responseType) {

		String tcResult = getJsonValue(responseType.getJsonObject(),
				"tcResult");
		String txnType = getJsonValue(responseType.getJsonObject(),
				"transactionType");
		clearSignature();
		setTransactionId(getJsonValue(responseType.getJsonObject(),
				"transactionId"));
		// Approval with an open Bluetooth socket and a tvr value notifies success directly.
		// QPOSService readers go on to request a receipt. Everything else notifies success.
		if (tcResult != null && tcResult.equals("1")) {
			if (bluetoothSocket != null
					&& !"NA".equalsIgnoreCase(getJsonValue(
							responseType.getJsonObject(), "tvr"))) {

				// Dropping the socket reference sends later approvals through the other branches.
				bluetoothSocket = null;

				try {

					if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(txnType)) {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.PWCB);

					} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(txnType)) {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.CBWP);

					} else {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.SALE);

					}
					TRACE.i("getPostType in updateTcApi:: " + getPostType());
				} catch (Exception e) {
					new ReaderException(e
							.getMessage() + " handle updatetc", this);

				}
			} else if (getCommunicationMode() != null
					&& getCommunicationMode().toLowerCase().equals("usb")
					|| "QPOS".equalsIgnoreCase(getReaderType())
					|| "MPOS".equalsIgnoreCase(getReaderType())) {
				if (tcResult != null && tcResult.equals("1")) {
					clearSignature();
					setTransactionId(getJsonValue(
							responseType.getJsonObject(), "transactionId"));
					// The receipt request becomes the new current post type, so its reply is
					// handled as TRANSACTION_RECEIPT.
					postWithMessage(
							ConnectionManager.PostType.TRANSACTION_RECEIPT,
							"Generating receipt&#8230;");

				} else {
					TRACE.d("Transaction declined");
				}
			} else {
				try {
					if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(txnType)) {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.PWCB);

					} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(txnType)) {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.CBWP);

					} else {
						mosResponseListener.onSuccess(
								responseType
										.getJsonObject()
										.put("isSignatureRequired", false),
								ConnectionManager.PostType.SALE);

					}
				} catch (Exception e) {
					new ReaderException(e
							.getMessage() + " handleupdatetc::", this);
				}
			}
		} else {
			try {

				JSONObject json = responseType.getJsonObject().put(
						"isSignatureRequired", false);
				// A response code of "3030" gets a fixed card-decline message; otherwise the last
				// saved server message is used.
				if (getResponseCode().equals("3030")) {
					json.put("message", "Transaction declined by card");
				} else {
					json.put("message", getRespMsg());
				}
				if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(txnType)) {
					mosResponseListener.onFailure(responseType
							.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.PWCB);

				} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(txnType)) {
					mosResponseListener.onFailure(responseType
							.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.CBWP);

				} else {
					mosResponseListener.onFailure(responseType
							.getJsonObject().put("isSignatureRequired", false),
							ConnectionManager.PostType.SALE);

				}
			} catch (Exception e) {
				new ReaderException(e
						.getMessage() + " handleupdatetcc", this);

			}
		}
	}

	/**
	 * Entry point for already-decrypted replies. Failures of SALE, REFUND and PRE_AUTH get full
	 * decline handling. An SI failure passes the raw data on, and other failures pass the reply
	 * JSON. CP replies become an MD21 result.
	 */
	protected  void handleDecryptedResponse(JSONObject data,
			ConnectionManager.PostType postType, ResponseType responseType) {
		try {
			if (responseType.isFailure()) {
				if (responseListener != null) {
					responseListener.onFailure(getConnectionManager()
							.getCurrentPostType());
				}
				if (postType == ConnectionManager.PostType.SALE
						|| postType == ConnectionManager.PostType.REFUND
						|| postType == ConnectionManager.PostType.PRE_AUTH) {
					handleFailure(responseType);

				} else if (responseType.equals(ResponseType.SI)) {
					mosResponseListener.onFailure(data,
							ConnectionManager.PostType.SI);

				} else {
					mosResponseListener.onFailure(
							responseType.getJsonObject(), postType);
				}
			} else if (responseType == ResponseType.SUCCESS
					|| responseType == ResponseType.DA) {

				handleSuccess(responseType);
			} else if (responseType == ResponseType.CP) {
				setResultData("CP", false, "MD21",
						Rennetix.getErrorMessage("MD21"), "", "", null);

			}

		} catch (Exception e) {
			new ReaderException(e.getMessage() + " handle decrypt", this);
		}
	}

	protected  String getEncryptedPublicKey() {
		return keyManager.getEncryptedPublicKey();

	}

	protected  String getEncryptedExponent() {
		return keyManager.getEncryptedExponent();

	}

	/**
	 * Builds the card summary shown on the signature screen from EMV tags in the transaction map,
	 * saves it, then opens the screen. The EMVTransactionManager reader supplies its PAN under
	 * DFAE5A, while other readers use tag 5A.
	 */
	protected  void showSignatureData() {
		try {
			JSONObject signatureData = new JSONObject();

			if ("MIURA".equals(getReaderType())) {

				try {

					signatureData.put("cardNumber",
							getMaskedCardNumber(transcationMap.get("DFAE5A")));
					signatureData.put("cardType",
							getCardType(transcationMap.get("50")));
					signatureData.put("amount", getAmount());
					signatureData.put("cardHolderName",
							hexToAscii(transcationMap.get("5F20")));
					signatureData.put("typeTransaction", "sale");
					signatureData.put("tcResult", "1");
				} catch (JSONException e) {

					e.printStackTrace();
				}

			} else {

				try {
					String cardNumbers = transcationMap.get("5A");

					signatureData.put("cardNumber",
							maskCardNumber(cardNumbers));
					signatureData.put("cardType",
							getCardType(transcationMap.get("50")));
					signatureData.put("amount", getAmount());
					signatureData.put("cardHolderName",
							hexToAscii(transcationMap.get("5F20")));
					signatureData.put("typeTransaction", "sale");
					signatureData.put("tcResult", "1");

					TRACE.i("signatureData" + signatureData);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			saveResponseJson(signatureData);
			// "QPOS" never equals "MSR", so this call always takes the signature-required branch.
			// That branch saves its own JSON through the same saveResponseJson call.
			screenSignatureScreen("QPOS");
		} catch (Exception e) {
			new ReaderException(e.getMessage() + " Show signatureeee", this);

		}

	}

	/**
	 * Guesses the scheme from the first digit only: "4" gives VISA and anything else gives
	 * MASTERCARD. A map without DFAE5A throws.
	 */
	private JSONObject getSignatureDetails(Map<String, String> cardDetails) {
		JSONObject signatureDetails = new JSONObject();
		String cardNumber = cardDetails.get("DFAE5A");
		String cardType = cardNumber.startsWith("4") ? "VISA" : "MASTERCARD";
		try {
			signatureDetails.put("cardType", cardType);
			signatureDetails.put("cardNumber", cardNumber);
			signatureDetails.put("amount", getAmount());
			signatureDetails.put("cardHolderName", hexToAscii(cardDetails.get("5F20")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return signatureDetails;
	}

	/**
	 * Decodes hex digit pairs into characters. For example, "4A4F" gives "JO". Null gives "", and
	 * an odd-length string throws on its last pair.
	 */
	protected  String hexToAscii(String hexString) {
		StringBuilder output = new StringBuilder();
		output.append("");
		if (hexString != null) {
			for (int i = 0; i < hexString.length(); i += 2) {
				String str = hexString.substring(i, i + 2);
				output.append((char) Integer.parseInt(str, 16));
			}
		}

		return output.toString();

	}

	/**
	 * Drops one trailing F and turns the remaining Fs into x. For example, "123456FFFFFF3456F"
	 * becomes "123456xxxxxx3456". Null or empty input, or any exception, gives sixteen X
	 * characters.
	 */
	private String getMaskedCardNumber(String cardNumber) {
		String maskedCardNumber;
		try {
			maskedCardNumber = cardNumber != null && !"".equals(cardNumber)
					? (cardNumber.endsWith("F") ? cardNumber.substring(0, cardNumber.length() - 1) : cardNumber)
							.replaceAll("F", "x")
					: "XXXXXXXXXXXXXXXX";
		} catch (Exception e) {
			e.printStackTrace();
			maskedCardNumber = "XXXXXXXXXXXXXXXX";
		}
		return maskedCardNumber;
	}

	/**
	 * Keeps the first six and last four digits and replaces the rest with x. For example,
	 * "1234567890123456" becomes "123456xxxxxx3456". Null or ten characters or fewer give "xxxx".
	 */
	private String maskCardNumber(String cardNumber) {
		if (cardNumber != null && cardNumber.length() > 9) {

			StringBuilder maskCard = new StringBuilder();
			int cardLength = cardNumber.length();
			maskCard.append(cardNumber.substring(0, 6));
			String middleDigits = cardNumber.substring(6, cardLength - 4);
			for (int i = 0; i < middleDigits.length(); i++) {
				maskCard.append("x");
			}
			return maskCard.append(cardNumber.substring(cardLength - 4,
					cardLength)).toString();
		}

		return "xxxx";

	}

	/**
	 * Reports the outcome that precedes signature capture, routed by transactionType to PWCB, CBWP
	 * or SALE.
	 */
	protected void screenSignatureScreen(String displayData) {

		JSONObject responseJson = convertToJson(getTranscationMap());

		try {
			responseJson.put("result", "Success");
			responseJson.put("message", "NA");
			responseJson.put("typeTransaction", "sale");
			responseJson.put("tcResult", "1");
			// An "MSR" call with a verified PIN skips the signature and resends the last stored
			// reply (type), which must be non-null. Every other case saves the transaction map as
			// JSON marked isSignatureRequired true and sends that.
			if (("MSR".equals(displayData)) && isPinVerified()) {
				TRACE.i("inside if------");
				responseJson.put("isSignatureRequired", false);
				if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(
							type.getJsonObject().put("isSignatureRequired",
									false), ConnectionManager.PostType.PWCB);

				} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(
							type.getJsonObject().put("isSignatureRequired",
									false), ConnectionManager.PostType.CBWP);

				} else {
					mosResponseListener.onSuccess(
							type.getJsonObject().put("isSignatureRequired",
									false), ConnectionManager.PostType.SALE);

				}

			} else {
				TRACE.i("inside else------");
				responseJson.put("isSignatureRequired", true);
				saveResponseJson(responseJson);
				if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(responseJson,
							ConnectionManager.PostType.PWCB);

				} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(transactionType)) {
					mosResponseListener.onSuccess(responseJson,
							ConnectionManager.PostType.CBWP);

				} else {
					mosResponseListener.onSuccess(responseJson,
							ConnectionManager.PostType.SALE);

				}
			}
		} catch (Exception e) {
			new ReaderException(e
					.getMessage() + " show signature", this);

		}
	}

	/**
	 * Decodes the hex application label and matches keywords in this order, ignoring case. For
	 * example, a label decoding to "Visa Debit" gives VISA. No match, or a null label, gives "NA".
	 */
	private String getCardType(String cardType) {
		String cardTypeString = "NA";

		cardType = hexToAscii(cardType);
		if (cardType != null) {
			if (cardType.toLowerCase().contains("visa")) {
				cardTypeString = "VISA";

			} else if (cardType.toLowerCase().contains("master")) {
				cardTypeString = "MASTERCARD";

			} else if (cardType.toLowerCase().contains("american")) {
				cardTypeString = "AMEX";

			} else if (cardType.toLowerCase().contains("maestro")) {
				cardTypeString = "MAESTRO";

			} else if (cardType.toLowerCase().contains("diner")) {
				cardTypeString = "DINERS";

			}
		}
		return cardTypeString;
	}

	/**
	 * Stores the account names for getAccount, then asks a new Rennetix instance to show the
	 * account-selection dialog.
	 */
	public void accountView(String[] AccountType) {
		Rennetix myactivity = new Rennetix(activeActivity);
		accounts = AccountType;
		myactivity.showAccountSelection((Set) null);
	}

	/**
	 * Reader types outside these two groups make this a no-op.
	 */
	protected void cancelTransaction() {
		if ("MIURA".equals(getReaderType())) {
			emvTransactionManager.abortTransaction();
		} else if (getCommunicationMode() != null
				&& getCommunicationMode().toLowerCase().equals("usb")
				|| "QPOS".equalsIgnoreCase(getReaderType())
				|| "MPOS".equalsIgnoreCase(getReaderType())) {
			resetPos();
		}
	}

	/**
	 * Does nothing until open or connectDevice has created a QPOSService instance.
	 */
	protected void resetPos() {
		if (pos != null) {
			pos.resetQPOS();
			TRACE.i("Pos Reset========");
		}
	}

	/**
	 * Copies every entry as a string field; an entry that JSONObject rejects is skipped and the
	 * rest are kept.
	 */
	private JSONObject convertToJson(Map<String, String> transcationMap) {

		JSONObject receiptObj = new JSONObject();

		for (String key : transcationMap.keySet()) {
			try {
				receiptObj.put(key, transcationMap.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return receiptObj;
	}

	/**
	 * Chooses the reader link from the communication mode: "usb" uses a USB OTG QPOSService
	 * reader, and "serial" switches UART power and opens the reader. Otherwise Bluetooth is used,
	 * chosen by device-name prefix. The reset at the start clears the previous transaction's
	 * message, ID and response code. A device with a null name throws inside the try and is
	 * reported through ReaderException.
	 */
	protected  void connectDevice(BluetoothDevice bluetoothDevice) {

		try {
			setRespMsg("");
			setTransactionId("0");
			setResponseCode("NA");

			if (getCommunicationMode() != null
					&& getCommunicationMode().toLowerCase().equals("usb")) {

				// A null device list reports MD38 and an empty one MD39; only the first listed
				// device is opened.
				ArrayList deviceList = new USBClass()
						.GetUSBDevices(getActiveActivity());
				if (deviceList == null) {
					setResultData("deviceList == null", false,
							"MD38", Rennetix.getErrorMessage("MD38"),
							"", "", null);
				} else {
					if (deviceList.size() == 0) {
						setResultData("deviceList == null---else", false,
								"MD39", Rennetix.getErrorMessage("MD39"),
								"", "", null);
					} else {
						setReaderType("QPOS");
						CharSequence[] bluetoothStringsCharSequence = (CharSequence[]) deviceList
								.toArray(new CharSequence[deviceList.size()]);
						devicename = (String) bluetoothStringsCharSequence[0];
						usbDevice = (UsbDevice) USBClass.getDeviceMap().get(devicename);
						isOTG = true;
						open(QPOSService.CommunicationMode.USB_OTG_CDC_ACM);
						posType = POS_TYPE.OTG;
						pos.openUsb(usbDevice);
						pos.getQposId();
					}
				}
			} else if (getCommunicationMode() != null
					&& getCommunicationMode().toLowerCase().equals("serial")) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				formatter.format(Calendar.getInstance().getTime());
				try {
					setReaderType("QPOS");
					PowerManager mPowerManager = (PowerManager) getActiveActivity()
							.getSystemService(Context.POWER_SERVICE);
					// Calls PowerManager methods through reflection. On devices that lack them,
					// NoSuchMethodException is reported as MD48 and no reader is opened.
					PowerManager.class.getMethod("switchUartPath", int.class, int.class).invoke(mPowerManager, 1, 3276);
					PowerManager.class.getMethod("devicePowerOnoffs", int.class, int.class).invoke(mPowerManager, 1, 11189196);
					open(QPOSService.CommunicationMode.UART);
					TRACE.d("+++++++UART");
					posType = POS_TYPE.UART;
					blueTootchAddress = "/dev/ttyMT0";
					// The UART reader is addressed by a fixed device path stored in
					// blueTootchAddress.
					pos.setDeviceAddress(blueTootchAddress);
					pos.openUart();
					pos.getQposId();

				} catch (NoSuchMethodException e) {
					setResultData("serial", false, "MD48",
							Rennetix.getErrorMessage("MD48"), "", "", null);
				} catch (Exception e) {
					new ReaderException(e.getMessage(), this);
				}
			} else {
				if (bluetoothDevice != null
						&& bluetoothDevice.getName().startsWith("Rennetix")) {
					initializeBluetoothSocket(bluetoothDevice);
					setSerialNumber(bluetoothDevice.getName());
					// After a failed connect, initializeBluetoothSocket has closed the socket, so
					// isConnected is false and MD19 is reported.
					if (bluetoothSocket.isConnected()) {
						// The reader type is set inside the new thread, so getReaderType may still
						// return the old value right after connectDevice returns.
						miuraThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									setReaderType("MIURA");
									setCvm("NA");
									setTransactionId("");
									emvTransactionManager = new EMVTransactionManager(
											Controller.this,
											bluetoothSocket.getInputStream(),
											bluetoothSocket.getOutputStream());
									emvTransactionManager.start();
									emvTransactionManager.onIdle();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
						miuraThread.start();
					} else {
						setResultData("listItemClick", false, "MD19",
								Rennetix.getErrorMessage("MD19"), "", "", null);
					}

				} else if (bluetoothDevice != null
						&& (bluetoothDevice.getName().startsWith("MPOS")
						|| bluetoothDevice.getName().startsWith("QPOS"))) {
					setReaderType("QPOS");
					setSerialNumber(bluetoothDevice.getName());
					blueTootchAddress = bluetoothDevice.getAddress();
					pos = QPOSService
							.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
					listener = MyPosListener.getInstance(getActiveActivity(),
							Controller.getInstance(getActiveActivity()), pos,
							getActive_Activity());

					if (pos != null) {
						pos.setConext(getActiveActivity());
						Handler handler = new Handler(Looper.getMainLooper());
						pos.initListener(handler, listener);
						if (bluetoothDevice != null) {
							try {
								// Any earlier socket is closed and a new unconnected one is
								// created. The reader link itself comes from code 1002, which
								// calls pos.connectBluetoothDevice with the stored address.
								if (bluetoothSocket != null) {
									bluetoothSocket.close();
									bluetoothSocket = null;
								}
								bluetoothSocket = bluetoothDevice
										.createRfcommSocketToServiceRecord(UUID
												.fromString(BLUETOOTH_UUID));
							} catch (Exception e) {
								new ReaderException(e.getMessage(), this);
							}
						}
						if (pos.getBluetoothState()) {
							pos.resetQPOS();
						}
						sendHandlerMessage(1002);
						listener.start();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			new ReaderException(e.getMessage() + " onclickListener", this);
		}
	}

	/**
	 * On a connect failure the socket is closed but the field keeps it, and any running
	 * EMVTransactionManager is aborted. When the manager is still null, the resulting exception is
	 * caught and printed.
	 */
	private void initializeBluetoothSocket(BluetoothDevice bluetoothDevice) {
		try {
			bluetoothSocket = bluetoothDevice
					.createRfcommSocketToServiceRecord(UUID
							.fromString(BLUETOOTH_UUID));
			bluetoothSocket.connect();
		} catch (IOException e) {
			try {
				if (bluetoothSocket != null) {
					bluetoothSocket.close();
				}
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			try {
				emvTransactionManager.abortTransaction();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	protected  String getCommunicationMode() {
		return communicationMode;
	}

	protected  void setCommunicationMode(String mode) {
		communicationMode = mode;
	}

	/**
	 * Message codes: 1002 connect, 1003 start trade, 1004–1006 PIN, 1011 signature view, 1012
	 * processing notice, 1013 deliver result, 1014 read card number, 8003 contactless data.
	 * Unknown codes are ignored.
	 */
	protected  void sendHandlerMessage(int value) {
		try {
			android.os.Message handlerMessage = new android.os.Message();
			handlerMessage.what = value;
			mHandler.sendMessage(handlerMessage);
		} catch (Exception e) {
			new ReaderException(e.getMessage(), this);
		}
	}

	/**
	 * Gets the QPOSService instance for the mode and binds the MyPosListener singleton to this
	 * controller. When no instance exists, MD38 is reported. Otherwise the listener is attached on
	 * the main looper and the reader is reset when its Bluetooth state is on.
	 */
	private void open(QPOSService.CommunicationMode mode) {
		TRACE.d("open");

		pos = QPOSService.getInstance(mode);

		listener = MyPosListener.getInstance(getActiveActivity(), Controller.getInstance(getActiveActivity()), pos,
				getActive_Activity());

		if (pos == null) {

			setResultData("open", false, "MD38", Rennetix.getErrorMessage("MD38"), "", "",
					null);
		} else {

			pos.setConext(getActiveActivity());
			Handler handler = new Handler(Looper.getMainLooper());
			pos.initListener(handler, listener);
			sdkVersion = QPOSService.getSdkVersion();

			if (pos.getBluetoothState()) {
				pos.resetQPOS();
			}

		}

	}

	private void setResponseFromJuno(String responseFromJuno) {
		this.responseFromJuno = responseFromJuno;
	}

	/**
	 * Writes the same responseFromJuno field as setResponseFromJuno, so both reply paths share one
	 * slot.
	 */
	private void setResponseFromJunoUpdateTc(String responseFromJuno) {
		this.responseFromJuno = responseFromJuno;
	}

	private String getResponseFromJuno() {
		return responseFromJuno;
	}

	private String getResponseFromJunoUpdatetc() {
		return responseFromJuno;
	}

	/**
	 * The store and the handleMessage call run inside one main-thread runnable, so an update-TC
	 * reply cannot overwrite the shared slot between them.
	 */
	public void sendResponse(final String response) {
		junoResponseHandler.post(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				setResponseFromJuno(response);
				junoResponseHandler.handleMessage(message);
			}
		});
	}

	public void sendResponseUpdatetc(final String response) {
		updateTcResponseHandler.post(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 2;
				setResponseFromJunoUpdateTc(response);
				updateTcResponseHandler.handleMessage(message);
			}
		});
	}

	/**
	 * Loads one pending update-TC row from the database. It re-encrypts the saved request and
	 * builds "url?requestMessage=…&deviceId=…&image=…" into payLoadUpdateTc. _id is set for the
	 * later delete. When the table returns no id, nothing is built.
	 */
	public void junoCallUpdateTc() {
		updateTcHandler = new Handler();
		requestUpdateTc.setLength(0);
		payLoadUpdateTc.setLength(0);

		cpid = "083";
		pType = "6";
		pSubType = "1";

		hMapUpdateTcData = new HashMap<String, String>();
		hMapTemp = new HashMap<String, String>();
		database = new MDataBase(activeActivity);
		hMapUpdateTcData = database.getUpdateTcReq();
		sId = hMapUpdateTcData.get("id");
		TRACE.i(">>Controller hMapUpdateTcData++++++ " + hMapUpdateTcData.toString());

		if (sId != null) {
			_id = Integer.parseInt(sId);
			TRACE.i(">>Controller  _id:" + _id);
			// The stored request text is encrypted at send time with the current keys, not when it
			// was queued.
			hMapTemp.put("requestMessage", encryptRequest(hMapUpdateTcData.get("requestMessage")));
			hMapTemp.put("deviceId", hMapUpdateTcData.get("deviceId"));
			hMapTemp.put("image", hMapUpdateTcData.get("image"));

			try {
				requestUpdateTc.append(getPostDataStringUpdateTc(hMapTemp));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				payLoadUpdateTc.append(hMapUpdateTcData.get("url")).append("?").append(requestUpdateTc);
				writeJunoLog("\nPayLoadUpdateTc: " + payLoadUpdateTc + "\n");
				TRACE.i("PayLoadUpdateTc:" + payLoadUpdateTc);

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateTcHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		};
		new Thread(r).start();
	}

	/**
	 * Starts ServiceClass only when update-TC rows are waiting; with an empty table nothing runs.
	 */
	public void fireUpdateTc() {
		TRACE.i("Update_TC Table size:::::::" + database.getDataCount());
		if (database.getDataCount() > 0) {
			TRACE.i(">>Service Intialize:");
			Intent intent = new Intent(activeActivity, ServiceClass.class);
			activeActivity.startService(intent);
		}
	}

	protected  String encryptRequest(String request) {
		return keyManager.encryptRequest(request);
	}

	/**
	 * Decrypts with the main key from KeyManager. Any decrypt or parse failure leaves j null, and
	 * the result is then false, so the row is kept.
	 */
	private boolean decryptResponseUpdateTc(String response) {
		JSONObject j = null;
		try {
			String decryptedResponse = DES3ede.DD(keyManager
					.getEncryptedMainKey(), response);
			j = new JSONObject(decryptedResponse);

			TRACE.i(">> UpdateTc Response Juno : " + j.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handleDecryptResponseUpdateTc(j);
	}

	/**
	 * Returns true only when the reply's "result" maps to SUCCESS or DA. That return value is what
	 * allows the database row to be deleted.
	 */
	private boolean handleDecryptResponseUpdateTc(JSONObject responseJson) {
		boolean deleteDBFlag = false;
		if (responseJson != null) {
			TRACE.i("handleDecryptResponse data >>Controller :"
					+ responseJson.toString());
			ResponseType responseType = ResponseType
					.getResponseType(getJsonResponseStringUpdateTc(responseJson, "result"));
			if (responseType == ResponseType.SUCCESS
					|| responseType == ResponseType.DA) {
				TRACE.i(">>Controller Class: " + responseType);
				deleteDBFlag = true;
			} else {
				TRACE.i(">>Controller Class: " + responseType);
				deleteDBFlag = false;

			}
		} else {
			deleteDBFlag = false;
		}
		return deleteDBFlag;
	}

	/**
	 * A missing key returns null, which is then passed to ResponseType.getResponseType.
	 */
	private String getJsonResponseStringUpdateTc(JSONObject jsonObject,
			String id) {
		String response = null;
		try {
			response = jsonObject.getString(id);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Builds a URL-encoded form string in the map's iteration order. For example, {deviceId: "7",
	 * image: "a b"} gives "deviceId=7&image=a+b" (order may vary), and null values become empty.
	 */
	private String getPostDataStringUpdateTc(HashMap<String, String> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first)
				first = false;
			else
				result.append("&");
			String key = entry.getKey();
			String value = entry.getValue();
			if (value == null) {
				value = "";
			}
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value, "UTF-8"));
		}
		TRACE.i("getPostDataString >>Controller: " + result.toString());

		return result.toString();
	}

	protected  String getEnvironment() {
		return CommonStrings.environment;
	}

	/**
	 * Chooses the test or production version code by comparing CommonStrings.environment with the
	 * test environment name.
	 */
	public String getVersionCode() {
		if (CommonStrings.environment.equals(CommonStrings.testEnvironment)) {
			return CommonStrings.versionCodeTest;
		} else {
			return CommonStrings.versionCodeProduction;
		}
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	protected  String getModel() {
		return android.os.Build.MODEL;
	}

	protected  String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	protected  String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	/**
	 * Returns the fixed version string when the package lookup succeeds and "na" when it throws.
	 */
	protected  String getAppVersion() {
		String version = "na";
		try {
			activeActivity.getPackageManager()
					.getPackageInfo(activeActivity.getPackageName(), 0);

			version = "1.1.0.0006";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	protected  void setTransactionCount(String count) {
		transactionCount = count;

	}

	protected  String getTransactionCount() {
		return transactionCount;
	}

	protected void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	protected void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	protected  void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	protected  void setEmvMsg(String message) {
		emvMsg = message;
	}

	/**
	 * Copies emvData into an ordered map so tag order is kept, saves the reply message, then hands
	 * the map to EMVTransactionManager. When parsing fails, an empty or partial map is still
	 * passed on.
	 */
	private void continueTransaction(ResponseType responseType) {
		Map<String, String> cardDetails = new LinkedHashMap<String, String>();
		try {
			JSONObject jsonObject = responseType.getJsonObject().getJSONObject(
					"emvData");
			Iterator<String> keys = jsonObject.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				cardDetails.put(key, jsonObject.getString(key));
			}
		} catch (Exception e) {
			new ReaderException(e.getMessage()
					+ " Continue transaction", this);
		}

		setEmvMsg(responseType.getMessage());
		emvTransactionManager.handleTransactionResult(cardDetails);
	}

	protected  void setJsonResponse(JSONObject json) {
		jsonResponseString = (json == null) ? null : json;
	}

	/**
	 * Leaves the field null, so getSignatureString returns "" until new bytes are set.
	 */
	protected  void clearSignature() {
		signatureByteArray = new byte[0];
		signatureByteArray = null;
	}

	protected  void setTransactionResultListener(
			TransactionResult transactionResult) {
		transactionResultListener = transactionResult;
	}

	protected  JSONObject getJsonResponse() {
		return jsonResponseString;
	}

	/**
	 * Recycles every cached bitmap and empties the cache, so later lookups must reload their
	 * images.
	 */
	protected  void recycleBitmaps() {
		if (resourcesMap != null) {
			for (String key : resourcesMap.keySet()) {
				Bitmap value = resourcesMap.get(key);
				if (value != null) {
					value.recycle();
				}
			}
			resourcesMap.clear();
		}
	}

	/**
	 * Builds a pipe-delimited request such as "userId=…|sessionId=…|latitude=…|". The transaction
	 * type and tcResult are added, and the builder is passed through
	 * RequestHandler.getStringRequestFor, only when the transaction map has entries.
	 */
	public String getReqMsg() {
		reqMsgBuilder = new StringBuilder();
		RequestHandler requestHandler = new RequestHandler(connectionManager);

		reqMsgBuilder.append("userId=" + getUserId()).append("|");
		reqMsgBuilder.append("sessionId=" + getSessionId()).append("|");
		reqMsgBuilder.append("latitude=" + getLatitude()).append("|");
		reqMsgBuilder.append("longitude=" + getLongitude()).append("|");
		reqMsgBuilder.append("transactionId=" + getTransactionId()).append("|");
		// Each call makes a new signature key through RequestHandler, so two calls never share
		// one.
		reqMsgBuilder.append("signatureKey=" + requestHandler.generateSignatureKey()).append("|");

		if (getTranscationMap() != null && getTranscationMap().size() > 0) {
			reqMsgBuilder.append("transactionType="
					+ getTranscationMap().get("transactionTypeId")).append("|");
			reqMsgBuilder.append("tcResult="
					+ getTranscationMap().get("tcResult")).append("|");
			reqMsgBuilder = requestHandler.getStringRequestFor(reqMsgBuilder);
		}

		return reqMsgBuilder.toString();
	}

	protected void setCvm(String cvm) {
		this.cvm = cvm;
	}

	public String getSerialNumber() {
		return btDeviceName;
	}

	public void setSerialNumber(String serialNumber) {
		this.btDeviceName = serialNumber;
	}

	public String getBluetoothAddress() {
		return blueTootchAddress;
	}

	public boolean getUpdateTcCall() {
		return updateTcCall;
	}

	public void setUpdateTcCall(Boolean updateTcCall1) {
		updateTcCall = updateTcCall1;
	}

	/**
	 * Persists to preferences; getTgName reads preferences, so the value survives restarts.
	 */
	public void setTgName(String tgName) {
		mpos.edit().putString("tgName", tgName).apply();

		this.tgName = tgName;
	}

	public String getTgName() {
		return mpos.getString("tgName", "NA");
	}

	public void setColorForButton(String color) {
		colorForButtons = color;
	}

	public String getColorForButton() {
		return colorForButtons;
	}

	public void setNameCash(String name) {
		nameCash = name;
	}

	public String getNameCash() {
		return nameCash;
	}

	public void setNameCheque(String name) {
		nameCheque = name;
	}

	public String getNameCheque() {
		return nameCheque;
	}

	public void setActivityForJUNO(Activity activity) {
		activityForJuno = activity;
	}

	public Activity getActivityForJUNO() {
		return activityForJuno;
	}

	protected  ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	protected  void setTransactionType(String type) {
		transactionType = type;
	}

	/**
	 * Null bytes give "". Anything else, including the "NA" bytes stored by
	 * setSignatureBytes(null), is encrypted with the current signature key.
	 */
	protected  String getSignatureString() {

		return signatureByteArray == null ? "" : encryptSignature(signatureByteArray);
	}

	protected  String encryptSignature(byte[] signatureBytes) {
		return keyManager.encryptImage(signatureBytes, getSignatureKey());
	}

	/**
	 * Null is stored as the bytes of "NA" rather than null.
	 */
	protected  void setSignatureBytes(byte[] signatureBytes) {
		signatureByteArray = signatureBytes == null ? "NA".getBytes() : signatureBytes;
	}

	protected  void setSignatureKey(SecretKey signatureKey) {
		this.signatureKey = signatureKey;
	}

	protected  SecretKey getSignatureKey() {
		return signatureKey;
	}

	/**
	 * Reports a user cancel as a failure under the INITIALIZATION post type with transaction ID
	 * "NA".
	 */
	protected  void notifyUserDeclined() {
		try {
			JSONObject json = new JSONObject();
			json.put("result", "failed");
			json.put("transactionId", "NA");
			mosResponseListener.onFailure(
					json.put("message", "Transaction declined by user."),
					ConnectionManager.PostType.INITIALIZATION);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Context getActiveActivity() {
		return activeActivity;
	}

	public ActivityType getActiveType() {
		return activityType;
	}

	/**
	 * Copies the map, so later changes to the caller's map are not seen. A null map throws.
	 */
	protected  void setDataMap(Map<String, String> map) {

		dataMap = new HashMap<String, String>(map.size() * 2);
		dataMap.putAll(map);
	}

	protected  void setCustomerEmail(String email) {
		customerEmail = email;
	}

	protected  void setCustomerMobile(String mobileNumber) {

		customerMobile = mobileNumber;
	}

	protected  Float getLatitude() {
		return 19.103075F;
	}

	protected  Float getLongitude() {
		return 72.88628F;
	}

	/**
	 * Returns a type-checked view over dataMap, so writes through it change dataMap. Returns null
	 * before setDataMap.
	 */
	protected  Map<String, String> getCheckedDataMap() {

		Map<String, String> checkedData = (dataMap == null) ? null
				: Collections.checkedMap(dataMap, String.class, String.class);
		return checkedData;

	}

	protected JSONObject decryptJsonResponse(String response) {
		return keyManager.decryptResponse(response);
	}

	protected  boolean isInvoiceChecked() {
		return invoiceCheckValue;
	}

	protected  void setInvoiceCheckValue(boolean value) {
		invoiceCheckValue = value;
	}

	protected  void setResult(String checkInvoiceJason) {
		result = checkInvoiceJason;

	}

	/**
	 * Recreates the map if it is null, so callers never receive null.
	 */
	protected  Map<String, String> getTranscationMap() {
		if (transcationMap == null) {
			transcationMap = new HashMap<String, String>();
		}
		return transcationMap;
	}

	/**
	 * Empties the current map in place, so anyone holding a reference to it sees it empty.
	 */
	protected  void clearTranscationMap() {
		transcationMap.clear();
	}

	protected  String getCashAmount() {
		return cashAmount;
	}

	protected  boolean isPinVerified() {
		return ispinVerified;
	}

	protected  void setPinVerified(boolean value) {
		ispinVerified = value;
	}

	/**
	 * Runs the PostTask on a new thread with a null first argument; the caller does not wait for
	 * it.
	 */
	protected  void startPostTask(String payLoad) {
		PostTask pTask = new PostTask(null, payLoad);
		new Thread(pTask).start();
	}

	protected  String getAndroidId() {
		return Settings.Secure.getString(activeActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	protected  String getTelephonyDeviceId() {
		return telephonyManager.getDeviceId();
	}

	protected  String getSimSerialNumber() {
		return telephonyManager.getSimSerialNumber();
	}

	protected  String getCustomerMobile() {
		return customerMobile;
	}

	protected  String getDesc() {
		return desc;
	}

	protected  boolean isMainKeyAvailable() {
		return (keyManager.isMainKeyAvailable());
	}

	protected String getErrorCode() {
		return errorCode;
	}

	protected String getBins() {
		return keyManager.getBins();
	}

	protected  void setMaxAmount(String value) {
		maxAmount = value;
	}

	/**
	 * Throws NumberFormatException when requestCode is null or not a decimal integer.
	 */
	protected int getRequestCodeInt() {
		return Integer.parseInt(requestCode);
	}

	protected  String getReaderType() {

		return readerType;
	}

	protected  void setReaderType(String type) {

		readerType = type;
	}

	protected  void setJsonObject(String jsonData) {

		jsonObject = jsonData;

	}

	public String getJSONObject() {

		return jsonObject;
	}

	/**
	 * transactionResultListener must be set first, because every status text goes straight to its
	 * onCommand.
	 */
	public void setCommand(String responseMsg) {
		TRACE.i("setCommand************" + responseMsg);
		transactionResultListener.onCommand(responseMsg);
	}

	protected  void setEmail(String mail) {

		email = mail;
	}

	protected  String getEmail() {

		return email;
	}

	protected  String getApiVersion() {

		return APPLICATION_ID;
	}

	/**
	 * Looks up the PAN prefix in the stored card ranges. Each range is an array whose first two
	 * items are bounds compared on their first six characters. The first matching range sets
	 * pinPrompt from item 3 and AccSelection from item 6 when they equal "1". No match, or
	 * unreadable bins, leaves both false.
	 */
	protected  Map<String, Boolean> checkBinStatus(String pan) {

		TRACE.i("--------------checkTipBisStatus");
		Map<String, Boolean> bInResult = new HashMap<String, Boolean>();
		bInResult.put("pinPrompt", false);
		bInResult.put("AccSelection", false);

		try {
			if (getBins() != null) {
				JSONArray bintInformation = new JSONArray(getBins());
				if (bintInformation != null && bintInformation.length() >= 1) {
					int length = bintInformation.length();
					for (int i = 0; i < length; i++) {
						JSONArray binsData = new JSONArray(
								bintInformation.get(i).toString());

						String min = binsData.get(0).toString()
								.substring(0, 6);
						String max = binsData.get(1).toString()
								.substring(0, 6);

						// The comparison is on strings, not numbers. For example, with bounds
						// "400000" and "499999", pan "412345" matches, and so does a longer pan
						// "4123456789", because a longer string sorts after its prefix.
						if (min.compareTo(pan) <= 0
								&& max.compareTo(pan) >= 0) {
							if (binsData.get(3).toString()
									.equalsIgnoreCase("1")) {
								bInResult.put("pinPrompt", true);
							} else {
								bInResult.put("pinPrompt", false);
							}

							if (binsData.get(6).toString()
									.equalsIgnoreCase("1")) {
								bInResult.put("AccSelection", true);
							} else {
								bInResult.put("AccSelection", false);
							}
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (bInResult);
	}

	public int getSleepTime() {

		return time;
	}

	protected  void setSleepTime(int seconds) {
		time = seconds;
	}

	public boolean getDebitOnlySale() {

		return debitOnlySale;
	}

	public void setDebitOnlySale(boolean b) {

		debitOnlySale = b;
	}

	/**
	 * Sends the request for the current post type; the card data reaches the request through the
	 * transaction map, not through the argument.
	 */
	@SuppressLint("NewApi")
	public void handlevalidTranscation(Map<String, String> message) {
		Properties properties = new Properties();
		Map<String, String> propMap = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			propMap.put(key, properties.getProperty(key));
		}
		postCurrent();
	}

	/**
	 * Queues an update-TC request only when the acquirer name is neither of the two excluded here,
	 * tcResult is "1" and the last reply's responseCode is "00". It then ends the transaction and
	 * reports success routed by transactionType. The last stored reply (getResponseType) must be
	 * non-null.
	 */
	public void handleUPDATE_TC(ConnectionManager.PostType postType) {
		this.connectionManager = ConnectionManager.getConnectionManager();
		String url = new RequestHandler(this.connectionManager).getEndpointPath(postType);
		TRACE.i("\ninside handleUPDATE_TC:: \n Aquirer:: " + getAcquirerName() + "\ntcResult:: "
				+ getTranscationMap().get("tcResult")
				+ "\nResponseCode:: " + getJsonValue(getResponseType().getJsonObject(), "responseCode"));
		if (!"HDFC".equalsIgnoreCase(getAcquirerName()) && !"ATOS".equalsIgnoreCase(getAcquirerName())
				&& "1".equalsIgnoreCase(getTranscationMap().get("tcResult"))
				&& "00".equalsIgnoreCase(getJsonValue(getResponseType().getJsonObject(), "responseCode"))) {
			database.insertUpdateTcReq(url, getReqMsg(), getDeviceId(), getSignatureString());
		}
		transactionCompleted = false;
		try {
			if (TRANSACTION_TYPE_PWCB.equalsIgnoreCase(transactionType)) {
				mosResponseListener.onSuccess(getResponseType().getJsonObject().put("isSignatureRequired", false),
						ConnectionManager.PostType.PWCB);
			} else if (TRANSACTION_TYPE_CBWP.equalsIgnoreCase(transactionType)) {
				mosResponseListener.onSuccess(getResponseType().getJsonObject().put("isSignatureRequired", false),
						ConnectionManager.PostType.CBWP);
			} else {
				TRACE.i("################insile HandleUpdateTC SALE");
				mosResponseListener.onSuccess(getResponseType().getJsonObject().put("isSignatureRequired", false),
						ConnectionManager.PostType.SALE);
			}
			resetPos();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the chosen EMV application slot to the reader after telling the UI that processing
	 * continues.
	 */
	public void handleEMV(int slotAID) {
		setCommand("Processing...");
		pos.selectEmvApp(slotAID);
	}

	protected  String getDeviceId() {

		return keyManager.getDeviceId();
	}

	protected  void insertDeviceId(String deviceId) {

		keyManager.insertDeviceId(deviceId);
	}

	/**
	 * Uses the stored record as [date, amount, card number]. It is valid only when the record is
	 * at most two minutes old, the amounts are equal as numbers ("100" equals "100.00"), and the
	 * card number matches exactly. An empty list gives false.
	 */
	public boolean validateTransaction(String cardNumber) {
		boolean isValid = false;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss");

		ArrayList<String> getTransactionValidationTimer = getTransactionValidationTimer();
		if (getTransactionValidationTimer.size() > 0) {
			TRACE.i("&&&&&&" + getTransactionValidationTimer.get(2) + "----------cardNo----------" + cardNumber);
			TRACE.i("&&&&&&" + Double.parseDouble(getTransactionValidationTimer.get(1)) + "----------amount----------" + Double.parseDouble(getAmount()));
			TRACE.i("&&&&&&" + getTransactionValidationTimer.get(0) + "---------date--------" + simpleDateFormat.format(calendar.getTime()));

			if (checkDates(getTransactionValidationTimer.get(0), simpleDateFormat.format(calendar.getTime()))
					&& (Double.parseDouble(getTransactionValidationTimer.get(1)) == Double.parseDouble(getAmount()))
					&& (getTransactionValidationTimer.get(2).equals(cardNumber))) {
				isValid = true;
			}

		}
		return isValid;
	}

	public void setTransactionValidationTimer(String date, String amount, String panNumber) {
		database.insertTransactionValidationDetails(date, amount, panNumber);
	}

	public ArrayList<String> getTransactionValidationTimer()  {
		return database.fetchDetails();
	}

	/**
	 * Both dates must use dd-MM-yyyy:HH:mm:ss; a parse failure returns false.
	 */
	public boolean checkDates(String startDate, String endDate) {

		boolean b = false;
		try {
			Date d1 = dateFormat.parse(startDate);
			Date d2 = dateFormat.parse(endDate);

			// in milliseconds
			long diff = d2.getTime() - d1.getTime();
			// Whole minutes, truncated. For example, 179 s gives 2 (true) and 180 s gives 3
			// (false). An end earlier than the start gives a negative count, which also passes.
			long diffMinutes = diff / (60 * 1000);

			if (diffMinutes <= 2) {
				b = true;
			} else {
				b = false;

			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return b;
	}

	protected  void setAppContext(Context context) {
		appContext = context;
	}

	/**
	 * Parses a fixed JSON literal; no asset file is read. Returns null when parsing fails.
	 */
	public JSONObject loadJSONFromAsset() {
		JSONObject object;
		try {
			object = new JSONObject("{\"businessName\":\"EXAMPLE STORE\",\"billNumber\":\"OR44448520180218-364(1)\",\"receivingInstitutionCode\":\"NA\",\"applicationId\":\"\",\"address1\":\"1 EXAMPLE ROAD\",\"address2\":\"000000\",\"tvr\":\"\",\"terminalId\":\"00000000\",\"amount\":\"600.00\",\"time\":\"12:50:18\",\"merchantId\":\"000000000000000\",\"longitude\":\"72.88628\",\"deviceId\":399770,\"tipOption\":\"1\",\"responseCode\":\"05\",\"appLabel\":\"\",\"invoiceNumber\":\"000177\",\"cid\":\"NA\",\"cardType\":\"MASTERCARD\",\"sessionId\":\"NA\",\"9F12\":\"NA\",\"appVersion\":\"NA\",\"9F11\":\"NA\",\"acquirerName\":\"YES\",\"tgTransactionID\":\"MMEP1A9XR90218  \",\"latitude\":\"19.103075\",\"issuerCTI\":\"\",\"result\":\"declined\",\"transactionId\":\"15556043\",\"tsi\":\"NA\",\"creditDebitCardType\":\"DD\",\"date\":\"18-02-2018\",\"tgName\":\"ATOS\",\"isPinVerified\":false,\"currency\":\"INR\",\"statusCode\":\"3\",\"tipAmount\":\"0.00\",\"batchNumber\":\"000043\",\"firstName\":\"0000000000\",\"transactionStatus\":\"Do not honour\",\"cardHolderName\":\"00000000000000           \\/\",\"expiryDate\":\"**\\/**\",\"approvalCode\":\"NA\",\"transactionMode\":\"SWIPE\",\"message\":\"05 Do not honour\",\"9F06\":\"NA\",\"transactionType\":1,\"stan\":\"000225\",\"retrievalReferenceNumber\":\"804907201091\",\"ac\":\"NA\",\"cashBack\":\"NA\",\"DES3Key\":\"DES3_KEY_PLACEHOLDER\",\"cardNumber\":\"532676XXXXXX9882\"}");
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * Sends a JSON body off the main thread and hands the reply to parseLocationResult on the main
	 * thread. onPreExecute shows a wait notice first.
	 */
	public class RequestTask extends AsyncTask {

		String[] args = new String[2];
		private Context mContext;

		public RequestTask(Context context) {
			super();
			this.mContext = context;
		}

		/**
		 * args[0] is the JSON body and args[1] the URL. A body that does not parse gives null
		 * without any request.
		 */
		protected String requestInBackground(String... args) {

			JSONObject jsonObject;
			String response = null;

			try {
				jsonObject = new JSONObject(args[0]);
				response = post(jsonObject, args[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected Object doInBackground(Object... args) {
			return requestInBackground((String[]) args);
		}

		/**
		 * An empty or null reply is ignored. A non-empty reply is first reported through
		 * setResultData as a success, and only then are location.lat and location.lng read into
		 * the coordinates.
		 */
		protected void parseLocationResult(String result) {

			super.onPostExecute(result);

			if (result != null && !result.equals("")) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
					setResultData("lat long json", true, "", "", "", "",
							jsonObject);
					setLatitude(Float.parseFloat(jsonObject.getJSONObject(
							"location").getString("lat")));
					setLongitude(Float.parseFloat(jsonObject.getJSONObject(
							"location").getString("lng")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			parseLocationResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setCommand("Please wait&#8230;");

		}

		/**
		 * Only status 200 fills the reply, which is joined line by line with the line breaks
		 * dropped. Any other status or exception gives "".
		 */
		public String post(JSONObject jsonObject, String url) {

			String responseString = "";
			URL obj;
			try {
				obj = new URL(url);
				HttpURLConnection con = (HttpURLConnection) obj
						.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type",
						"application/json;charset=UTF-8");
				con.setRequestProperty("Accept", "application/json");
				con.setDoOutput(true);
				con.setDoInput(true);
				DataOutputStream wr = new DataOutputStream(
						con.getOutputStream());
				wr.writeBytes(jsonObject.toString());
				wr.flush();
				wr.close();
				int responseCode = con.getResponseCode();
				if (responseCode == 200) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String output;

					while ((output = in.readLine()) != null) {
						responseString = responseString + output;
					}

				}

				con.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseString;
		}

	}

	/**
	 * Returns false when there is no active network or it is not connected.
	 */
	protected  boolean isNetworkAvailable() {
		boolean state = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) activeActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			state = false;
		}

		return state;

	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Appends a timestamped entry to one file per calendar day, named from the dd-MM-yyyy date, in
	 * a folder on external storage. When storage is not mounted, nothing is written.
	 */
	public void writeJunoLog(String data) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Date today = new Date();
			SimpleDateFormat dfLog = new SimpleDateFormat("dd-MM-yyyy");

			String dir = Environment.getExternalStorageDirectory().toString() + "/ExamplepayJar/";
			File folder = new File(dir);
			folder.mkdirs();

			File file = new File(dir, "MosLog_" + dfLog.format(today) + ".txt");
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				FileWriter writer = new FileWriter(file, true);

				PrintWriter pw = new PrintWriter(writer);
				pw.append("\n" + today + "\n" + data);
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getTerminalTxnResult() {
		return txnResult;
	}

	public void setTerminalTxnResult(String status) {
		txnResult = status;
	}

	public void setThread(Thread th) {
		thread = th;
	}

	/**
	 * Cancel button: aborts the EMVTransactionManager transaction, or resets a QPOSService reader;
	 * other reader types do nothing.
	 */
	@Override
	public void handleButtonAction() {

		if ("MIURA".equalsIgnoreCase(getReaderType())) {
			emvTransactionManager.abortTransaction();
		} else if (getCommunicationMode() != null
				&& getCommunicationMode().toLowerCase().equals("usb")
				|| "QPOS".equalsIgnoreCase(getReaderType())
				|| "MPOS".equalsIgnoreCase(getReaderType())) {
			pos.resetQPOS();
		}
	}

	/**
	 * rootObj must be non-null. A missing key gives "NA", and a value that cannot be read as a
	 * string is printed and also gives "NA".
	 */
	protected String getJsonValue(JSONObject rootObj, String key) {

		String value = "NA";
		try {
			if (rootObj.has(key)) {
				value = rootObj.getString(key);
			} else {
				value = "NA";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Answers the EMVTransactionManager's yes/no prompt with selection type 1 and value "2";
	 * handleButtonYes sends "1".
	 */
	@Override
	public void handleNuttonNo() {

		emvTransactionManager.onUserSelection(getCheckedDataMap(), 1,
				"2");

	}

	/**
	 * QPOSService readers store the account choice in the transaction map and post the transaction
	 * at once. The EMVTransactionManager reader receives the choice as selection type 2 instead.
	 */
	@Override
	public void handleButtonChecking() {

		if (getCommunicationMode() != null
				&& getCommunicationMode().toLowerCase().equals("usb")
				|| "QPOS".equalsIgnoreCase(getReaderType())
				|| "MPOS".equalsIgnoreCase(getReaderType())) {
			Map<String, String> accountMap = getTranscationMap();
			accountMap.put(ACCOUNT_SELECTION, "checking");
			setCommand("Processing...");
			updateTranscationMap(accountMap);
			handlevalidTranscation(accountMap);
		} else {

			emvTransactionManager.onUserSelection(getCheckedDataMap(), 2,
					"checking");
		}

	}

	@Override
	public void handleButtonCurrent() {

		if (getCommunicationMode() != null
				&& getCommunicationMode().toLowerCase().equals("usb")
				|| "QPOS".equalsIgnoreCase(getReaderType())
				|| "MPOS".equalsIgnoreCase(getReaderType())) {

			Map<String, String> accountMap = getTranscationMap();
			accountMap.put(ACCOUNT_SELECTION, "current");
			setCommand("Processing...");
			updateTranscationMap(accountMap);

			handlevalidTranscation(accountMap);

		} else {

			emvTransactionManager.onUserSelection(getCheckedDataMap(), 2,
					"current");
		}

	}

	/**
	 * Same flow as the other two account buttons, with "saving" as the account type.
	 */
	@Override
	public void handleButtonSaving() {
		if (getCommunicationMode() != null
				&& getCommunicationMode().toLowerCase().equals("usb")
				|| "QPOS".equalsIgnoreCase(getReaderType())
				|| "MPOS".equalsIgnoreCase(getReaderType())) {
			Map<String, String> accountMap = getTranscationMap();
			accountMap.put(ACCOUNT_SELECTION, "saving");
			updateTranscationMap(accountMap);
			setCommand("Processing...");
			handlevalidTranscation(accountMap);
		} else {

			emvTransactionManager.onUserSelection(getCheckedDataMap(), 2,
					"saving");

		}
	}

	/**
	 * Requires emvTransactionManager; this prompt comes only from that reader.
	 */
	@Override
	public void handleButtonYes() {

		emvTransactionManager.onUserSelection(getCheckedDataMap(), 1, "1");

	}

	@Override
	public void handleOk() {

	}

	/**
	 * Replaces the map rather than editing it. Before completion it copies the given map and adds
	 * transactionTypeId "1". After completion, or with null input, the new map holds only tcResult
	 * "1".
	 */
	protected void updateTranscationMap(Map<String, String> accountMap2) {

		TRACE.i("$$$$$$$$$$$$$$$$$$");
		if (getTranscationMap() != null) {
			if (accountMap2 != null && !transactionCompleted) {
				transcationMap = new HashMap<>();
				transcationMap.putAll(accountMap2);
				transcationMap.put("transactionTypeId", "1");
			} else if (transactionCompleted || accountMap2 == null) {
				transcationMap = new HashMap<>();
				transcationMap.put("tcResult", "1");
			}
		}

	}

	/**
	 * Empty by default; the 8003 branch reads the reader's batch data only when this returns null.
	 */
	public String getNfcLog() {
		return nfcLog;
	}

	public void setNfcLog(String nfcLog) {
		this.nfcLog = nfcLog;
	}

}
