/*
 * Presents a checkout screen of up to eight payment-option icons and starts whichever method is
 * chosen, either by a tap or by a preset type in the fragment arguments. onCreateView reads
 * transaction data from the arguments and settings from the "AppSdk" shared preferences, and first
 * runs app initialization (then reloads itself) when the stored token or option list is missing.
 * QR methods go through requestQrPayment, which reuses a QR cached in preferences under the
 * transaction number or posts a request, then hands the QR text to QRCodeFragment. Card, net
 * banking and wallet go through payByPosOption to a server call that launches an external app by
 * URI, while Aadhaar and SMS swap in other fragments. Outcomes that end the flow are reported
 * through LannoNexSdk.onPaymentResponse, with codes 2, 3 and 4 used here.
 */
package com.lannonex.merchantsdk;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannonex.merchantsdk.util.Message;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all state lives in instance fields filled in onCreateView and read by the payment methods
 * and their asynchronous callbacks, so those methods assume onCreateView has already run.
 */
public class PaymentOptionsFragment extends Fragment
{

    /**
     * Shared statically; each onCreateView replaces it with a new dialog for the current activity,
     * and every request path shows it before posting and dismisses it in its callbacks.
     */
    public static ProgressDialog paydialog;
    /**
     * Set to the latest fragment each time onCreateView runs.
     */
    private static PaymentOptionsFragment instance;
    /**
     * Eight option slots; showPaymentOptions fills them in order, so at most eight options can
     * appear. onCreateView hides them all first.
     */
    CardView optionCard1, optionCard2, optionCard3, optionCard4, optionCard5, optionCard6, optionCard7, optionCard8;
    /**
     * Each icon's tag holds the option name that the click listener dispatches on.
     */
    ImageView optionIcon1, optionIcon2, optionIcon3, optionIcon4, optionIcon5, optionIcon6, optionIcon7, optionIcon8;
    /**
     * Opened on the "AppSdk" file in onCreateView; read for mid, paymentopt, posopt, jwtTokenNew,
     * the cached bank list and cached QR responses.
     */
    SharedPreferences prefs;
    /**
     * Assigned just before the QR and card requests; the QR success callback writes its cache
     * entries through it.
     */
    SharedPreferences.Editor prefsEditor;
    int optionCount = 0;
    /**
     * Service charge from the last QR response; it keeps its earlier value when a response carries
     * none or "0", and showQrFragment adds it to the amount.
     */
    String serviceCharge = "";
    String extraText = "";
    // View element
    TextView amountText;
    TextView merchantNameText;
    // User provided data
    String amount = "";
    String merchantTxnNo = "";

    /**
     * Filled from the arguments in onCreateView; each stays an empty string when its argument is
     * absent.
     */
    String merchantId = "", currencyCode = "", secureToken = "", customerEmail = "", invoiceNo = "",
            presetPaymentType = "", requestId = "", checksum = "", mobileNo ="";
    /**
     * appId, merchantHid and checksum come from the card-payment response; paymentType is "U" or
     * "B" in the QR flow and becomes the qrType handed to QRCodeFragment.
     */
    String merchantHid = "", appId = "", paymentType;
    /**
     * Shown only while app initialization runs.
     */
    ProgressDialog initDialog;

    /**
     * User-facing texts from LannoNexSdk.getMessage(), keyed by Message codes.
     */
    Map<Integer, String> messageMap;
    /**
     * Replaced by the VERIFYERR13 text when the message map has it; otherwise the toasts show a
     * single space.
     */
    String errorMessage = " ";
    FragmentActivity activity;
    /**
     * Read from "param1" and "param2" in onCreate; newInstance is the shown writer of those keys.
     */
    private String argParam1;
    private String argParam2;
    /**
     * Last QR string taken from a generate-QR response.
     */
    String qrString = "";
    View rootView;
    String lastStatus = "";
    /**
     * Used in place of an empty UPI QR from the server when it holds a non-empty value other than
     * "null".
     */
    String fallbackQr = "";
    String userName = "";
    /**
     * Inquiry checksum from the card-payment response, kept apart from checksum, which goes into
     * the launch URI.
     */
    String PogoCheckSumInq = "";
    /**
     * Optional extras sent with the QR request and passed on to the Aadhaar and SMS fragments.
     */
    String addlParam2 = "";
    String addlParam1 = "";

    /**
     * Static reference whose getInstace() result receives the card-payment values (appId, hid,
     * inquiry checksum, userName) and the showConfirmDialog flag; onCreateView assigns it to the
     * activity field, so it is a FragmentActivity.
     */
    public static PaymentsOption paymentsOption;
    /**
     * Sent as the deviceID header with an "AND:" prefix, so "abc" is sent as "AND:abc".
     */
    String deviceId;


    // SHA1 of the signing certificate (last hex digit dropped) followed by the package name, upper-cased
    private String getAppSignature(Context context) {
        // Reads the package's signing certificates, parses the first as X.509 and takes a SHA-1
        // digest of its encoded form; if parsing fails, c stays null and the digest step throws
        // into the catch below, so the method returns "".
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is used; with several signers the others are ignored.
        byte[] cert = signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = "";
        try {

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            String certHex =  Application.bytesToHex(publicKey);
            // Drops the last hex character: a digest hex of "3FA9C" keeps "3FA9", then appending
            // "com.example.app" and upper-casing gives "3FA9COM.EXAMPLE.APP".
            String CertificateCode = certHex.substring(0, certHex.length() - 1);
            Log.d("Example", "Cer: "+CertificateCode);

            hexString = CertificateCode+ packageName;
            hexString = hexString.toUpperCase();
        } catch(Exception e)
        {
            e.printStackTrace();

        }


        return  hexString;
    }

    /**
     * Detaching and re-attaching the same fragment destroys and recreates its view, so
     * onCreateView runs again and re-reads arguments and preferences; this runs after app
     * initialization succeeds.
     */
    private void reloadFragment()
    {
        getFragmentManager().beginTransaction()
                .detach(this)
                .attach(this)
                .commit();
    }

    /**
     * Builds a text ending in the HTTP status code, so status 500 gives a string ending in "#500";
     * callers pass the status of a failed request.
     */
    private void showServerError(int code)
    {
        String error  = "Server communication error -^^&&&*** #"+code;
    }

