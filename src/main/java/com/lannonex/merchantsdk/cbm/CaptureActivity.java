/*
 * Runs an Aadhaar fingerprint payment inside a fragment. A tap on the capture button sends an RD
 * service INFO intent. The INFO result fills a shared BiometricComponent with device data and,
 * when the service reports Ready, launches a CAPTURE intent. The CAPTURE result adds the PID
 * block, session key, HMAC and certificate field to that same component and triggers
 * sendSaleRequest, which stores a pending row locally, builds the fields once in a sorted map for
 * the HMAC secure hash and once as the form body, and posts them asynchronously. Each reply is
 * reported through the SDK's onPaymentResponse callback before the host activity finishes, and
 * configuration arrives only through the fragment arguments read in onCreateView.
 */
package com.lannonex.merchantsdk.cbm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannonex.merchantsdk.APISettings;
import com.lannonex.merchantsdk.DBHelper;
import com.lannonex.merchantsdk.LannoNexSdk;
import com.lannonex.merchantsdk.R;
import com.lannonex.merchantsdk.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that runs one Aadhaar biometric sale. It finds an RD service with the INFO intent,
 * requests a fingerprint with the CAPTURE intent, and posts a signed sale request. Every outcome
 * is reported through LannoNexSdk.onPaymentResponse, and then the host activity is finished.
 */
public class CaptureActivity extends Fragment implements View.OnClickListener{

	public static byte[] isoTemplate = null;

	private Button captureButton;
	private ImageView fingerprintImage;

	private TextView responseText;


	/**
	 * Request values start as empty strings. onCreateView overwrites only those whose argument key
	 * is present, so a missing argument stays empty and is skipped by the secure hash.
	 */
	String merchantName="";
	String txnNote="";
	String hashKey="";
	String defaultCurrencyCode="";
	String secretParameter="";
	String userId="";
	String merchantTxnNo="";
	String amount="";
	String customerName="";
	String aadhaarNumber="";
	String fCount="";
	String fType="";
	String pidFormat="";
	String pidTimeout="";
	String serviceCharge="";

	/**
	 * Request codes that let onActivityResult tell the INFO result (0) from the CAPTURE result
	 * (1), so the two values must stay distinct.
	 */
	private int rdRequestCode=0;
	RDServiceInfo rdServiceInfo = null;
	private int captureRequestCode = 1;

	/**
	 * Intent extra keys: device info and service info are read from the INFO reply, PID data from
	 * the CAPTURE reply, and PID options are sent with CAPTURE.
	 */
	private String deviceInfoExtra = "DEVICE_INFO";
	private String rdServiceInfoExtra = "RD_SERVICE_INFO";
	private String pidDataExtra = "PID_DATA";
	private String  pidOptionsExtra = "PID_OPTIONS";
	private byte[] pidTemplate = null;

	private byte[] isoTemplateCache=null;
	String secureHash="";
	String merchantId="";
	ProgressDialog progressDialog;

	 /**
	  * transactionStatus is set to Success or Fail by the sale response handler before the result
	  * is saved; bankId is sent under the key bankiin.
	  */
	 String transactionStatus="", bankId="";

	List pendingInvoices = new ArrayList();
	String invoiceNo="";
	 String customerEmailId="";
	 String secureTokenKey="";
	 String currencyCode="";
	 String deviceId="";
	 String addlParam1="";
	 String addlParam2="";
	 String customerMobileNo="";
	 String extraInfo="";
	 /**
	  * Always the inverse of the capture button's enabled state, kept in step by setButtonEnabled.
	  */
	 boolean buttonDisabled;
	 String invoiceList="";
	 String requestFrom="";
	 String bankName="";
    /**
     * First '#'-separated part of addlParam2, written to preferences as lastConsumerNo after a
     * sale reply; it stays empty when addlParam2 has no '#'.
     */
    String consumerNo="";
   SharedPreferences appPreferences;
	Toast toast;

	/**
	 * Discovery starts only if some installed activity handles the INFO action. Otherwise nothing
	 * is launched, a message is shown and the capture button is enabled again. A fresh
	 * BiometricComponent is created for each attempt and filled in by onActivityResult.
	 */
	private void startRdServiceDiscovery()
	{
		Intent intent = new Intent();
		intent.setAction("in.gov.uidai.rdservice.fp.INFO");

		PackageManager pm = getContext().getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);

