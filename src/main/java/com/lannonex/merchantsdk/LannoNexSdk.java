/*
 * Static entry point for the merchant payment flow. Configuration calls go to one lazily created
 * Application instance. makePayment either starts the PaymentsOption activity or builds a
 * PaymentOptionsFragment from a map of payment fields, and results come back through
 * onPaymentResponse to whichever payment listener was registered last. The listeners live in
 * static fields, so each new makePayment, setAppInfo or MeassageRequest call replaces the previous
 * one for the whole process. completePayment and the two query methods go through DBHelper, and
 * getMessage supplies default texts unless setLocalizedMessageMap replaced them.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class LannoNexSdk {
    /**
     * Created on first use by getApplicationInstance and then shared by every static method here;
     * nothing in this class resets it.
     */
    private static Application application;
    /**
     * Set by makePayment and read by onPaymentResponse and completePayment; only one is held, so
     * results go to the caller of the most recent makePayment.
     */
    private static IAppPaymentResponseListener paymentListener = null;
    /**
     * The setAppInfo adapter reads this when its callback fires, so a later setAppInfo call
     * changes who hears about an earlier initialization that is still pending.
     */
    private static IAppInitializationListener initListener;
    public static final String PROD = "PROD";
    public static final String QA = "QA";
    private static IAppMessageListener messageListener = null;
    public static final String POGO = "POGO";
    public static final String BIJLIPAY = "BIJLIPAY";
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String DIALOG = "DIALOG";

    /**
     * Instances hold no state; constructing one clears the static payment and message listeners
     * for every caller.
     */
    public LannoNexSdk() {
        paymentListener = null;
        messageListener = null;
    }

    /**
     * Case-sensitive match on QA or PROD; any other value, including null, is ignored and the
     * environment stays as it was, though the Application is still created.
     */
    public static void setEnv(String env) {
        Application application = getApplicationInstance();
        if (LannoNexSdk.QA.equals(env))
            application.setEnv(LannoNexSdk.QA);
        else if (LannoNexSdk.PROD.equals(env))
            application.setEnv(LannoNexSdk.PROD);
    }

    /**
     * Unlike setEnv, an unrecognised name, including null, throws InvalidParameterException; both
     * accepted names are forwarded unchanged.
     */
    public static void setPosPref(Context context, String posName) {
        if (LannoNexSdk.POGO.equals(posName))
            getApplicationInstance().setPosPref(context, posName);
        else if (LannoNexSdk.BIJLIPAY.equals(posName))
            getApplicationInstance().setPosPref(context, posName);
        else
            throw new InvalidParameterException("Invalid Parameter!!");
    }

    /**
     * Only YES or NO pass, and null or anything else throws; transactionCount is forwarded without
     * a range check in both cases.
     */
    public static void setTransactionRestrictForConsumerNo(Context context, String value, int transactionCount) {
        if (LannoNexSdk.YES.equals(value))
            getApplicationInstance().setTransactionRestrictForConsumerNo(context, value, transactionCount);
        else if (LannoNexSdk.NO.equals(value))
            getApplicationInstance().setTransactionRestrictForConsumerNo(context, value, transactionCount);
        else
            throw new InvalidParameterException("Invalid Parameter!!");
    }

    public static void setMerchantName(Context ctx, String MerchantName) {
        getApplicationInstance().setMerchantName(MerchantName, ctx);
    }

    /**
     * A null listener is allowed: the adapter checks initListener before each callback, and the
     * result is then dropped.
     */
    public static void setAppInfo(String app_id, String app_secure_token, Context ctx, IAppInitializationListener listener) {
        initListener = listener;
        getApplicationInstance().setAppInfo(app_id, app_secure_token, ctx, new Application.IAppInitializationListener() {
            @Override
            public void onSuccess(String message) {
                if (initListener != null)
                    initListener.onSuccess(message);
            }

            @Override
            public void onFailure(String errorMsg) {
                if (initListener != null)
                    initListener.onFailure(errorMsg);
            }
        });
    }

    private static Application getApplicationInstance() {
        if (application == null) {
            application = new Application();
            return application;
        } else {
            return application;
        }
    }

    /**
     * Returns a fragment only for paymentType FRAGMENT; DIALOG starts PaymentsOption and returns
     * null. If any of Amount, MerchantTxnNo, CurrencyCode, MerchantID or SecureToken is absent as
     * a key, or paymentType is anything else, the listener is called synchronously with result
     * code 4 and null is returned. The check is on keys only, so a key mapped to null passes and
     * is sent as the text null.
     */
    public static Fragment makePayment(Context context, Map paymentdata, String paymentType,  IAppPaymentResponseListener listener) {
        Fragment fragment =null;
        paymentListener = listener;
        String method = "null";
        if ( !paymentdata.keySet().contains("Amount") ||  !paymentdata.keySet().contains("MerchantTxnNo") ||
                !paymentdata.keySet().contains("CurrencyCode") ||
                !paymentdata.keySet().contains("MerchantID") ||  !paymentdata.keySet().contains("SecureToken") )
        {
            method = "null";
        }
        else
        {
            // The string null is a sentinel for the default branch, because switching on a null
            // String throws NullPointerException; e.g. all five keys present with paymentType null
            // gives "null" and reports code 4.
            method = paymentType != null ? paymentType : "null";
        }
        switch(method)
        {
            case "DIALOG":
                Activity activity = new Activity();
                System.out.print("In Dialog...");
                Intent intent = new Intent(context, PaymentsOption.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // String.valueOf turns a missing optional value such as CustomerEmailID into the
                // text null, so these nine extras are always on the intent.
                intent.putExtra("Amount", String.valueOf(paymentdata.get("Amount")));
                intent.putExtra("MerchantTxnNo", String.valueOf(paymentdata.get("MerchantTxnNo")));
                intent.putExtra("CurrencyCode", String.valueOf(paymentdata.get("CurrencyCode")));
                intent.putExtra("MerchantID", String.valueOf(paymentdata.get("MerchantID")));
                intent.putExtra("SecureToken", String.valueOf(paymentdata.get("SecureToken")));
                intent.putExtra("CustomerEmailID", String.valueOf(paymentdata.get("CustomerEmailID")));
                intent.putExtra("InvoiceNo", String.valueOf(paymentdata.get("InvoiceNo")));
                intent.putExtra("MobileNo", String.valueOf(paymentdata.get("MobileNo")));
                intent.putExtra("DeviceID", String.valueOf(paymentdata.get("DeviceID")));

                // The optional fields from here are added only when non-null, so a missing one is
                // absent from the intent instead of being the text null.
                if (paymentdata.get("PaymentType") != null)
                    intent.putExtra("PaymentType", String.valueOf(paymentdata.get("PaymentType")));

                if (paymentdata.get("addlParam1") != null)
                    intent.putExtra("addlParam1", String.valueOf(paymentdata.get("addlParam1")));

                if (paymentdata.get("addlParam2") != null)
                    intent.putExtra("addlParam2", String.valueOf(paymentdata.get("addlParam2")));

                if (paymentdata.get("paymentInstID") != null)
                    intent.putExtra("paymentInstID", String.valueOf(paymentdata.get("paymentInstID")));

                if (paymentdata.get("RequestFrom") != null)
                    intent.putExtra("RequestFrom", String.valueOf(paymentdata.get("RequestFrom")));

                if (paymentdata.get("invoiceList") != null)
                    intent.putExtra("invoiceList", String.valueOf(paymentdata.get("invoiceList")));

                // FLAG_ACTIVITY_NEW_TASK, set when the intent was built, lets this start from a
                // context that is not an activity.
                context.startActivity(intent);
                break;

            case "FRAGMENT":
                System.out.print("In Fragment at sdk...");
                // Here only PaymentType is optional, and addlParam1, addlParam2, paymentInstID,
                // RequestFrom and invoiceList are not passed; nothing is shown, so the caller must
                // attach the returned fragment itself.
                fragment=new PaymentOptionsFragment();
                Bundle bundle=new Bundle();
                bundle.putSerializable("Amount", String.valueOf(paymentdata.get("Amount")));
                bundle.putSerializable("MerchantTxnNo", String.valueOf(paymentdata.get("MerchantTxnNo")));
                bundle.putSerializable("CurrencyCode", String.valueOf(paymentdata.get("CurrencyCode")));
                bundle.putSerializable("MerchantID", String.valueOf(paymentdata.get("MerchantID")));
                bundle.putSerializable("SecureToken", String.valueOf(paymentdata.get("SecureToken")));
                bundle.putSerializable("CustomerEmailID", String.valueOf(paymentdata.get("CustomerEmailID")));
                bundle.putSerializable("InvoiceNo", String.valueOf(paymentdata.get("InvoiceNo")));
                bundle.putSerializable("MobileNo", String.valueOf(paymentdata.get("MobileNo")));
                bundle.putSerializable("DeviceID", String.valueOf(paymentdata.get("DeviceID")));

                if (paymentdata.get("PaymentType") != null)
                    bundle.putSerializable("PaymentType", String.valueOf(paymentdata.get("PaymentType")));

                fragment.setArguments(bundle);
                break;


            default:
                // The new Intent has no extras, so the listener receives result code 4 with an
                // empty map.
                LannoNexSdk.onPaymentResponse(0, 4, new Intent());
        }
        return fragment;
    }

    public static void onPaymentResponse(int code, int resultCode, Intent data) {
        onPaymentResponse(code, resultCode, data, new HashMap<String, String>());
    }

    /**
     * Flattens the intent's extras with String.valueOf, so non-string values arrive as text. data
     * must be non-null because it is logged and its extras read. The request code is only logged;
     * listeners get resultCode alone, and with none registered the result is dropped.
     */
    public static void onPaymentResponse(int code, int resultCode, Intent data, Map<String, String> addlParams) {
        Map<String, String> map = new HashMap<String, String>();
        System.out.println("data=" + data.toString());
        System.out.println("code=" + code);
        System.out.println("code=" + resultCode);
        Bundle extras = data.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                map.put(key, String.valueOf(extras.get(key)));
            }
        }

        if (paymentListener != null) {
            // Listeners implementing the extended interface also receive addlParams; plain
            // listeners get only the result code and data.
            if (paymentListener instanceof IAppPaymentResponseListenerEx) {
                ((IAppPaymentResponseListenerEx) paymentListener).onPaymentResponse(resultCode, map, addlParams);
            } else {
                paymentListener.onPaymentResponse(resultCode, map);
            }
        }
    }

    public interface IAppPaymentResponseListenerEx extends IAppPaymentResponseListener {
        public void onPaymentResponse(int resultCode, Map<String, String> data, Map<String, String> addlParams);
    }

    public interface IAppPaymentResponseListener {

        public void onPaymentResponse(int resultCode, Map<String, String> data);

    }

    public interface IAppInitializationListener {

        void onSuccess(String response);

        public void onFailure(String errorMsg);

    }

    /**
     * Only stores the listener; context and model are not used. onMessageRequest later asks that
     * listener for text.
     */
    public static void MeassageRequest(final Context context, final String model, IAppMessageListener listener) {
        messageListener = listener;
    }

    public interface IAppMessageListener {
        public String onMessageRequest(int resultCode);
    }

    /**
     * Returns the listener's text for the code, or an empty string when no message listener is
     * registered.
     */
    public static String onMessageRequest(int code) {
        String message = "";
        if (messageListener != null) {
            message = messageListener.onMessageRequest(code);
        }
        return message;
    }

    /**
     * Filled by getMessage on first use; setLocalizedMessageMap replaces it, and setting null
     * makes the next getMessage rebuild the defaults.
     */
    static Map<Integer, String> localizedMessages = null;

    /**
     * Returns the same map object on every call, so a caller that edits it changes what every
     * later caller sees.
     */
    public static Map getMessage() {
        if (localizedMessages != null) {
            return localizedMessages;
        } else {
            localizedMessages = new HashMap<>();

            localizedMessages.put(10, " Transaction yet not recieved to server please try again");
            localizedMessages.put(11, "Transaction in Request state try after Some time");
            localizedMessages.put(12, "Error in processing Transaction status");
            localizedMessages.put(13, "unable to generate QR");
            localizedMessages.put(14, "Select Your Bank");
            localizedMessages.put(15, "Enter or Scan Aadhaar Number");
            localizedMessages.put(16, "Enter valid Aadhaar No.");
            localizedMessages.put(17, "Last Transaction is unknown please try after 15 mins after verifing Consumer account detials.");
            localizedMessages.put(18, "Last Delivery is already paid");
        }
        return localizedMessages;
    }

    /**
     * Keeps the caller's map by reference, so the caller's later edits take effect too.
     */
    public static void setLocalizedMessageMap(Map<Integer, String> localizedMessages) {
        LannoNexSdk.localizedMessages = localizedMessages;

    }

    /**
     * With data, the transaction is saved through the open PaymentsOption if there is one,
     * otherwise written straight to the database; a failed write gives the listener result code 2,
     * as PaymentsOption's save does. With null, PaymentsOption
     * is closed and the listener gets result code 5 with null data.
     */
    public static void completePayment(Context context, Map completeData) {

        if (completeData != null) {
            if (PaymentsOption.getInstace() != null) {
                PaymentsOption.getInstace().SaveTransaction(context, completeData);
            }
            else
            {
                    // A successful direct insert calls no listener; only a thrown exception
                    // reports code 2.
                    DBHelper dbHelper = new DBHelper(context);
                    try {
                        dbHelper.insertTransaction(completeData);
                    }catch (Exception ex)
                    {
                        if (paymentListener != null) {
                            paymentListener.onPaymentResponse(2, completeData);
                        }
                    }
            }
        } else {
            if (PaymentsOption.getInstace() != null) {
                PaymentsOption.getInstace().CloseActivity();
            }
            if (paymentListener != null) {
                paymentListener.onPaymentResponse(5, completeData);
            }
        }
    }
    /**
     * Any exception from the query becomes a null return, so callers must null-check; the date
     * strings reach DBHelper as given.
     */
    public static JSONArray getPaymentTransactions(Context context, String fromDate, String toDate) {
        JSONArray dataArray = null;
        DBHelper dbHelper = new DBHelper(context);
        try {
            dataArray = dbHelper.getTransactionsData(fromDate, toDate);
        }catch (Exception ex)
        {
            dataArray=null;
        }
        return dataArray;
    }
    /**
     * Same handling as getPaymentTransactions: a lookup that throws returns null.
     */
    public static JSONArray getPaymentTransactionByTransRefNo(Context context, String transRefNo) {
        JSONArray dataArray = null;
        DBHelper dbHelper = new DBHelper(context);
        try {
            dataArray = dbHelper.getPaymentTransactionByTransRefNo(transRefNo);
        }catch (Exception ex)
        {
            dataArray=null;
        }
        return dataArray;
    }





}
