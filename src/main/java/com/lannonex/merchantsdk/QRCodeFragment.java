/*
 * Shows a payment QR code and lets the user ask the gateway whether it has been paid. onCreateView
 * copies the transaction fields from the arguments, draws the amount and the QR bitmap, and builds
 * the progress dialog. The status button then calls checkStatus, which reads those fields to post
 * a signed STATUS command. The answer either shows a toast and leaves the screen open for another
 * check, or, for a final status, stores the transaction, reports it through
 * LannoNexSdk.onPaymentResponse and closes the host activity.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lannonex.merchantsdk.util.Message;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Shows a UPI or BharatQR code with the amount to pay, and asks the gateway for the payment's
 * status. A settled (SUC) or rejected (REJ) payment is logged and reported as RESULT_OK with the
 * gateway's fields; a pending or unknown one only shows its message.
 */
public class QRCodeFragment extends Fragment {
    /**
     * Filled from the arguments in onCreateView; checkStatus reads them, and it can only be
     * reached from the button set up there.
     */
    String amount = "", merchantTxnNo = "", merchantId = "", secureToken = "", aggregatorId = "";
    ProgressDialog paydialog;

    /**
     * Looks up the enum's number in the SDK's message map; a missing text gives a toast of a
     * single space.
     */
    private void showMessage(Message message) {
        Map messages = LannoNexSdk.getMessage();
        Toast.makeText(getContext(), messages.containsKey(message.getMessage()) ? (String) messages.get(message.getMessage()) : " ",
                Toast.LENGTH_LONG).show();
    }

    private void checkStatus() {
        TreeMap<String, String> requestMap = new TreeMap<String, String>();
        requestMap.put("merchantID", merchantId);
        requestMap.put("merchantTxnNo", merchantTxnNo);
        // originalTxnNo repeats merchantTxnNo, so the command asks about the transaction this QR
        // was made for.
        requestMap.put("originalTxnNo", merchantTxnNo);
        requestMap.put("amount", amount);
        requestMap.put("transactionType", "STATUS");
        requestMap.put("aggregatorID", aggregatorId);
        RequestParams params = new RequestParams(requestMap);
        // The hash covers exactly the fields in the key-ordered map; secureHash is added
        // afterwards and is not part of its own input.
        params.put("secureHash", Utility.prepareSecureHash(secureToken, requestMap));
        AsyncHttpClient client = new AsyncHttpClient();
        client.setConnectTimeout(30000);
        client.setMaxRetriesAndTimeout(1, 30000);
        client.setTimeout(30000);
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        // Dismissed first in each of the three handlers below.
        paydialog.show();
        client.post(getContext(), APISettings.getApiSettings().getCheckPaymentStatus(), entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Network and HTTP errors show the same text as an unknown status, and the screen
                // stays open for another try.
                paydialog.dismiss();
                showMessage(Message.VERIFYERR12);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                paydialog.dismiss();
                showMessage(Message.VERIFYERR12);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                paydialog.dismiss();
                String txnStatus = response.optString("txnStatus");
                // A responseCode other than "000" is reported before txnStatus is looked at; after
                // that, REQ means still pending, and any status besides SUC or REJ is treated as
                // unknown.
                if (!response.optString("responseCode").equals("000")) {
                    showMessage(Message.VERIFYERR10);
                } else if (txnStatus.equals("REQ")) {
                    showMessage(Message.VERIFYERR11);
                } else if (!txnStatus.equals("SUC") && !txnStatus.equals("REJ")) {
                    showMessage(Message.VERIFYERR12);
                } else {
                    Intent intent = new Intent();
                    try {
                        // Each response field becomes a String extra; for example, a numeric
                        // amount of 100.5 becomes "100.5". The row is written to the local
                        // database before the result is sent.
                        Map<String, Object> respMap = Utility.toMap(response);
                        new DBHelper(getContext()).insertTransaction(respMap);
                        for (String key : respMap.keySet()) {
                            intent.putExtra(key, String.valueOf(respMap.get(key)));
                        }
                        LannoNexSdk.onPaymentResponse(0, Activity.RESULT_OK, intent);
                        Utility.updateAccessToken(getContext().getSharedPreferences("AppSdk", Context.MODE_PRIVATE), headers);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while storing or reporting sends result code 2 with an empty
                        // intent instead of RESULT_OK.
                        LannoNexSdk.onPaymentResponse(0, 2, new Intent());
                    }
                    // Reached for both SUC and REJ, and after an exception too, so the screen
                    // closes once a final status is known.
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.qrcode_fragment, container, false);
        Bundle arguments = getArguments();
        amount = arguments.getString("Amount");
        merchantTxnNo = arguments.getString("MerchantTxnNo");
        merchantId = arguments.getString("MerchantID");
        secureToken = arguments.getString("SecureToken");
        aggregatorId = arguments.getString("aggregatorID");
        ((TextView) view.findViewById(R.id.qrAmountId)).setText(amount);
        // Without a ServiceCharge argument, the service-charge and total views keep what the
        // layout gives them.
        if (arguments.getString("ServiceCharge") != null) {
            ((TextView) view.findViewById(R.id.qrServiceChargeId)).setText(arguments.getString("ServiceCharge"));
            ((TextView) view.findViewById(R.id.qrTotalAmountId)).setText(arguments.getString("TotalAmount"));
        }
        // If encoding fails, the image stays empty but the amount and the status button still
        // work.
        try {
            ((ImageView) view.findViewById(R.id.qrImage)).setImageBitmap(QRCodeActivity.qrBitmap(arguments.getString("qrstring")));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        paydialog = new ProgressDialog(getActivity());
        paydialog.setMessage("Please wait..");
        paydialog.setIndeterminate(true);
        paydialog.setCanceledOnTouchOutside(false);
        // Each tap posts a new STATUS request with the same fields.
        view.findViewById(R.id.qrStatusId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStatus();
            }
        });
        return view;
    }
}
