/*
 * Holds the app's shared values in static fields: request and result code pairs, user-facing
 * messages, server base addresses with method suffixes, fee strings and storage paths. Most fields
 * are final; the booleans and several message strings are not, so any code can change them and
 * every reader then sees the new value. The two storage paths are computed once, when the class is
 * first loaded, from the external storage root.
 */
package com.norbelor.ezygas.utils;

import android.os.Environment;

public class Constants {

	/**
	 * A boxed Boolean; unboxing it in a condition yields false.
	 */
	public static final Boolean IS_QUESTION_DB_FIRST = false;
	
	/**
	 * Codes come in request/result pairs, and no value in this class is used twice, so each can be
	 * told apart where codes are compared.
	 */
	public static final int POGOREQUESTCODE = 101;
	public static final int POGORESULTCODE = 102;

	public static final int SS506REQUESTCODE = 301;
	public static final int SS506RESULTCODE = 302;

	public static final int MPSEREQUESTCODE = 401;
	public static final int MPSERESULTCODE = 402;

	public static final int QR_INTENT_CODE = 501;

	public static final int RENNETIX_INTENT_CODE = 601;
	public static final int RENNETIX_INTENT_CODE_OUTPUT = 602;

	public static final int GK15REQUESTCODE = 201;
	public static final int GK15RESULTCODE = 202;

	/**
	 * Mutable flags, false at class load; they stay set until some code writes false again.
	 */
	public static boolean SETTINGSPAGE_BACKPRESSED = false;
	public static boolean SETTINGSCARDREADERSPAGE_BACKPRESSED = false;
	/**
	 * Unlike most messages here, these strings are not final and can be reassigned at run time.
	 */
	public static String NO_INTERNET = "Please check for the  Internet connection and try again.";
	public static String TIME_OUT = "No reply from server due to Internet Connection Problem";
	public static final String ERROR = "";
	public static boolean SETTINGS_STARTED = false;
	public static String ACTION_HOME = "action_home";
	public static String PAYMENT_WEBSERVICECALLBACK_STATUS_FAILED = "failed";
	public static String PAYMENT_WEBSERVICECALLBACK_STATUS_SUCCESS = "success";
	public static String PAYMENT_WEBSERVICE_FAILED_MSG = "Successfully delivered.";
	public static String DELIVERY_SUCCESS = "Successfully Delivered.";
	public static String OFFLINEMESSAGE = "Already delivered.";
	public static String CONTENT_TYPE = "Content-type";
	public static String CONTENT = "application/json";
	public static String ACCEPT = "Accept";
	public static boolean BACK_PRESSED = false;
	public static String LOADER_MESSAGE = "Please Wait...";
	public static String REGISTER_LOADER_MESSAGE = "Registering Device Please Wait...";
	public static String COMING_SOON = "Coming Soon...Please select different one in EGYGAS Reader Settings.";
	/**
	 * Built from the external storage root when the class initialises; if the storage location
	 * changes later, this value does not follow.
	 */
	public static String SMARTLPG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EZYGAS";

	public static final String SERVER_ADDRESS = "https://stg-posservice.snapdeal.com:443/v0/pos/";
	public static final String DEBIT_CARD = "Debit Card";
	public static final String CREDIT_CARD = "Credit Card";
	public static final String MOBI_PAY = "debitwallet?";

	public static final String SUCCESS_TITLE = "Success";
	public static final String FAILED_TITLE = "Failed";
	public static final String FAILED_TITLE1 = "Success";
	public static final String ERROR_TITLE = "Error";
	public static final String QR_CODE = "QR Code";

	/**
	 * Same folder as SMARTLPG_PATH, built by concatenating the File itself, whose string form is
	 * its path.
	 */
	public static final String LOCAL_FILE_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/EZYGAS";
	
	public static final String WARNING = "WARNING";
	public static final String DBC_RQUEST = "Request Succesfull";
	public static final String DBC_RQUEST_DOUBLE = "Customer Already have double bottle connection." ;
	public static final String SECOND = "Do you want second cylinder?";
	public static final String NO_SUCH = "No Such Consumer";

	/**
	 * Suffixes ending in '?' form a query string with whatever text is concatenated after them,
	 * for example VERIFY_MTD followed by key=value pairs.
	 */
	public static final String SCVERIFY_MTD = "scverify.aspx?";
	public static final String SCSUBMIT_MTD = "scsubmit.aspx?";
	/**
	 * Fees are held as text, so they must be parsed before arithmetic: Double.parseDouble("0.75")
	 * gives 0.75.
	 */
	public static final String DEBITCARD_CONVEEFEE= "0.75";
	public static final String CREDITCARD_CONVEEFEE= "1.5";

