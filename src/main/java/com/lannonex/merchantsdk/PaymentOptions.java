/*
 * Shows up to eight payment option cards from a comma-separated list cached in the "AppSdk"
 * preferences, or goes straight to one flow when the launching intent carries a PaymentType extra.
 * onCreate copies the transaction extras into instance fields, and the request builders read those
 * fields later. A chosen option goes through onPaymentOptionSelected to one of two paths: a QR
 * request whose asynchronous success handler opens QRCodeActivity, or a pay form string from
 * PayForm that is written to the debug log. The shared state is the prefs object, the static
 * paydialog, and qrType, which must be set before the QR request so its response handler can read
 * it. When the token or the option list is not cached, the screen initialises the app and then
 * relaunches itself with the same intent.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannonex.merchantsdk.util.PayForm;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.text.DecimalFormat;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists the enabled payment options and starts the chosen flow. Results go back both
 * through setResult and through LannoNexSdk.onPaymentResponse.
 */
public class PaymentOptions extends Activity {
    private static PaymentOptions instance;
    ProgressDialog initDialog;
    /**
     * Static, but replaced in every onCreate, so it points at the dialog of the most recently
     * created screen. requestQrCode shows it, and each QR response handler dismisses it.
     */
    public static ProgressDialog paydialog;
    SharedPreferences prefs;
    /**
     * Card i and image i pair by index. Each image's tag holds the option code that
     * showPaymentOptions assigned to that slot, and the click handlers read it back.
     */
    CardView card1, card2, card3, card4, card5, card6, card7, card8;
    ImageView image1, image2, image3, image4, image5, image6, image7, image8;
    int selectedIndex = 0;
    /**
     * These default to empty strings, so the builders can call equals on them even when the intent
     * omits an extra. qrType has no default and is set by requestQrCode before any request goes
     * out.
     */
    String qrType, upiAlias = "", amount = "", txnNo = "", merchantId = "", currencyCode = "", secureToken = "", customerEmail = "", invoiceNo = "", mobileNo = "", paymentType = "";
    /**
     * Filled only on a successful QR response, and all three get the same string at the same time.
     */
    String qrCode = "", qrStringCache = "", qrStringBackup = "";

    /**
     * Codes passed to LannoNexSdk.onPaymentResponse in this class: 3 for offline or server failure,
     * 2 after a parse error or when the access token is refreshed.
     */
    private void checkConnection() {
        // This check only covers connectivity. When offline it sets result 3 and finishes, and
        // onCreate then stops because isFinishing is true.
        if (!Utility.isConectionAvailable(getApplicationContext())) {
            setResult(3, new Intent());
            LannoNexSdk.onPaymentResponse(0, 3, new Intent());
            finish();
        }

    }

    private void showServerError(int code) {
        paydialog.dismiss();
        String message = "Server communication error - #" + code;
        if (code == 403) {
            doNothing();
        }
    }

    /**
     * Entries fill slots in list order, so "upi,card" shows card1 tagged "upi" and card2 tagged
     * "card", while the rest stay GONE from onCreate. The list must hold at most eight entries,
     * one per slot.
     */
    private void showPaymentOptions(String options){
        String opt[] = options.split(",");
        View cardView[] = {card1, card2, card3, card4, card5, card6, card7, card8};
        View imageView[] = {(View) image1, (View) image2, (View) image3, (View) image4, (View) image5, (View) image6, (View) image7, (View) image8};
        int i=0;
        for(String strOpt : opt){
            cardView[i].setVisibility(View.VISIBLE);
            ImageView img = (ImageView) imageView[i];
            // The image file name is the option code plus ".jpg", and Glide keeps the source image
            // in its disk cache. The tag, not the image, is what selection depends on.
            Glide.with(this).load("https://qa.merchant-gateway.example/images/paymentopt/"+strOpt+".jpg").diskCacheStrategy(DiskCacheStrategy.SOURCE).into(img);
            img.setTag(strOpt);
            i++;
        }

    }

    private void showOtherToast() {
        Toast.makeText(this, "other", Toast.LENGTH_LONG).show();
    }