		if (appList != null && appList.size() > 0) {

			biometricComponent = new  BiometricComponent();
			startActivityForResult(intent, rdRequestCode);
		} else {
			setButtonEnabled(true);
			toast = Toast.makeText(getContext(), "RD Service not found", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void handleErrorCode( int code){
	}

	private void bindViews(View view) {
		// Clicks on the capture button come back to onClick because this fragment is the listener.
		captureButton = view.findViewById(R.id.btnCapture);
		captureButton.setOnClickListener(this);

		responseText = view.findViewById(R.id.txtResponse);
		fingerprintImage = view.findViewById(R.id.imgFP);
		initFP();
	}

	/**
	 * Shared between the two activity results. It is replaced on each discovery, filled with
	 * device fields from the INFO reply and PID fields from the CAPTURE reply, then handed to
	 * sendSaleRequest. It is null until a discovery starts, so a result before that throws and is
	 * reported by the catch in onActivityResult.
	 */
	BiometricComponent biometricComponent=null;

	/**
	 * Builds and posts the signed SALE request for one capture. The local REQ row is inserted
	 * before any network work. Device and PID fields come from the given component; everything
	 * else comes from fields set in onCreateView.
	 */
	private void sendSaleRequest(
			final BiometricComponent bioMetricComponent) {
		storeTransactionRequest();
		final SharedPreferences appPreferences = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
		bioMetricComponent.getCertExpiryDate();

		// TreeMap keeps keys in case-sensitive String order: 'aadhaarCertificateID' sorts before
		// 'addlParam1', and 'amount' sorts before 'bankiin'. prepareSecureHash depends on this
		// order to build its input.
		TreeMap<String, String> apiParamsMap = new TreeMap<String, String>();
		apiParamsMap.put("merchantID", merchantId);
		apiParamsMap.put("merchantTxnNo", merchantTxnNo);
		apiParamsMap.put("amount", amount);
		apiParamsMap.put("currencyCode", currencyCode);
		apiParamsMap.put("payType", "1");
		apiParamsMap.put("transactionType", "SALE");
		// The timestamp is formatted once and reused in the body, so the hashed and sent txnDate
		// match even if a second boundary passes in between.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String txnDate = simpleDateFormat.format(new Date());
		apiParamsMap.put("txnDate", txnDate);
		apiParamsMap.put("customerEmailID", customerEmailId);
		apiParamsMap.put("paymentMode", "AADHAAR");
		apiParamsMap.put("paymentInstID", aadhaarNumber);
		apiParamsMap.put("secureTokenHash", "Y");
		apiParamsMap.put("bankiin", bankId);
		apiParamsMap.put("pidData", bioMetricComponent.getPIDData());
		apiParamsMap.put("pidFormatType", "X");
		apiParamsMap.put("imageType", "FMR");
		apiParamsMap.put("sessionKey", bioMetricComponent.getSessionKey());
		apiParamsMap.put("hmac", bioMetricComponent.getHMacData());
		apiParamsMap.put("aadhaarCertificateID", bioMetricComponent.getCertExpiryDate());
		// An aggregatorID is added only when the stored 'mid' preference differs from the merchant
		// being charged.
		if(!merchantId.equals((appPreferences.getString("mid",null)).toString())){
			apiParamsMap.put("aggregatorID",appPreferences.getString("mid",null));
		}
		if(addlParam1!=null && !addlParam1.equals("")){
			apiParamsMap.put("addlParam1", addlParam1);
		}
		if(addlParam2!=null && !addlParam2.equals("")){
			apiParamsMap.put("addlParam2", addlParam2);
		}

		if(serviceCharge!=null || !serviceCharge.equals("")){
			apiParamsMap.put("serviceCharge", serviceCharge);
		}
		System.out.println("Customer mobile in capture Activity 2="+customerMobileNo);
		if(customerMobileNo!=null && !customerMobileNo.equals("")){
			apiParamsMap.put("customerMobileNo", customerMobileNo);
		}

		// invoiceList takes priority over invoiceNo, so at most one of the two is sent.
		if (invoiceList!=null && !invoiceList.equals("")){
			apiParamsMap.put("invoiceList",invoiceList);
		}else if(invoiceNo!=null &&  !invoiceNo.equals("")){
			apiParamsMap.put("invoiceNo", invoiceNo);
		}


		apiParamsMap.put("dpId", bioMetricComponent.getDpId());
		apiParamsMap.put("rdsVer", bioMetricComponent.getRdsVer());
		apiParamsMap.put("rdsId", bioMetricComponent.getRdsId());
		apiParamsMap.put("dc", bioMetricComponent.getDc());
		apiParamsMap.put("mi", bioMetricComponent.getMi());
		apiParamsMap.put("mc", bioMetricComponent.getMc());
		// The hash covers only the map's values. secureHash is never part of its own input, and a
		// body field added without a matching map entry is left out of the hash.
		final String hashData = prepareSecureHash(secureTokenKey,apiParamsMap);
		try {
			// Captured before the async call because the response callbacks run later and use
			// these references to save, report and finish.
			Context ctx = getActivity().getApplicationContext();
			final Activity activity = getActivity();
			AsyncHttpClient httpclient =new AsyncHttpClient();
			// Connect and socket timeouts are both 120000 ms (two minutes), with at most one retry
			// after the library's default sleep.
			httpclient.setConnectTimeout(120000);
			httpclient.setMaxRetriesAndTimeout(1, AsyncHttpClient.DEFAULT_RETRY_SLEEP_TIME_MILLIS);
			httpclient.setTimeout(120000);
			RequestParams params = new RequestParams();
			params.put("merchantID", merchantId);
			params.put("merchantTxnNo", merchantTxnNo);
			params.put("amount",amount);
			params.put("currencyCode", currencyCode);
			params.put("payType","1");
			params.put("transactionType", "SALE");
			params.put("txnDate", txnDate);
			params.put("customerEmailID",customerEmailId);
			params.put("paymentMode","AADHAAR");
			params.put("paymentInstID", aadhaarNumber);
			params.put("secureTokenHash", "Y");
			params.put("bankiin", bankId);
			// The body is percent-encoded as a whole (getEntity below); the hash map holds the same
			// unencoded values.
			params.put("pidData", bioMetricComponent.getPIDData());
			params.put("pidFormatType", "X");
			params.put("imageType", "FMR");
			params.put("sessionKey", bioMetricComponent.getSessionKey());
			params.put("hmac", bioMetricComponent.getHMacData());
			params.put("secureHash", hashData);
			params.put("aadhaarCertificateID", bioMetricComponent.getCertExpiryDate());
			if(!merchantId.equals((appPreferences.getString("mid",null)).toString())){
				params.put("aggregatorID",appPreferences.getString("mid",null));
			}
			if(addlParam1!=null && !addlParam1.equals("")){
				params.put("addlParam1", addlParam1);
			}
			if(addlParam2!=null && !addlParam2.equals("")){
				params.put("addlParam2", addlParam2);
			}
			if(customerMobileNo!=null && !customerMobileNo.equals("")){
				params.put("customerMobileNo", customerMobileNo);
			}
			if(serviceCharge!=null && !serviceCharge.equals("")){
				params.put("serviceCharge", serviceCharge);
			}
			
			params.put("dpId", bioMetricComponent.getDpId());
			params.put("rdsVer", bioMetricComponent.getRdsVer());
			params.put("rdsId", bioMetricComponent.getRdsId());
			params.put("dc", bioMetricComponent.getDc());
			params.put("mi", bioMetricComponent.getMi());
			params.put("mc", bioMetricComponent.getMc());

			if (invoiceList!=null && !invoiceList.equals("")){
				params.put("invoiceList",invoiceList);
			}else if(invoiceNo!=null && !invoiceNo.equals("")){
				params.put("invoiceNo", invoiceNo);
			}
			// Requests from the collection app carry auth headers read from preferences plus a
			// fixed version header. Every request carries the device id prefixed with 'AND:'.
			if(requestFrom!=null && requestFrom.equals("collectionApp")){

				httpclient.addHeader("token",appPreferences.getString("jwtTokenNew",null));
				httpclient.addHeader("userID",appPreferences.getString("sdkuserId",null));
				httpclient.addHeader("merchantID",merchantId);
				httpclient.addHeader("versionID","2.0");
			}
			httpclient.addHeader("deviceID","AND:"+deviceId);
			// With no file or stream params, RequestParams builds a URL-encoded form entity, which
			// subclasses StringEntity, so the cast holds. Passing null attaches no progress
			// handler.
			StringEntity paramesEntity = (StringEntity) params.getEntity(null);

			paramesEntity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
			// The dialog is shown before posting, and each of the three callbacks dismisses it.
			progressDialog.show();
			// The form action URL gets callType=S2S appended.
			httpclient.post(ctx, APISettings.getApiSettings().getFormActionUrl()+"?callType=S2S", paramesEntity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  String responseString, Throwable throwable) {
					// Failure with a plain-text body: reports result code 3 with an empty intent
					// and closes the host activity. No local record is updated on this path.
					progressDialog.dismiss();
					super.onFailure(statusCode, headers, responseString, throwable);
					Intent intent=new Intent();
					LannoNexSdk.onPaymentResponse(0, 3, intent);

					handleErrorCode(statusCode);

					activity.finish();

				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
									  Throwable throwable, JSONObject errorResponse) {
					// Same handling as the text-body failure, for an error reply that parsed as
					// JSON.
					progressDialog.dismiss();
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Intent intent=new Intent();
					LannoNexSdk.onPaymentResponse(0, 3, intent);

					handleErrorCode(statusCode);

					activity.finish();
				}
				@Override
				public void onSuccess(int statusCode, Header[] headers,
									  JSONObject response) {

					progressDialog.dismiss();
					try {
						// txnID, responseCode and merchantTxnNo are required. getString throws
						// JSONException when any of them is missing, which skips saving and
						// reports result code 2 instead.
						String respTxnId= response.getString("txnID");
						String responseCode=response.getString("responseCode");
						String merchantTxnNo1=response.getString("merchantTxnNo");
						String paymentDateTime= "";
						String paymentID= "";
						String respDescription= "";

						// Only the exact code '0000' counts as Success. Any other code goes
						// through the same save-and-report path with status Fail.
						if(response.has("responseCode") && responseCode.equals("0000")){

							transactionStatus = "Success";
							if(response.has("respDescription") && response.getString("respDescription")!=null)
								respDescription = response.getString("respDescription");
							if(response.has("paymentDateTime") && response.getString("paymentDateTime")!=null)
							{
								paymentDateTime = response.getString("paymentDateTime");
								SimpleDateFormat streamformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									paymentDateTime =  streamformat.format(paymentDateTime);

								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							if(response.has("paymentID") && response.getString("paymentID")!=null)
								paymentID = response.getString("paymentID");


						}else{
							transactionStatus = "Fail";
							if(response.has("respDescription") && response.getString("respDescription")!=null)
								respDescription = response.getString("respDescription");
							if(response.has("paymentDateTime") && response.getString("paymentDateTime")!=null)
							{
								paymentDateTime = response.getString("paymentDateTime");
								SimpleDateFormat streamformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								try {
									paymentDateTime =  streamformat.format(paymentDateTime);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if(response.has("paymentID") && response.getString("paymentID")!=null)
								paymentID = response.getString("paymentID");

						}
						// The local row is updated before the callback. DB errors are printed and
						// swallowed inside saveTransactionResponse, so reporting still goes ahead.
						saveTransactionResponse(ctx, respTxnId, responseCode, transactionStatus, respDescription,merchantTxnNo1,paymentID,paymentDateTime);
						HashMap<String, String> mapDataPutExtra = new HashMap<>();
						HashMap<String,String> extraLong=new HashMap<>();
						Map<String, Object> respMap = Utility.toMap(response);

						Intent intent=new Intent();
						// Every key from the converted response becomes a String extra, with
						// values passed through String.valueOf.
						for (Object o : respMap.keySet()){
							intent.putExtra(String.valueOf(o), String.valueOf(respMap.get(o)));
						}
						SharedPreferences appPreferences1 = activity.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor2 = appPreferences1.edit();
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						try {
							// Formatting and then parsing at second precision drops the
							// milliseconds. For example, 10:15:30.742 is stored as 10:15:30.000.
							Date currentDate = df.parse( df.format(new Date()));
							// Each put is committed on its own. If an earlier step throws, the
							// later keys are not written.
							editor2.putLong("lastConsumerDateTime", currentDate.getTime()).commit();
							editor2.putString("lastConsumerNo", consumerNo).commit();
							editor2.putString("lastResponseCode",responseCode).commit();
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// bankName travels in the separate map argument rather than as an intent
						// extra.
						extraLong.put("bankName",bankName);
						LannoNexSdk.onPaymentResponse(0, Activity.RESULT_OK, intent,extraLong);
						// Response headers are handed to Utility.updateAccessToken with the same
						// preferences file after the merchant callback and before the host
						// activity closes.
						Utility.updateAccessToken(activity.getSharedPreferences("AppSdk", Context.MODE_PRIVATE), headers);
						activity.finish();

					} catch (JSONException e) {
						// Reached when a required response field is missing; reports result code 2
						// and closes the activity.
						progressDialog.dismiss();
						e.printStackTrace();
						LannoNexSdk.onPaymentResponse(0, 2, new Intent());
						activity.finish();
					}
				}
			});
		} catch (Exception e) {
			// Exceptions while building or posting the request are only printed, and this path
			// sends no result callback.
			e.printStackTrace();
		}

	}

	/**
	 * Passes the server result to DBHelper. Helper exceptions are printed and ignored, so the
	 * response handler continues to the callback.
	 */
	private void saveTransactionResponse(Context ctx, String txnId, String statusCode,String transactionStatus, String respDescription,String merchantTxnNo,String paymentID,String paymentDateTime) {
		DBHelper helper = new DBHelper(ctx);
		try {
			 helper.UpdateTransctionWithServerRespAadhaar(txnId, statusCode, transactionStatus, respDescription,merchantTxnNo,paymentID,paymentDateTime);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Inserts a placeholder row with status REQ and empty response fields before the sale is
	 * posted. insertDate has day precision (yyyy-MM-dd), unlike the second-precision txnDate sent
	 * to the server.
	 */
	private void storeTransactionRequest() {
		Map<String, String> rqMap = new HashMap<>();
		rqMap.put("responseCode", "");
		rqMap.put("respDescription", "");
		rqMap.put("merchantId", this.merchantId);
		rqMap.put("merchantTxnNo", merchantTxnNo);
		rqMap.put("txnStatus", "REQ");
		rqMap.put("txnID", "");
		rqMap.put("authID", "");
		rqMap.put("paymentDateTime", "");
		rqMap.put("paymentID", "");
		rqMap.put("addlParam1", "");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String txnDate = simpleDateFormat.format(new Date());
		rqMap.put("insertDate", txnDate);
		if(this.invoiceNo!=null || !this.invoiceNo.equals("")){
			rqMap.put("invoiceNo", this.invoiceNo);
		}

		rqMap.put("amount", amount);
		new DBHelper(getContext()).insertTransaction(rqMap);
	}

	public void initFP() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		SplitXML splitXML=new SplitXML();
		try
		{
			if(requestCode==rdRequestCode)
			{
				Bundle extras = data.getExtras();
				String dnc = data.getStringExtra("DNC");
				String dnr = data.getStringExtra("DNR");
				String deviceInfo = data.getStringExtra(deviceInfoExtra);

				// Device fields from the INFO reply are stored before the service status is
				// checked, so they are set even when capture does not start.
				DeviceInfo deviceInfoObj = splitXML.SplitDeviceInfo(getContext(), deviceInfo);

				biometricComponent.setDc(deviceInfoObj.dc);
				biometricComponent.setDpId(deviceInfoObj.dpId);
				biometricComponent.setMc(deviceInfoObj.mc);
				biometricComponent.setMi(deviceInfoObj.mi);
				biometricComponent.setRdsId(deviceInfoObj.rdsId);
				biometricComponent.setRdsVer(deviceInfoObj.rdsVer);

				String rdServiceInfo = data.getStringExtra(rdServiceInfoExtra);
				if (rdServiceInfo != null && !rdServiceInfo.isEmpty()) {
				    SplitXML rdServiceInformationSplitter=new SplitXML();
				      this.rdServiceInfo =rdServiceInformationSplitter.SplitRDServiceInfo(rdServiceInfo);
					if (this.rdServiceInfo != null) {
						// Capture starts only for a status of Ready, in any letter case. Other
						// statuses show a message and leave the fragment open.
						if (this.rdServiceInfo.status.equalsIgnoreCase("Ready")) {
                            // FormXML takes its inputs through static fields, so these three must
                            // be set before formCaptureRequestXML is called.
                            FormXML formXML = new FormXML();
                            FormXML.fCount = fCount;
                            FormXML.format = pidFormat;
                            FormXML.timeout = pidTimeout;
                            String pidOptionsData = formXML.formCaptureRequestXML();
                            // The generated options only decide whether capture proceeds; the XML
                            // actually sent is replaced below.
                            if (pidOptionsData != null && !pidOptionsData.isEmpty()) {
								// The environment in the PID options follows the configured sale URL
								if(APISettings.getApiSettings().getSaleBaseUrl().equals("https://secure-ptg.lannonex.com/")){
									// env is 'P' for the matching URL and 'PP' for any other. Both
									// documents fix fCount 1, fType 0, format 0, pidVer 2.0 and a
									// 30000 ms timeout.
									pidOptionsData="<PidOptions ver=\"1.0\">  \n" +
											"<Opts env=\"P\" fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"30000\"/>\n" +
											"<Demo></Demo>\n<CustOpts></CustOpts>\n</PidOptions>";
								}else{
									pidOptionsData="<PidOptions ver=\"1.0\">  \n" +
											"<Opts env=\"PP\" fCount=\"1\" fType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"30000\"/>\n" +
											"<Demo></Demo>\n<CustOpts></CustOpts>\n</PidOptions>";
								}
								Intent intent = new Intent();
								 	intent.setAction("in.gov.uidai.rdservice.fp.CAPTURE");
                                    intent.putExtra(pidOptionsExtra, pidOptionsData);
                                    startActivityForResult(intent, captureRequestCode);
                            }
						} else {
							responseText.setText("Device not Ready");
						}
					}
				} else {
					responseText.setText("RD Service information empty");
				}
			}
			else if (requestCode==captureRequestCode)
			{
				// The CAPTURE reply's PID XML is split into the four values the sale needs, which
				// are added to the component prepared during discovery.
				String pidData = data.getStringExtra(pidDataExtra);

				CaptureResponse captureResponse=splitXML.SplitCaptureResponse(pidData);

				biometricComponent.setHMacData(captureResponse.hmac);
				biometricComponent.setSessionKey(captureResponse.sessionKey);
				biometricComponent.setPIDData(captureResponse.pidData);
				biometricComponent.setCertExpiryDate(captureResponse.certExpiryDate);

				sendSaleRequest(biometricComponent);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Example: a capture that returns RESULT_CANCELED with null data throws at
			// getStringExtra and reports RESULT_CANCELED; the same throw after RESULT_OK reports
			// 2.
			LannoNexSdk.onPaymentResponse(0, resultCode == Activity.RESULT_OK ? 2 : Activity.RESULT_CANCELED, new Intent());
			getActivity().finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(captureButton)){

			// The button is disabled before discovery so further taps are ignored. Within this
			// class, only the no-service path in startRdServiceDiscovery re-enables it.
			setButtonEnabled(false);
			startRdServiceDiscovery();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The 'AppSdk' preferences file supplies mid, jwtTokenNew and sdkuserId, and receives the
		// last-consumer values after a sale reply.
		appPreferences = getActivity().getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
		// PID defaults are set here, and no argument key overrides them.
		fCount="1";
		pidFormat="0";
		pidTimeout="18000";
		// The progress dialog is created here, so sendSaleRequest depends on onCreateView having
		// run.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Please wait...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);

		View view = inflater.inflate(R.layout.cbm_activity_capture, container, false);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			TextView aadhaarNo,amount;
			if(bundle.getString("Amount")!= null ) {
				amount = view.findViewById(R.id.aadharamt);
				System.out.println("Amount=="+bundle.getString("Amount"));
				this.amount=bundle.getString("Amount");
				amount.setText(this.amount);
			}

			if(bundle.getString("Name")!= null ) {
				TextView cname = view.findViewById(R.id.CNameId);
				this.customerName=bundle.getString("Name");
				cname.setText(customerName);
			}
			if(bundle.getString("Uid")!=null){
				aadhaarNo = view.findViewById(R.id.aadharNoId);
				this.aadhaarNumber =bundle.getString("Uid");

				// The full number is kept for paymentInstID, while only the masked form from
				// Utility.getMasked is displayed.
				aadhaarNo.setText(Utility.getMasked(aadhaarNumber));
			}
			if(bundle.getString("merchantId")!=null)
				this.merchantId=bundle.getString("merchantId");

			if(bundle.getString("bankId")!=null)
				this.bankId=bundle.getString("bankId");

			if(bundle.getString("customerEmailID")!=null)
				this.customerEmailId=bundle.getString("customerEmailID");


			// The argument key is spelled 'merchatTxnNo', and callers must use that spelling.
			if(bundle.getString("merchatTxnNo")!=null)
				this.merchantTxnNo=bundle.getString("merchatTxnNo");


			if(bundle.getString("invoiceNo")!=null)
			this.invoiceNo=bundle.getString("invoiceNo");


			if(bundle.getString("secureToken")!=null)
				  this.secureTokenKey =bundle.getString("secureToken");

			if(bundle.getString("currencyCode")!=null)
				this.currencyCode=bundle.getString("currencyCode");
			if(bundle.getString("deviceID")!=null)
				this.deviceId=bundle.getString("deviceID");
			if(bundle.getString("addlParam1")!=null)
				this.addlParam1=bundle.getString("addlParam1");
			if(bundle.getString("addlParam2")!=null){
				this.addlParam2=bundle.getString("addlParam2");
				// Example: addlParam2 'C123#X' gives consumerNo 'C123'. Without a '#', consumerNo
				// keeps its previous value.
				if (addlParam2.contains("#")){
					this.consumerNo =addlParam2.split("#")[0] ;
				}
			}

			if(bundle.getString("customerMobileNo")!=null){
				this.customerMobileNo=bundle.getString("customerMobileNo");
				System.out.println("cutomerMobileNo in capture activity=="+customerMobileNo);
			}
			if(bundle.getString("serviceChargeAmt")!=null){
				this.serviceCharge=bundle.getString("serviceChargeAmt");

			}
			if(bundle.getString("requestFrom")!=null){
				this.requestFrom=bundle.getString("requestFrom");

			}
			
			if(bundle.getString("invoiceList")!=null){
				this.invoiceList=bundle.getString("invoiceList");
			}

			if(bundle.getString("bankName")!=null){
				this.bankName=bundle.getString("bankName");
			}
		};
		// Views are bound after the arguments are read, so the click listener is attached only
		// once setup has finished.
		bindViews(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending 'RD Service not found' toast so it does not outlive the fragment.
		if(toast!=null)
			toast.cancel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			default:
				return true;
		}
	}

	 /**
	  * Concatenates non-empty values in the map's key order, with no separators, and signs the
	  * result with Utility.generateHMAC using the secure token key. Example: {amount='10',
	  * bankiin='', currencyCode='X'} gives input '10X' because the empty bankiin is skipped.
	  */
	 public   String prepareSecureHash(String secretTokenKey, TreeMap<String, String> apiParamsMap) {
		String hashInput = "";
		for (Map.Entry<String, String> entry : apiParamsMap.entrySet()) {

			if (!TextUtils.isEmpty(entry.getValue())) {
				hashInput = hashInput + entry.getValue();
			}
		}
		return Utility.generateHMAC(hashInput, secretTokenKey);
	}


    /**
     * Keeps buttonDisabled as the inverse of the flag. It needs bindViews to have run, since
     * captureButton is null before that.
     */
    public void setButtonEnabled( boolean enabled){
		buttonDisabled = enabled?false:true;
		captureButton.setEnabled(enabled);
	}
	@Override
	public void onPause() {
		super.onPause();

	}
}