	public static final String WALLET_MOBIKWIK_CONVEEFEE= "1.5";
	public static final String WALLET_FREECHARGE_CONVEEFEE= "1.5";

	/**
	 * English notice, then two blank lines from the three newlines, then a Hindi version of the
	 * text.
	 */
	public static final String BOTTLE_CONNECTION = "The consumer has single cylinder connection.Please request him to opt for double cylinder connection.\n\n\n" +
			"उपभोक्ता के पास एक सिलेंडर कनेक्शन है। " +
			"कृपया डबल सिलेंडर कनेक्शन का विकल्प चुनने के लिए अनुरोध  करें।";
	public static final String LOCATION_ERROR = "Problem connecting to location service. Make sure location is enabled on the device and try again.";
	public static final String AADHARERROR = "Aadhar payment not available for this distributor";
	public static final String MOSAMBEEPAYMENT = "Rennetix payment not available for this distributor";
	public static final String BHARATERROR = "BharatQR payment not available for this distributor";
	public static final String UPIERROR = "UPI payment not available for this distributor";
	public static final String RENNETIX_PAYMENT = "Rennetix Payment";
	public static final String RENNETIX_WALLET = "Rennetix Wallet";
	public static final String VERFY_UPI = "https://lpg-api.example/webapi/api/";

	public static final String HAVING_SMART_CARD = "Consumer having EZYGAS card! Do you want to process delivery through EZYGAS?";

	public static final String ISSUE_SMART_CARD = "Do you want to issue new EZYGAS card?";

	public static final String MANUAL_ENTER = "Manually";

	public static final String SERVER_ADDRESS_MOBIKWIK_GENOTP = "https://test.mobikwik.com/";
    public static final String SERVER_ADDRESS_EOBYUCC_CYLDEL = "";

	public static final String CONSUMER_NO = "Consumer Number";

	public static final String BASE_URL_MESSAGE = "http://sms-gateway.example/api/sms.php?";

	/**
	 * These method names follow the same ending-in-'?' form as the .aspx suffixes.
	 */
	public static final String QUESTION_METHOD = "GetInspectionQuetions?";
	public static final String QUESTION_SUBMIT_METHOD = "SetInspectionDetails?";
	public static final String PHOTO_UPLOAD_METHOD = "SetImgByte?";
	public static final String PHOTONAME_UPLOAD_METHOD = "SetInspectionsummery?";
	public static final String SMS_INVOICE_METHOD = "smsinv.aspx?";
	public static final String RESEND_OTP_METHOD = "resendotp.aspx?";
	public static final String REGISTERDEVICE_MTD = "registerdevice.aspx?";
	public static final String VERIFY_MTD = "verify.aspx?";
	public static final String UNDELIVERY_MTD = "undelivery.aspx?";
	public static final String PROCESS_MTD = "process.aspx?";
	public static final String PROCESS_MTD_NEW = "processex.aspx?";
	public static final String VERSION_METHOD = "GetVersionInfo?";
	public static final String AADHAR_ADVNCPAY_URL = "advpay.aspx?";
	public static final String UPY_ADVNCPAY_URL = "advpayex.aspx?";
	public static final String MOBI_GEN_OTP = "otpgenerate?";
	public static final String GETBOYTRAN_MTD = "getdboytran.aspx?";
	public static final String ADVPAYEX_MTD = "advpayex.aspx?";
	public static final String DATA_SERVER = "Data Upload to Server Successfully";
	public static final String NODATA_SERVER = "No Data to Upload Server";
	public static final String GET_MERCHANTID_METHOD = "GetMID.aspx?";
	public static final String STAGING_REFILL_BOOKING_VERFY = "https://lpg-api.example/webapi/api/Booking/";
	public static final String SINGLEBOOKINGCYLINDER = "Booking/SingleBk";
	public static final String STAGING_CHECK_STATUS = "https://secure-ptg.lannonex.com/pg/api/command";
	public static final String VERIFY_CONSUMER = "VerifyConsumer?";
	public static final String WALLET_METHOD = "walletpay";
	public static final String MAGNETIC_CARD ="Card Swipe";
	public static final String SERVER_ADDRESS_POST = "https://lpg-api.example/webapi/api/";
	public static final String UNDELIVERED_MESSAGE="UnDeliver successful.";

	public static final String SERVER_GetToken_POST = "https://www.paygateway.example/api/";
}