    /**
     * Codes must match exactly in lowercase, and an unknown code does nothing. When offline this
     * sets result 3 and finishes, but unlike checkConnection it makes no onPaymentResponse call.
     */
    private void onPaymentOptionSelected(String opt) {
        if(!Utility.isConectionAvailable(getApplicationContext())){
            setResult(3, new Intent());
            finish();
        }else {
            if (opt.equals("upi")) {
                // Tapping the UPI card asks for a UPI QR code rather than building a pay form.
                requestQrCode("U");
            } else if (opt.equals("card")) {
                // The uppercased code, e.g. "CARD", is what buildPayFormHtml compares
                // case-insensitively.
                submitCardPayment(opt.toUpperCase());
            } else if (opt.equals("nb")) {
                submitNetBankingPayment(opt.toUpperCase());
            } else if (opt.equals("bharatqr")) {
                // requestBharatQr ignores its argument and always requests QR type "B".
                requestBharatQr(opt.toUpperCase());
            } else if (opt.equals("other")) {
                showOtherToast();
            } else if (opt.equals("aadhaar")) {
                showAadhaarToast();
            } else if (opt.equals("sms")) {
                showSmsToast();
            } else if (opt.equals("wallet")) {
                submitWalletPayment(opt.toUpperCase());
            }
        }
    }

    private void showAadhaarToast() {
        Toast.makeText(this, "aadhar", Toast.LENGTH_LONG).show();
    }

    /**
     * "WALLET" is not one of CARD, NB or UPI, so its form carries no paymentMode or payType
     * entries.
     */
    private void submitWalletPayment(String paymentMode) {
        logPaymentForm(paymentMode);
    }

    private void showSmsToast() {
        Toast.makeText(this, "SMS", Toast.LENGTH_LONG).show();
    }

    private void submitCardPayment(String paymentMode){
        logPaymentForm(paymentMode);
    }

    private void doNothing() {
    }

    private void submitNetBankingPayment(String paymentMode){
        logPaymentForm(paymentMode);
    }

    private void requestBharatQr(String paymentMode){
        requestQrCode("B");
    }

    private void logPaymentForm(String paymentMode){
        String formUrl = buildPayFormHtml(paymentMode);
        // Only notes whether the form came back null, appending " (empty)" in that case.
        Log.d("formurl==", "payment form prepared for " + paymentMode + (formUrl != null ? "" : " (empty)"));
    }

    /**
     * Collects the form fields in a TreeMap, so PayForm receives them sorted by key together with
     * the secure token. For "CARD" with an empty upiAlias the map gains paymentMode=CARD and
     * payType=1 but no customerUPIAlias.
     */
    private String buildPayFormHtml(String paymentMode){
        SharedPreferences sharedPrefForMID = getApplicationContext().getSharedPreferences("AppSdk", 0); // 0 - for private mode
        TreeMap<String,String> params = new TreeMap<>();
        params.put("amount", amount);
        params.put("currencyCode", currencyCode);
        params.put("merchantID", merchantId);
        params.put("merchantTxnNo", txnNo);
        if (paymentMode.equalsIgnoreCase("CARD") || paymentMode.equalsIgnoreCase("NB") || paymentMode.equalsIgnoreCase("UPI")) {
            params.put("paymentMode", paymentMode);
            params.put("payType", "1");
            // The alias is sent only when it is non-empty and contains "@", e.g. "name@bank".
            if (!upiAlias.equals("") && upiAlias.contains("@")) {
                params.put("customerUPIAlias", upiAlias);
            }
        }

        // The stored "mid" must be present, because toString is called on it. When the intent's
        // merchant id differs from it, the stored id is sent as aggregatorID.
        if (!merchantId.equals(sharedPrefForMID.getString("mid", null).toString())) {
            params.put("aggregatorID", sharedPrefForMID.getString("mid", null));
        }
        params.put("transactionType", "SALE");
        params.put("secureTokenHash", "Y");
        params.put("customerEmailID", customerEmail);

        return PayForm.getPayFormHtml(getApplicationContext(),secureToken,params);
    }