    /**
     * Replaces whatever fragment is in the R.id.fragId container; the transaction is not added to
     * the back stack.
     */
    private void showFragment(Fragment frag) {
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.fragId, frag);
        t.commit();
    }

    /**
     * Posts the JSON body to the bank-details endpoint with 30-second connect and socket timeouts
     * and one retry. The response is merged into the cached bank list in preferences, and no
     * progress dialog or payment callback is involved, so the caller never waits on it.
     */
    private void fetchBankDetails(ByteArrayEntity entity) {
        FragmentActivity context = getActivity();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(30 * 1000);
        client.setMaxRetriesAndTimeout(1, 30 * 1000);
        client.setTimeout(30 * 1000);
        client.post(context, APISettings.getApiSettings().getBankDetailsIP(), entity, "application/json", new JsonHttpResponseHandler() {
            // banks is the server list on a first fetch, banksNew the server list on later
            // fetches, and mergedBanks what ends up stored.
            JSONArray banksNew, banks, mergedBanks;
            JSONObject respBody;

            // Merges the cached list (src) with the server list (dest) by bankCode. Cached entries
            // keep their position but are replaced by a server entry with the same code, and
            // server entries with new codes are appended after them in HashMap order. Example:
            // cached [A, B] and server [B2, C], with B2 sharing B's code, give [A, B2, C]. A null
            // or empty server list returns src unchanged, duplicate codes in dest keep only the
            // last one, and a parse error returns what was merged so far.
            public JSONArray mergeBankArrays(JSONArray src, JSONArray dest) {
                if (dest == null || dest.length() == 0)
                    return src;

                JSONArray result = new JSONArray();

                try{
                    Map<String, JSONObject> bankMap = new HashMap<String, JSONObject>();

                    for(int i=0; i<dest.length(); ++i) {
                        bankMap.put(dest.getJSONObject(i).getString("bankCode"), dest.getJSONObject(i));
                    }

                    for(int i=0; i<src.length(); ++i) {
                        String key = src.getJSONObject(i).getString("bankCode");

                        if (bankMap.containsKey(key)) {
                            result.put(bankMap.get(key));
                            bankMap.remove(key);
                        }
                        else {
                            result.put(src.getJSONObject(i));
                        }
                    }

                    for (String key: bankMap.keySet()) {
                        result.put(bankMap.get(key));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                return result;
            }

            // Failures leave the cached bank list and token as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                showServerError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                showServerError(statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                try {

                    // Only respHeader.responseCode 200 updates the cache; any other code leaves
                    // preferences untouched.
                    if( ( response.getJSONObject("respHeader").getInt("responseCode") ) == 200 )
                    {
                        this.respBody = response.getJSONObject("respBody");
                        // No stored timestamp means no earlier fetch, so the server list is taken
                        // whole; the toString round trip makes a separate JSONArray copy.
                        if( prefs.getString("bankIIN_lastUpdatedAt", null) == null )
                        {
                            mergedBanks = new JSONArray();
                            banks = respBody.getJSONArray("banks");
                            mergedBanks = new JSONArray(banks.toString());
                        }
                        else
                        {

                            // With a stored timestamp, the server list is merged into the list
                            // saved earlier.
                            banksNew = respBody.getJSONArray("banks");
                            String bankJsonStringArray = prefs.getString("bankJsonStringArray", null);
                            mergedBanks = mergeBankArrays(new JSONArray(bankJsonStringArray), banksNew);
                        }

                        // The server's timestamp is stored alongside the list and sent back as
                        // bankIIN_lastUpdatedAt by buildBankRequestEntity on the next fetch.
                        String bankIIN_lastUpdatedAt = respBody.getString("bankIIN_lastUpdatedAt");
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("bankJsonStringArray", mergedBanks.toString()).apply();
                        editor.putString("bankIIN_lastUpdatedAt", bankIIN_lastUpdatedAt).apply();

                        System.out.println("bankJsonStringArray  : "+prefs.getString("bankJsonStringArray", null));
                        // An Authorization response header replaces the stored jwtTokenNew read by
                        // later bank and collection-app requests; with several such headers the
                        // last one wins.
                        for (int i = 0; i <headers.length; i++) {
                            if (headers[i].getName().equals("Authorization"))
                            {
                                editor.putString("jwtTokenNew", headers[i].getValue()).commit();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Dispatches a tapped option name; without a connection it reports code 3 and starts nothing.
     * Names must match the lower-case literals below exactly, and an unknown name is ignored.
     */
    private void selectPaymentOption(String opt) {

        if (!Utility.isConectionAvailable(getActivity().getApplicationContext())) {
            LannoNexSdk.onPaymentResponse(0, 3, new Intent());
        } else {

            if (opt.equals("upi")) {
                requestQrPayment("U");
            }

            else if (opt.equals("card")) {
                payCard(opt.toUpperCase());
            }
            else if (opt.equals("nb")) {
                payNetBanking(opt.toUpperCase());
            }
            else if (opt.equals("bharatqr")) {
                payBharatQr(opt.toUpperCase());
            }
            else if (opt.equals("other")) {
                showOtherMessage();
            }
            else if (opt.equals("aadhaar")) {
                payAadhaar(opt.toUpperCase());
            }
            else if (opt.equals("sms")) {
                paySms(opt.toUpperCase());
            }
            else if (opt.equals("wallet")) {
                payWallet(opt.toUpperCase());
            }
        }
    }

    /**
     * Splits the comma-separated names and fills slots from the first onward. Each card is made
     * visible, its icon is loaded through Glide from a remote JPEG named after the option with the
     * source image cached on disk, and the icon is tagged with the name. Slots past the end of the
     * list stay hidden, and there are only eight. Example: "upi,card" shows cards 1 and 2, tagged
     * "upi" and "card".
     */
    private void showPaymentOptions(String opts, View v) {
        String[] arr = opts.split(",");
        int cnt = arr.length;
        CardView cards[] = {optionCard1, optionCard2, optionCard3, optionCard4, optionCard5, optionCard6, optionCard7, optionCard8};
        ImageView images[] = {optionIcon1, optionIcon2, optionIcon3, optionIcon4, optionIcon5, optionIcon6, optionIcon7, optionIcon8};

        int i = 0;

        for (String s : arr) {
            String iconName = s;
            cards[i].setVisibility(View.VISIBLE);

            String iconUrl = "https://qa.paygateway.example/images/paymentopt/" + iconName + ".jpg";
            ImageView tv = images[i];

            Glide.with(this)
                    .load(iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(tv);

            // optionClickListener reads this tag to decide which payment to start.
            tv.setTag(iconName);
            ++i;
        }
    }

    private void launchPogoApp(String appId, String hid, String Checksum )
    {

        paymentsOption.getInstace().showConfirmDialog = true;

        DecimalFormat df = new DecimalFormat();
        df.setMinimumFractionDigits(2);
        Float amountInt = Float.parseFloat(amount);
        String forminamount = df.format(amountInt);
        // Always two decimals with a dot, whatever the device locale: "1500" becomes "1500.00" and
        // "99.5" becomes "99.50". Float precision applies, so very large amounts can round.
        String formattedAmount = String.format(Locale.US, "%.2f", amountInt);


        String mobileNo = this.mobileNo;
        String emailId = this.customerEmail;

        String str = "?action=MAKE_PAYMENT";
        str = str+"&schemeName=interapp";
        str = str+"&appId="+appId;
        str = str+"&notificationFlag=N";
        str = str+"&amount=" +formattedAmount;
        str = str+"&hid="+hid;
        str = str+"&checksum="+Checksum;
        str = str+"&User_Name="+userName;
        str = str+"&Invoice _Number="+invoiceNo;
        str = str+"&Transaction_Ref="+merchantTxnNo;
        // These $%...%$ tokens are sent as literal text inside the URI.
        str = str+"&LAT=$%LOC-LAT%$";
        str = str+"&LON=$%LOC-LON%$";
        str = str+"&LOC_TIME=$%LOCTIME%$";
        str = str+"&DATE=$%DATE%$";
        str = str+"&TIME=$%TIME%$";
        str = str+"&DATE_FORMAT=$%DATE-FORMAT%$";
        str = str+"&TIME_FORMAT=$%TIMEFORMAT%$ ";

        // Uri.encode percent-encodes the whole query, including "?", "&", "=" and spaces, so
        // "?action=MAKE_PAYMENT" is sent as "%3Faction%3DMAKE_PAYMENT" right after the scheme.
        str= Uri.encode(str);

        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("pogo://"+str));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
        }
    }

    /**
     * Reports code 3 and finishes the host activity when there is no connection; it returns
     * nothing, so onCreateView carries on with its remaining setup afterwards.
     */
    private void ensureConnectionOrClose()
    {
        if (!Utility.isConectionAvailable(getContext()))
        {
            LannoNexSdk.onPaymentResponse(0, 3, new Intent());
            getActivity().finish();
        }

    }

    /**
     * Always requests a UPI QR ("U"), whatever the argument.
     */
    private void payUpi(String opt) {
        requestQrPayment("U");
    }

    /**
     * Only shows a toast reading "other"; no request is made.
     */
    private void showOtherMessage() {
        Toast toast = Toast.makeText(getActivity(), "other", Toast.LENGTH_LONG);

        toast.show();
    }

    /**
     * Wallet takes the same POS route as card and net banking, chosen by the stored posopt.
     */
    private void payWallet(String s) {
         payByPosOption(s);

    }

    /**
     * Saves a local DBHelper row for the card transaction, with REQ in both txnStatus and
     * pogoTxnStatus, the server requestID as token and today's date as yyyy-MM-dd; the result
     * fields stay empty. It reads requestId and amount, so it must run after the card response has
     * set them.
     */
    private void storeTxnForPogo()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("responseCode", "");
        params.put("respDescription","");
        params.put("merchantId",merchantId);
        params.put("merchantTxnNo",merchantTxnNo);
        params.put("txnStatus","REQ");
        params.put("txnID","");
        params.put("pogoTxnStatus","REQ");
        params.put("authID","");
        params.put("token",requestId);
        params.put("paymentDateTime","");
        params.put("paymentID","");
        params.put("addlParam1","");

        // SimpleDateFormat without a locale uses the device default locale.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        params.put("insertDate",currentDate);
        if(invoiceNo != null || !invoiceNo.equals(""))
        {
            params.put("invoiceNo", invoiceNo);
        }
        params.put("amount",amount);

        new DBHelper(getContext()).insertTransaction(params);
    }

    private void payCard(String s) {
        payByPosOption(s);
    }

    /**
     * Requests a card-present transaction. A sorted requestMap feeds Utility.prepareSecureHash,
     * and the same fields plus secureHash are posted form-encoded. On responseCode "0000" the
     * returned pgFormParams fill the fields and the PaymentsOption holder, the transaction is
     * stored locally and the external app is launched. Any other code or a JSON error reports 2,
     * and a network failure reports 3.
     */
    private void initiatePogoCardPayment() {

        // TreeMap keeps the keys sorted, so the hash input does not depend on insertion order; its
        // keys and values must stay the same as those put into params below.
        TreeMap<String, String> requestMap = new TreeMap<String, String>();
        requestMap.put("merchantID", merchantId);
        requestMap.put("amount", amount);
        requestMap.put("currencyCode", currencyCode);
        requestMap.put("merchantTxnNo", merchantTxnNo);
        requestMap.put("customerEmailID", customerEmail);
        requestMap.put("secureTokenHash", "Y");
        requestMap.put("payType", "1");
        requestMap.put("paymentMode", "card");
        requestMap.put("txnChannel", "POS");

        if (invoiceNo != null || !invoiceNo.equals("")) {
            requestMap.put("invoiceNo", invoiceNo);
        }

        if (mobileNo != null || !mobileNo.equals("")) {
            requestMap.put("customerMobileNo", mobileNo);
        }

        // Requires a stored "mid", since a null there throws before the request. When the merchant
        // differs from the stored mid, that mid is sent as aggregatorID: merchant "M2" under
        // stored mid "M1" sends aggregatorID "M1".
        if(!merchantId.equals(prefs.getString("mid", null).toString()))
        {
            requestMap.put("aggregatorID", prefs.getString("mid", null));
        }

        String hash = Utility.prepareSecureHash(secureToken, requestMap);
        try {
            Context ctx = getActivity().getApplicationContext();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setConnectTimeout(30 * 1000);
            client.setMaxRetriesAndTimeout(1, 30 * 1000);
            client.setTimeout(30 * 1000);
            RequestParams params = new RequestParams();
            params.put("merchantID", merchantId);
            params.put("amount", amount);
            params.put("currencyCode", currencyCode);
            params.put("merchantTxnNo", merchantTxnNo);
            params.put("customerEmailID", customerEmail);
            params.put("secureTokenHash", "Y");
            params.put("secureHash", hash);
            params.put("payType", "1");
            params.put("paymentMode", "card");
            params.put("txnChannel", "POS");

            if (invoiceNo != null || !invoiceNo.equals("")) {
                params.put("invoiceNo", invoiceNo);
            }

            if (mobileNo != null || !mobileNo.equals("")) {
                params.put("customerMobileNo", mobileNo);
            }

            if(!merchantId.equals(prefs.getString("mid", null).toString()))
            {
                params.put("aggregatorID", prefs.getString("mid", null));
            }

            client.addHeader("deviceID", "AND:"+ deviceId);

            StringEntity entity = (StringEntity) params.getEntity(null);
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
            // Shown before posting; each callback below dismisses it.
            paydialog.show();

            prefsEditor = prefs.edit();
            // "?callType=S2S" is appended to the configured card-present URL.
            client.post(ctx, APISettings.getApiSettings().getCardpresent() + "?callType=S2S", entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler()
            {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, res, t);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, t, response);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    paydialog.dismiss();
                    try {
                        // "0000" is the only success code.
                        if(response.getString("responseCode").equals("0000"))
                        {

                            // pgFormParams must hold every key read below; a missing one throws
                            // JSONException and reports code 2, possibly after some of these
                            // fields were already overwritten.
                            JSONObject resp = (response.getJSONObject("pgFormParams"));
                            requestId = resp.getString("requestID");
                            appId = resp.getString("app_ID");
                            merchantHid = resp.getString("h_ID");
                            checksum = resp.getString("checksum");
                            userName = resp.getString("userName");
                            amount = resp.getString("amount");
                            // checksum goes into the launch URI, checksumInquiry into the holder's
                            // checksum field.
                            PogoCheckSumInq = resp.getString("checksumInquiry");
                            paymentsOption.getInstace().appId = resp.getString("app_ID");
                            paymentsOption.getInstace().hid = resp.getString("h_ID");
                            paymentsOption.getInstace().checksum = resp.getString("checksumInquiry");
                            paymentsOption.getInstace().userName = resp.getString("userName");
                            // Order matters: the stored row uses the requestId and amount set just
                            // above, and the launch follows the store.
                            storeTxnForPogo();
                            launchPogoApp(appId, merchantHid, checksum);
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            // The access token in the "AppSdk" preferences is refreshed from the
                            // response headers on both success and rejection.
                            Utility.updateAccessToken(appInfoPrefrences, headers);

                        }
                        else
                            {
                            paydialog.dismiss();
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            Utility.updateAccessToken(appInfoPrefrences, headers);
                            // The server rejected the request, so code 2 is reported.
                            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        }
                    } catch (JSONException e) {
                        paydialog.dismiss();
                        e.printStackTrace();
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void payNetBanking(String s) {
        // Net banking takes the same POS route as card.
        payByPosOption(s);
    }

    private void bijlipayPayment()
    {

    }

    private void payBharatQr(String s) {
        // Always requests a BharatQR ("B").
        requestQrPayment("B");
    }

    /**
     * Builds the JSON body and fires the bank-details request; nothing waits for it.
     */
    private void postBankDetailsRequest() {
        ByteArrayEntity entity = buildBankRequestEntity();
        fetchBankDetails(entity);
    }

    private void payAadhaar(String s) {
        // Refreshes the cached bank list in the background when none was fetched yet, or when
        // "bankupdatedDate" is set and differs from bankIIN_lastUpdatedAt, then shows
        // AadhaarProcessing at once, so that fragment may start before the refresh finishes.
        // Example: dates "A" and "B" trigger a fetch, while a missing "bankupdatedDate" with a
        // stored timestamp does not.
        String bnkLstUpdatedAt = prefs.getString("bankupdatedDate", null);
        String bnkLstUpdatedAtNew = prefs.getString("bankIIN_lastUpdatedAt", null);
        if(bnkLstUpdatedAtNew == null || (bnkLstUpdatedAt != null && !bnkLstUpdatedAt.equals(bnkLstUpdatedAtNew))) {
            postBankDetailsRequest();
        }
        Bundle bundle = new Bundle();

        // Bundle keys are matched by exact string, so the spellings "merchatTxnNo" and
        // "custmerMobileNo" must be kept for whatever reads them.
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("merchantId", merchantId);
        bundle.putSerializable("secureToken", secureToken);
        bundle.putSerializable("merchatTxnNo",merchantTxnNo );
        bundle.putSerializable("customerEmailID", customerEmail);
        bundle.putSerializable("invoiceNo",invoiceNo );
        bundle.putSerializable("currencyCode",currencyCode );
        bundle.putSerializable("deviceID",deviceId );
        bundle.putSerializable("custmerMobileNo",customerMobile );
        bundle.putSerializable("paymentInstID",paymentInstId );
        bundle.putSerializable("addlParam1", addlParam1);
        bundle.putSerializable("addlParam2", addlParam2);
        bundle.putSerializable("requestFrom", requestFrom);
        bundle.putSerializable("invoiceList", invoiceList);



        Fragment frag = new AadhaarProcessing();
        frag.setArguments(bundle);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.fragId, frag);
        t.commit();
    }

    /**
     * Builds {"requestData": {"authHeader": {...}, "payload": {...}}} from the stored mid,
     * jwtTokenNew, sdkuserId and bankIIN_lastUpdatedAt; on Android's org.json a null value passed
     * to put drops that key. Returns null if building fails.
     */
    private ByteArrayEntity buildBankRequestEntity() {

        String mid = prefs.getString("mid", null);
        String jwtToken = prefs.getString("jwtTokenNew", null);

        getAppSignature(getActivity());
        String userId = prefs.getString("sdkuserId", null);
        String lastUpdatedAt = prefs.getString("bankIIN_lastUpdatedAt", null);

        JSONObject jsonAuthHeader = new JSONObject();
        JSONObject jsonPayload = new JSONObject();
        JSONObject jsonReqData = new JSONObject();
        JSONObject jsonAll = new JSONObject();

        ByteArrayEntity entity = null;
        try {
            jsonAuthHeader.put("userID",userId);
            jsonAuthHeader.put("parentMID",mid);
            jsonAuthHeader.put("requestedAt", new Date());
            jsonAuthHeader.put("jwtToken",jwtToken);

            // A first fetch sends "0" as the timestamp plus userType "APP"; later fetches send
            // only the stored timestamp.
            if(lastUpdatedAt == null)
            {
                jsonPayload.put("bankIIN_lastUpdatedAt","0");
                jsonPayload.put("userType","APP");
            }
            else
            {
                jsonPayload.put("bankIIN_lastUpdatedAt",lastUpdatedAt);
            }

            jsonReqData.put("authHeader" , jsonAuthHeader);
            jsonReqData.put("payload" , jsonPayload);
            jsonAll.put("requestData" , jsonReqData);
            // The JSON text as UTF-8 bytes with an application/json content type.
            entity = new ByteArrayEntity(jsonAll.toString().getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return entity;

    }
    /**
     * Shows an "SMS" toast, then replaces this screen with InvoiceProcessing and passes the
     * transaction data; here the mobile number goes under "mobileNo", not "custmerMobileNo" as in
     * the Aadhaar bundle.
     */
    private void paySms(String s) {

        Toast toast = Toast.makeText(getActivity(), "SMS", Toast.LENGTH_LONG);

        toast.show();

        Bundle bundle = new Bundle();

        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("merchantId", merchantId);
        bundle.putSerializable("secureToken", secureToken);
        bundle.putSerializable("merchatTxnNo",merchantTxnNo );
        bundle.putSerializable("customerEmailID", customerEmail);
        bundle.putSerializable("invoiceNo",invoiceNo );
        bundle.putSerializable("currencyCode",currencyCode );
        bundle.putSerializable("deviceID",deviceId );
        bundle.putSerializable("paymentInstID",paymentInstId );
        bundle.putSerializable("addlParam1", addlParam1);
        bundle.putSerializable("addlParam2", addlParam2);
        bundle.putSerializable("mobileNo", mobileNo);


        Fragment frag = new InvoiceProcessing();
        frag.setArguments(bundle);
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.replace(R.id.fragId, frag);
        t.commit();

    }

    private void payByPosOption(String opt)
    {
        // The stored "posopt" picks the route: "POGO" starts initiatePogoCardPayment, "BIJLIPAY"
        // calls bijlipayPayment, and any other value starts nothing. "posopt" must be present,
        // since a null throws on equals.
        String posopt = prefs.getString("posopt",null);

        if(posopt.equals("POGO"))
        {
            initiatePogoCardPayment();
        }
        else if((posopt.equals("BIJLIPAY")))
        {
            bijlipayPayment();
        }
    }


    /**
     * Shows a QR for "U" (UPI) or "B" (BharatQR). A previous response cached under the merchant
     * transaction number is reused when its upiQR or bharatQR field is non-empty and not the text
     * "null"; otherwise, or when reading the cache throws, requestQrCode asks the server. If
     * starting that request throws, the VERIFYERR13 text, or the current errorMessage, is toasted.
     */
    private void requestQrPayment(String payOpt) {
        System.out.println("Paymrnt opt selected="+payOpt);
        Gson gson = new Gson();
        // With no cache entry, the default "" makes Gson return null, which goes straight to a
        // fresh request.
        JSONObject qrPrevCode = gson.fromJson(prefs.getString(merchantTxnNo, ""), JSONObject.class);
        boolean isQRAvailable = false;
        if( qrPrevCode != null) {
            try {
                if (payOpt.equals("B")) {
                    this.paymentType = payOpt;
                    if (!qrPrevCode.getString("bharatQR").equals("") && !qrPrevCode.getString("bharatQR").equals("null"))
                        isQRAvailable = true;
                } else if (payOpt.equals("U")) {
                    this.paymentType = payOpt;
                    if (!qrPrevCode.getString("upiQR").equals("") && !qrPrevCode.getString("upiQR").equals("null"))
                        isQRAvailable = true;
                }

                // Example: a cache holding an empty upiQR and a non-empty bharatQR is reused for
                // "B" but triggers a new request for "U".
                if(isQRAvailable) {
                    String cachedQr = "";
                    if (payOpt.equals("B")) {
                        cachedQr = qrPrevCode.getString("bharatQR");
                    }
                    else if (payOpt.equals("U")) {
                        cachedQr = qrPrevCode.getString("upiQR");
                    }
                    // These exceptions only steer control into the catch, which clears
                    // isQRAvailable and so falls through to a fresh request.
                    if (cachedQr.equals("")  || cachedQr.equals("null")) {
                        throw new Exception("Empty QR String");
                    }
                    else
                    {
                        showQrFragment(cachedQr);
                    }
                } else {
                    throw new Exception("Empty QR String");
                }
            } catch (Exception e) {
                isQRAvailable = false;
            }
        }
        if(!isQRAvailable){
            try {
                requestQrCode(payOpt);
            }
            catch (Exception e) {
                int messageCode = Message.VERIFYERR13.getMessage();
                messageMap = LannoNexSdk.getMessage();
                if (messageMap.containsKey(messageCode)) {
                    errorMessage = messageMap.get(messageCode);
                }
                Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }
        }

    }
    String customerMobile = "";
    String invoiceList = "";
    String requestFrom = "";
    String paymentInstId = "";

    /**
     * Posts a generate-QR request for the current transaction, UPI when payOpt is "U" and BharatQR
     * for any other value. As in the card flow, a sorted requestMap is hashed and the same fields
     * plus secureHash are sent form-encoded. On returnCode 200 the body is cached for
     * requestQrPayment and the QR is shown; other codes, empty QR strings and JSON errors toast
     * errorMessage and report 2, and network failures report 3. The return value is always null,
     * and results arrive only through the callbacks.
     */
    private String requestQrCode(String payOpt) {
        final int messageCode;
        this.paymentType = payOpt;
        TreeMap<String, String> requestMap = new TreeMap<String, String>();
        requestMap.put("merchantID", merchantId);
        requestMap.put("amount", amount);
        requestMap.put("currency", currencyCode);
        requestMap.put("merchantRefNo", merchantTxnNo);
        requestMap.put("emailID", customerEmail);
        if (payOpt.equals("U")) {
            requestMap.put("requestType", "UPIQR");
        } else {
            requestMap.put("requestType", "BharatQR");
        }
        requestMap.put("secureTokenHash", "Y");
        if (invoiceNo != null || !invoiceNo.equals("")) {
            requestMap.put("invoiceNo", invoiceNo);
        }
        if (mobileNo != null || !mobileNo.equals("")) {
            requestMap.put("mobileNo", mobileNo);
        }

        if(!merchantId.equals(prefs.getString("mid", null).toString()))
        {
            requestMap.put("aggregatorID", prefs.getString("mid", null));
        }

        if(addlParam1 != null || !addlParam1.equals(""))
        {
            requestMap.put("addlParam1", addlParam1);
        }
        if(addlParam2 != null || !addlParam2.equals(""))
        {
            requestMap.put("addlParam2", addlParam2);
        }
        if(invoiceList != null || !invoiceList.equals(""))
        {
            requestMap.put("invoiceList", invoiceList);
        }

        System.out.println("paramsMap==="+requestMap);
        String hash = Utility.prepareSecureHash(secureToken, requestMap);

        // Resolved before posting so the callbacks below can toast the VERIFYERR13 text.
        messageCode = Message.VERIFYERR13.getMessage();

        messageMap = LannoNexSdk.getMessage();
        if (messageMap.containsKey(messageCode)) {
            errorMessage = messageMap.get(messageCode);
        }

        try {
            Context ctx = getActivity().getApplicationContext();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setConnectTimeout(30 * 1000);
            client.setMaxRetriesAndTimeout(1, 30 * 1000);
            client.setTimeout(30 * 1000);
            RequestParams params = new RequestParams();
            params.put("merchantID", merchantId);
            params.put("amount", amount);
            params.put("currency", currencyCode);
            params.put("merchantRefNo", merchantTxnNo);
            params.put("emailID", customerEmail);
            params.put("secureTokenHash", "Y");
            params.put("secureHash", hash);
            if(addlParam1 != null || !addlParam1.equals(""))
            {
                params.put("addlParam1", addlParam1);
            }
            if(addlParam2 != null || !addlParam2.equals(""))
            {
                params.put("addlParam2", addlParam2);
            }
            if (invoiceNo != null || !invoiceNo.equals("")) {
                params.put("invoiceNo", invoiceNo);
            }

            if (mobileNo != null || !mobileNo.equals("")) {
                params.put("mobileNo", mobileNo);
            }

            if (payOpt.equals("U")) {
                params.put("requestType", "UPIQR");
            } else {
                params.put("requestType", "BharatQR");
            }

            if(!merchantId.equals(prefs.getString("mid", null).toString()))
            {
                params.put("aggregatorID", prefs.getString("mid", null));
            }

            if(invoiceList != null || !invoiceList.equals(""))
            {
                params.put("invoiceList", invoiceList);
            }

            // Collection-app callers add token, user ID, merchant ID and version "2.0" headers,
            // taken from the stored jwtTokenNew and sdkuserId.
            if(requestFrom != null && requestFrom.equals("collectionApp"))
            {
                client.addHeader("token", prefs.getString("jwtTokenNew", null));
                client.addHeader("userID", prefs.getString("sdkuserId", null));
                client.addHeader("merchantID",merchantId);
                client.addHeader("versionID", "2.0");

            }

            // deviceID is sent on every QR request.
            client.addHeader("deviceID", "AND:" + deviceId);

            StringEntity entity = (StringEntity) params.getEntity(null);
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
            paydialog.show();
            prefsEditor = prefs.edit();
            client.post(ctx, APISettings.getApiSettings().getGenerateQr(), entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    paydialog.dismiss();

                    super.onFailure(statusCode, headers, res, t);
                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, t, response);
                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        paydialog.dismiss();

                        // The card response has responseCode, but this one has returnCode inside
                        // respHeader.
                        if ((response.getJSONObject("respHeader")).getInt("returnCode") == 200) {
                            JSONObject resp = (response.getJSONObject("respBody"));
                            // The whole body is cached under the transaction number for
                            // requestQrPayment, and the amount under "Qr_" plus the number, so
                            // transaction "T100" for "250" stores "Qr_T100" as "250".
                            if (resp.has("bharatQR") || resp.has("upiQR")) {
                                Gson gson = new Gson();
                                String JSONQrString = gson.toJson(resp);
                                prefsEditor.putString(merchantTxnNo, JSONQrString);
                                prefsEditor.putString("Qr_"+merchantTxnNo,amount);
                                prefsEditor.commit();
                            }
                            // paymentType was set to payOpt at the start of requestQrCode, so it
                            // picks the field that matches the request.
                            if (paymentType.equals("B")) {
                                qrString = resp.getString("bharatQR");

                                if(qrString.equals("") || qrString.equals("null")) {
                                    Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                                    toast.show();
                                    LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                }
                                else {
                                    // A charge of exactly "0" is skipped; "0.00" is stored, and
                                    // showQrFragment then ignores it because it parses to zero.
                                    if (resp.has("serviceChargeBharatQR") && !resp.getString("serviceChargeBharatQR").equals("0")) {
                                        serviceCharge = resp.get("serviceChargeBharatQR").toString();
                                    }
                                    showQrFragment(qrString);
                                }
                            } else if (paymentType.equals("U")) {
                                qrString = resp.getString("upiQR");
                                System.out.println("upiQR==="+qrString.toString());

                                // For UPI the charge is read before the empty-QR check, so it is
                                // kept even when the fallback QR is shown.
                                if (resp.has("serviceChargeUPI") && !resp.getString("serviceChargeUPI").equals("0")) {
                                    serviceCharge = resp.get("serviceChargeUPI").toString();
                                }
                                if(qrString.equals("") || qrString.equals("null")) {
                                    // fallbackQr replaces an empty or "null" UPI QR only when it
                                    // holds a usable value of its own.
                                    if (fallbackQr != null && !fallbackQr.equals("") && !fallbackQr.equals("null")) {
                                        showQrFragment(fallbackQr);
                                    } else {
                                        Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                                        toast.show();
                                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                                    }
                                } else {
                                    showQrFragment(qrString);
                                }
                            }
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            Utility.updateAccessToken(appInfoPrefrences, headers);
                        } else if ((response.getJSONObject("respHeader")).getInt("returnCode") == 101) {
                            paydialog.dismiss();
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            Utility.updateAccessToken(appInfoPrefrences, headers);
                            Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        }
                        else if ((response.getJSONObject("respHeader")).getInt("returnCode") == 201) {
                            paydialog.dismiss();
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            Utility.updateAccessToken(appInfoPrefrences, headers);
                            Toast toast = Toast.makeText(getContext(),errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        }else {
                            paydialog.dismiss();
                            SharedPreferences appInfoPrefrences = getContext().getSharedPreferences(
                                    "AppSdk", Context.MODE_PRIVATE);
                            Utility.updateAccessToken(appInfoPrefrences, headers);
                            Toast toast = Toast.makeText(getContext(),errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        }
                    } catch (JSONException e) {
                        // JSON errors, such as a missing respHeader, end with code 2.
                        paydialog.dismiss();
                        e.printStackTrace();
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        Toast toast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the two strings under "param1" and "param2", which onCreate copies into argParam1 and
     * argParam2. The transaction keys read by onCreateView (Amount, MerchantID and the rest) are
     * not set here, so a payment needs arguments built with those keys.
     */
    public static PaymentOptionsFragment newInstance(String param1, String param2) {
        PaymentOptionsFragment fragment = new PaymentOptionsFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens QRCodeFragment with the amount, transaction and merchant data, the QR text and qrType.
     * aggregatorID is always set: to the stored mid when it differs from merchantId, otherwise to
     * merchantId. A non-zero serviceCharge also adds ServiceCharge and TotalAmount.
     */
    protected void showQrFragment(String qrstring) {

        Fragment frag = new QRCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Amount", amount);
        bundle.putSerializable("MerchantTxnNo", merchantTxnNo);
        bundle.putSerializable("MerchantID", merchantId);
        bundle.putSerializable("SecureToken", secureToken);
        bundle.putSerializable("qrstring", qrstring);
        bundle.putSerializable("qrType", paymentType);

        if(!merchantId.equals(prefs.getString("mid", null).toString()))
        {
            bundle.putSerializable("aggregatorID", prefs.getString("mid", null));
        }
        else
        {
            bundle.putSerializable("aggregatorID", merchantId);
        }

        if (serviceCharge != null && !serviceCharge.equals("")) {
            if (Float.parseFloat(serviceCharge) != 0) {
                // Example: amount "100" and charge "1.5" give 101.5, formatted "101.50" and parsed
                // back to 101.5, so TotalAmount is "101.5" because String.valueOf drops the
                // trailing zero. Float precision applies to the sum.
                Float tempAmt = Float.parseFloat(amount) + Float.parseFloat(serviceCharge);
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(2);
                String totamt = df.format(tempAmt);
                tempAmt = Float.parseFloat(String.format(Locale.US, "%.2f", tempAmt));
                Float servCharge = Float.parseFloat(serviceCharge);
                String totserviceCharge = df.format(servCharge);
                servCharge = Float.parseFloat(String.format(Locale.US, "%.2f", servCharge));
                bundle.putSerializable("ServiceCharge", String.valueOf(servCharge));
                bundle.putSerializable("TotalAmount", String.valueOf(tempAmt));
            }
        }
        frag.setArguments(bundle);
        showFragment(frag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes to the base class first; only request code 3 with non-null data is looked at.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (data != null)
            {
                Intent intent = new Intent();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate new......");
        // Copies "param1" and "param2" when arguments are present.
        if (getArguments() != null) {
            argParam1 = getArguments().getString("param1");
            argParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        activity = paymentsOption;
        Bundle arguments = getArguments();
        instance = this;
        rootView = inflater.inflate(R.layout.paymentoptfragment, container, false);
        // Every payment path reads prefs, so it is opened before anything else.
        prefs = getActivity().getSharedPreferences("AppSdk",
                Context.MODE_PRIVATE);
        prefs.edit();

        amountText = ((TextView) rootView.findViewById(R.id.amt));
        merchantNameText = ((TextView) rootView.findViewById(R.id.merchntName));

        System.out.println("On create  View..");
        optionCard1 = ((CardView) rootView.findViewById(R.id.c1));
        optionCard2 = ((CardView) rootView.findViewById(R.id.c2));
        optionCard3 = ((CardView) rootView.findViewById(R.id.c3));
        optionCard4 = ((CardView) rootView.findViewById(R.id.c4));
        optionCard5 = ((CardView) rootView.findViewById(R.id.c5));
        optionCard6 = ((CardView) rootView.findViewById(R.id.c6));
        optionCard7 = ((CardView) rootView.findViewById(R.id.c7));
        optionCard8 = ((CardView) rootView.findViewById(R.id.c8));

        optionIcon1 = ((ImageView) rootView.findViewById(R.id.i1));
        optionIcon2 = ((ImageView) rootView.findViewById(R.id.i2));
        optionIcon3 = ((ImageView) rootView.findViewById(R.id.i3));
        optionIcon4 = ((ImageView) rootView.findViewById(R.id.i4));
        optionIcon5 = ((ImageView) rootView.findViewById(R.id.i5));
        optionIcon6 = ((ImageView) rootView.findViewById(R.id.i6));
        optionIcon7 = ((ImageView) rootView.findViewById(R.id.i7));
        optionIcon8 = ((ImageView) rootView.findViewById(R.id.i8));

        // All cards start hidden; showPaymentOptions reveals only as many as there are options.
        optionCard1.setVisibility(View.GONE);
        optionCard2.setVisibility(View.GONE);
        optionCard3.setVisibility(View.GONE);
        optionCard4.setVisibility(View.GONE);
        optionCard5.setVisibility(View.GONE);
        optionCard6.setVisibility(View.GONE);
        optionCard7.setVisibility(View.GONE);
        optionCard8.setVisibility(View.GONE);

        optionIcon1.setOnClickListener(optionClickListener);
        optionIcon2.setOnClickListener(optionClickListener);
        optionIcon3.setOnClickListener(optionClickListener);
        optionIcon4.setOnClickListener(optionClickListener);
        optionIcon5.setOnClickListener(optionClickListener);
        optionIcon6.setOnClickListener(optionClickListener);
        optionIcon7.setOnClickListener(optionClickListener);
        optionIcon8.setOnClickListener(optionClickListener);

        // Missing arguments leave the field defaults in place; with no argument bundle at all, the
        // merchant name label is also left unset.
        if (arguments != null) {
            if (arguments.getString("Amount") != null) {
                amount = arguments.getString("Amount");
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(2);
                Float amt1 = Float.parseFloat(amount);
                df.format(amt1);

                // Example: "250" shows "Rs. 250.00". String.format without a locale uses the
                // device default, so the decimal separator can differ from a dot.
                amountText.setText("Rs. " + String.format("%.2f", amt1));
            }
            if (arguments.getString("MerchantTxnNo") != null)
                merchantTxnNo = arguments.getString("MerchantTxnNo").toString();
            if (arguments.getString("CurrencyCode") != null)
                currencyCode = arguments.getString("CurrencyCode").toString();
            if (arguments.getString("MerchantID") != null)
                merchantId = arguments.getString("MerchantID").toString();
            if (arguments.getString("SecureToken") != null)
                secureToken = arguments.getString("SecureToken").toString();
            if (arguments.getString("CustomerEmailID") != null)
                customerEmail = arguments.getString("CustomerEmailID").toString();
            if (arguments.getString("InvoiceNo") != null)
                invoiceNo = arguments.getString("InvoiceNo").toString();
            if (arguments.getString("MobileNo") != null)
                mobileNo = arguments.getString("MobileNo").toString();
            if (arguments.getString("PaymentType") != null)
                presetPaymentType = arguments.getString("PaymentType").toString();
            if (arguments.getString("DeviceID") != null)
                deviceId = arguments.getString("DeviceID").toString();
            if (arguments.getString("addlParam1")!= null)
                addlParam1 = arguments.getString("addlParam1").toString();

            if (arguments.getString("addlParam2")!= null)
                addlParam2 = arguments.getString("addlParam2").toString();

            if (arguments.getString("paymentInstID")!= null)
                paymentInstId = arguments.getString("paymentInstID").toString();

            // "MobileNo" fills both mobileNo and customerMobile.
            if (arguments.getString("MobileNo")!= null)
                customerMobile = arguments.getString("MobileNo").toString();

            if (arguments.getString("RequestFrom")!= null)
                requestFrom = arguments.getString("RequestFrom");
            if (arguments.getString("invoiceList")!= null)
                invoiceList = arguments.getString("invoiceList");

            if (prefs.getString("merchantName", null) != null) {
                merchantNameText.setText(prefs.getString("merchantName", null));
            } else {
                merchantNameText.setText("-");
            }
        }

        // Replaces the static dialog on every view creation.
        paydialog = new ProgressDialog(getActivity());
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);

        ensureConnectionOrClose();
        String paymentopt = prefs.getString("paymentopt", "").toString();
        String paymentopt1 = "";

        // Keeps only the five names this screen supports, in their stored order:
        // "upi,nb,card,wallet" becomes "upi,card", and a list with none of them becomes "".
        String[] arr = paymentopt.split(",");
        for (int i = 0; i < arr.length; i++) {

            if (arr[i].equals("upi") || arr[i].equals("bharatqr") || arr[i].equals("aadhaar") || arr[i].equals("card") || arr[i].equals("sms")) {
                paymentopt1 = paymentopt1 + arr[i] + ",";
            }
        }

        paymentopt = paymentopt1.equals("") ? "" : paymentopt1.substring(0, paymentopt1.length() - 1);


        // Initialization runs when jwtTokenNew or paymentopt is not stored; it needs "mid" and
        // "appId" in preferences, since a null in either throws.
        if(prefs.getString("jwtTokenNew", null) == null || prefs.getString("paymentopt", null) == null)
        { if(prefs.getString("paymentopt", null) != null && prefs.getString("paymentopt", null).equals(""))
        {
            Intent intent = new Intent();

        }
            initDialog = new ProgressDialog(getActivity());
            initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            initDialog.setMessage("Initializing..Please wait!");
            initDialog.setIndeterminate(true);
            initDialog.setCanceledOnTouchOutside(false);
            initDialog.show();

            String aggregatorId = prefs.getString("mid", null).toString();
            String appId = prefs.getString("appId", null).toString();
            Application app = new Application();

            // setAppInfo reports back asynchronously. On success the fragment reloads, so this
            // method runs again and re-reads the stored values; on failure the payment ends with
            // code 4 for status "201" or "205" and 3 otherwise.
            app.setAppInfo(aggregatorId, appId, getContext(), new Application.IAppInitializationListener() {
                @Override
                public void onFailure(String status)
                {
                    initDialog.dismiss();
                    int opt = 3;
                    if(status.equals("201") ||status.equals("205"))
                    {
                        opt = 4;
                    }

                    LannoNexSdk.onPaymentResponse(0, opt, new Intent());
                }

                @Override
                public void onSuccess(String status) {
                    initDialog.dismiss();
                    reloadFragment();
                }
            });
        }
        else
        {
            // contains is a substring check on the filtered list: with "upi,card", a preset "card"
            // goes ahead and "sms" reports code 4.
            if(presetPaymentType != null && !presetPaymentType.equals("") && !paymentopt.contains(presetPaymentType) ) {
                int opt =4;
                LannoNexSdk.onPaymentResponse(0, opt, new Intent());

            }
            else if (presetPaymentType != null && !presetPaymentType.equals("")) {

                // Preset names must be lower case to match these literals.
                if (presetPaymentType.equals("card")) {
                    payCard(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("nb")) {
                    payNetBanking(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("upi")) {
                    payUpi(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("bharatqr")) {
                    payBharatQr(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("aadhaar")) {
                    payAadhaar(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("wallet")) {
                    payWallet(presetPaymentType.toUpperCase());
                }
                else if (presetPaymentType.equals("sms")) {
                    paySms(presetPaymentType.toUpperCase());
                }
            } else {
                // With no preset, the user picks from the icons.
                showPaymentOptions(paymentopt,rootView);
            }
        }
        return rootView;
    }
    /**
     * Maps the tapped icon's view id to its slot, reads the option name from that icon's tag and
     * passes it to selectPaymentOption. Only visible cards can be tapped, and showPaymentOptions
     * tags each icon it reveals.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.i1) {
                String optName = optionIcon1.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i2) {
                String optName = optionIcon2.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i3) {
                String optName = optionIcon3.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i4) {
                String optName = optionIcon4.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i5) {
                String optName = optionIcon5.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i6) {
                String optName = optionIcon6.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i7) {
                String optName = optionIcon7.getTag().toString();
                selectPaymentOption(optName);
            } else if (v.getId() == R.id.i8) {
                String optName = optionIcon8.getTag().toString();
                selectPaymentOption(optName);
            }
        }
    };
}