    /**
     * Stores qrType first, because the success handler runs later and uses it to pick the response
     * field. Always returns null; results arrive through the handler callbacks and
     * onPaymentResponse.
     */
    private String requestQrCode(String qrType){
        this.qrType = qrType;
        TreeMap<String,String> params = new TreeMap<>();
        params.put("merchantID", merchantId);
        params.put("amount", amount);
        params.put("currency", currencyCode);
        params.put("merchantRefNo", txnNo);
        params.put("emailID", customerEmail);
        params.put("secureTokenHash", "Y");
        if (invoiceNo != null && !invoiceNo.equals("")) {
            params.put("invoiceNo", invoiceNo);
        }
        if (mobileNo != null && !mobileNo.equals("")) {
            params.put("mobileNo", mobileNo);
        }
        if (!merchantId.equals(prefs.getString("mid", null).toString())){
            params.put("aggregatorID", prefs.getString("mid", null));
        }
        // The hash is computed only from the map, so a key added to the request body alone is not
        // covered by secureHash. That is why every conditional field is mirrored below.
        String hashedKey = Utility.prepareSecureHash(secureToken, params);
        try {
            Context context = getApplicationContext();
            AsyncHttpClient client = new AsyncHttpClient();
            // Waits 12000 ms to connect and makes one retry with the same timeout.
            client.setConnectTimeout(12000);
            client.setMaxRetriesAndTimeout(1, 12000);
            // Shown before the post and dismissed again in every handler, including the success
            // path.
            paydialog.show();
            RequestParams requestParams = new RequestParams();
            requestParams.put("merchantID", merchantId);
            requestParams.put("amount", amount);
            requestParams.put("currency", currencyCode);
            requestParams.put("merchantRefNo", txnNo);
            requestParams.put("emailID", customerEmail);
            requestParams.put("secureTokenHash", "Y");
            requestParams.put("secureHash", hashedKey);
            if (invoiceNo != null && !invoiceNo.equals("")) {
                requestParams.put("invoiceNo", invoiceNo);
            }
            if (mobileNo != null && !mobileNo.equals("")) {
                requestParams.put("mobileNo", mobileNo);
            }
            if (!merchantId.equals(prefs.getString("mid", null).toString())){
                requestParams.put("aggregatorID", prefs.getString("mid", null));
            }
            // The body is the url-encoded string form of the RequestParams, sent as a form-encoded
            // entity.
            StringEntity entity = new StringEntity(requestParams.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
            // The endpoint comes from APISettings, and the handler runs after this method has
            // already returned null.
            client.post(context, APISettings.getApiSettings().getGenerateQr(), entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, res, t);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {

                    paydialog.dismiss();
                    super.onFailure(statusCode, headers, error, response);
                    LannoNexSdk.onPaymentResponse(0, 3, new Intent());
                    showServerError(statusCode);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    paydialog.dismiss();
                    try {
                        // A response without respHeader or returnCode throws JSONException and
                        // ends with code 2 from the catch below.
                        JSONObject respHeaderObj = response.getJSONObject("respHeader");
                        int respCode = respHeaderObj.getInt("returnCode");
                        // Only 200 and 101 are handled. Any other returnCode just leaves the
                        // dialog dismissed with no result and no toast.
                        if(respCode==200){
                            JSONObject respBodyobj = response.getJSONObject("respBody");
                            // "B" reads the bharatQR field and "U" reads the upiQR field. A
                            // missing field throws and is reported as code 2.
                            if(PaymentOptions.this.qrType.equals("B")){
                                qrCode = respBodyobj.get("bharatQR").toString();
                                // An empty QR string keeps the user on this screen with a toast
                                // instead of opening the QR screen.
                                if(!qrCode.equals("")){
                                    qrStringCache = qrCode;
                                    qrStringBackup = qrCode;
                                    openQrScreen(qrCode);
                                }else{
                                    paydialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Unable to generate QR ", Toast.LENGTH_LONG).show();
                                }
                            }else if(PaymentOptions.this.qrType.equals("U")){
                                qrCode = respBodyobj.get("upiQR").toString();
                                if(!qrCode.equals("")){
                                    qrStringCache = qrCode;
                                    qrStringBackup = qrCode;
                                    openQrScreen(qrCode);
                                }else{
                                    paydialog.dismiss();
                                    Toast.makeText(getApplicationContext(), "Unable to generate QR ", Toast.LENGTH_LONG).show();
                                }
                            }
                        }else if(respCode==101){
                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("AppSdk", 0);
                            // Code 101 refreshes the stored access token from the response headers
                            // before reporting 2.
                            Utility.updateAccessToken(sharedPref,headers);
                            LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same pattern for all eight cards: card n forwards the option code held in image n's tag.
     * Hidden cards are GONE, so only slots filled by showPaymentOptions can be tapped.
     */
    public void Onclickcard1(View view) {
        onPaymentOptionSelected(image1.getTag().toString());
    }

    public void Onclickcard2(View view) {
        onPaymentOptionSelected(image2.getTag().toString());
    }

    public void Onclickcard3(View view) {
        onPaymentOptionSelected(image3.getTag().toString());
    }

    public void Onclickcard4(View view) {
        onPaymentOptionSelected(image4.getTag().toString());
    }

    public void Onclickcard5(View view) {
        onPaymentOptionSelected(image5.getTag().toString());
    }

    public void Onclickcard6(View view) {
        onPaymentOptionSelected(image6.getTag().toString());
    }

    public void Onclickcard7(View view) {
        onPaymentOptionSelected(image7.getTag().toString());
    }

    public void Onclickcard8(View view) {
        onPaymentOptionSelected(image8.getTag().toString());
    }

    /**
     * Passes the QR string and its type as the extras "qrstring" and "qrType", and fades between
     * the screens.
     */
    protected void openQrScreen(String qrString) {
        Intent intent = new Intent(PaymentOptions.this, QRCodeActivity.class);
        intent.putExtra("qrstring", qrString);
        intent.putExtra("qrType", this.qrType);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 with non-null data is forwarded. The activity sets its result and
        // finishes before notifying LannoNexSdk.
        if(requestCode == 3 && data!=null){
            Intent returnIntent = new Intent();
            // The child's own data intent becomes this activity's result, so the caller receives
            // the same extras.
            setResult(resultCode,data);
            finish();
            LannoNexSdk.onPaymentResponse(0, resultCode, data);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_dialog);
        instance = this;
        card1 = findViewById(R.id.c1);
        card2 = findViewById(R.id.c2);
        card3 = findViewById(R.id.c3);
        card4 = findViewById(R.id.c4);
        card5 = findViewById(R.id.c5);
        card6 = findViewById(R.id.c6);
        card7 = findViewById(R.id.c7);
        card8 = findViewById(R.id.c8);
        image1 = findViewById(R.id.i1);
        image2 = findViewById(R.id.i2);
        image3 = findViewById(R.id.i3);
        image4 = findViewById(R.id.i4);
        image5 = findViewById(R.id.i5);
        image6 = findViewById(R.id.i6);
        image7 = findViewById(R.id.i7);
        image8 = findViewById(R.id.i8);
        card1.setVisibility(View.GONE);
        card2.setVisibility(View.GONE);
        card3.setVisibility(View.GONE);
        card4.setVisibility(View.GONE);
        card5.setVisibility(View.GONE);
        card6.setVisibility(View.GONE);
        card7.setVisibility(View.GONE);
        card8.setVisibility(View.GONE);
        // Rebuilt in each onCreate, before the connection check, so the static field never keeps a
        // dialog from an earlier screen.
        paydialog = new ProgressDialog(this);
        paydialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);
        // If the device is offline, checkConnection has already called finish, and the rest of
        // setup is skipped.
        checkConnection();
        if (isFinishing()) {
            return;
        }
        prefs = getSharedPreferences(
                "AppSdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Three paths. If the token and a non-empty option list are cached, the screen is built
        // from the intent. If the option list is stored as empty, the screen closes with 4. Otherwise
        // the SDK is initialised and the activity restarts.
        if(prefs.getString("jwtTokenNew",null) != null && prefs.getString("paymentopt", null) != null && !prefs.getString("paymentopt", null).equals("")) {
            // Amount must parse as a float, or parseFloat throws. "150" is shown as "Rs. 150.00".
            if (getIntent().getSerializableExtra("Amount") != null) {
                this.amount = getIntent().getSerializableExtra("Amount").toString();

                DecimalFormat formatter = new DecimalFormat();
                formatter.setMinimumFractionDigits(2);
                Float fltAmt = Float.parseFloat(amount);
                String amtStr = formatter.format(fltAmt);
                TextView amountText = findViewById(R.id.amt);
                amountText.setText("Rs. " + String.format("%.2f", fltAmt));
            }
            if (getIntent().getSerializableExtra("MerchantTxnNo") != null) {
                // Extras are read through toString, so any Serializable works; an Integer 123
                // becomes "123".
                this.txnNo = getIntent().getSerializableExtra("MerchantTxnNo").toString();

            }
            if (getIntent().getSerializableExtra("CurrencyCode") != null) {
                this.currencyCode = getIntent().getSerializableExtra("CurrencyCode").toString();

            }
            if (getIntent().getSerializableExtra("MerchantID") != null) {
                this.merchantId = getIntent().getSerializableExtra("MerchantID").toString();
            }
            if (getIntent().getSerializableExtra("SecureToken") != null) {
                this.secureToken = getIntent().getSerializableExtra("SecureToken").toString();
            }
            if (getIntent().getSerializableExtra("CustomerEmailID") != null) {
                this.customerEmail = getIntent().getSerializableExtra("CustomerEmailID").toString();
            }
            if (getIntent().getSerializableExtra("InvoiceNo") != null) {
                this.invoiceNo = getIntent().getSerializableExtra("InvoiceNo").toString();
            }
            if (getIntent().getSerializableExtra("MobileNo") != null) {
                this.mobileNo = getIntent().getSerializableExtra("MobileNo").toString();
            }
            if (getIntent().getSerializableExtra("PaymentType") != null) {
                this.paymentType = getIntent().getSerializableExtra("PaymentType").toString();
            }

            TextView merchntText = findViewById(R.id.merchntName);
            if (prefs.getString("merchantName", null) != null) {
                merchntText.setText(prefs.getString("merchantName", null));
            } else {
                merchntText.setText("-");
            }

            // A PaymentType extra bypasses the card list. "upi" here builds a pay form with mode
            // UPI, whereas tapping the upi card requests a QR. An unknown type shows nothing,
            // because every card is still GONE.
            if (paymentType != null && !paymentType.equals("")) {
                if (paymentType.equals("card")) {
                    submitCardPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("nb")) {
                    submitNetBankingPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("upi")) {
                    submitNetBankingPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("bharatqr")) {
                    requestBharatQr(paymentType.toUpperCase());
                } else if (paymentType.equals("aadhaar")) {
                    showAadhaarToast();
                } else if (paymentType.equals("wallet")) {
                    submitWalletPayment(paymentType.toUpperCase());
                } else if (paymentType.equals("sms")) {
                    showSmsToast();
                }
            } else {
                // With no PaymentType, the cached option list decides which cards appear.
                showPaymentOptions(prefs.getString("paymentopt", null).toString());
            }
        } else if(prefs.getString("paymentopt", null) != null && prefs.getString("paymentopt", null).equals("")) {
            // An empty stored list ends the screen with result 4 and makes no onPaymentResponse
            // call.
            setResult(4, new Intent());
            finish();
        }else{
            initDialog = new ProgressDialog(this);
            initDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            initDialog.setMessage("Initializing..Please wait!");
            initDialog.setIndeterminate(true);
            initDialog.setCanceledOnTouchOutside(false);
            initDialog.show();
            // Both "mid" and "appId" must already be stored, because toString is called on each.
            String mId = prefs.getString("mid", null).toString();
            String appId = prefs.getString("appId", null).toString();
            Application pa = new Application();
            // On failure, errCode "201" or "205" maps to 4 and anything else to 3; "500" yields 3.
            // The result is set and the screen finishes before the SDK is notified.
            pa.setAppInfo(mId, appId, getApplicationContext(), new Application.IAppInitializationListener() {
                @Override
                public void onFailure(String errCode) {
                    initDialog.dismiss();
                    int errorCode = 3;
                    if(errCode.equals("201") || errCode.equals("205")) {
                        errorCode = 4;
                    }
                    Intent returnIntent = new Intent();
                    setResult(errorCode, returnIntent);
                    finish();
                    LannoNexSdk.onPaymentResponse(0, errorCode, returnIntent);
                }
                @Override
                public void onSuccess(String message) {
                    initDialog.dismiss();
                    // Relaunches with the same intent, so the new instance reruns onCreate against
                    // whatever the initialisation stored.
                    finish();
                    startActivity(getIntent());
                }
            });
        }
    }
}
