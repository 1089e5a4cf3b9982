/*
 * Sets up the SDK for a host app. The setters write into the private "AppSdk" preferences with
 * synchronous commits, and setEnv switches the shared gateway base. setAppInfo stores mid and
 * appId, then posts a signed form to the appInfo service. Only when the gateway answers code 200
 * with a complete body does it save the session values and refreshed access token and then call
 * onSuccess; other shown outcomes reach onFailure as a code in string form.
 */
package com.lannonex.merchantsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's set-up: keeps the host's choices and the gateway's sign-in answer in the "AppSdk"
 * preferences that the payment screens read.
 */
public class Application {

    /**
     * onFailure receives either a gateway response code or an HTTP status, both as decimal
     * strings.
     */
    public interface IAppInitializationListener {
        void onSuccess(String response);

        void onFailure(String errorCode);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AppSdk", Context.MODE_PRIVATE);
    }

    public static String bytesToHex(byte[] bytes) {
        return Utility.bytesToHex(bytes);
    }

    public void setEnv(String env) {
        APISettings.getApiSettings().setEnv(env);
    }

    public void setPosPref(Context context, String posName) {
        prefs(context).edit().putString("posopt", posName).commit();
    }

    /**
     * transactionCount is the retry wait in minutes after an uncertain Aadhaar payment.
     */
    public void setTransactionRestrictForConsumerNo(Context context, String value, int transactionCount) {
        // Both values are stored as strings, so a wait of 5 minutes is saved as "5" under
        // TimeForRetry.
        prefs(context).edit().putString("RestrictConsumerPayment", value)
                .putString("TimeForRetry", String.valueOf(transactionCount)).commit();
    }

    public void setMerchantName(String name, Context context) {
        prefs(context).edit().putString("merchantName", name).commit();
    }

    /**
     * Signs in merchant mid with its secure token appId. On success the session token, user id,
     * enabled payment options, bank-list date and error codes are stored; on failure the listener
     * gets the gateway's response code (201/205 for a refused merchant) or the HTTP status.
     */
    public void setAppInfo(String mid, String appId, Context context, final IAppInitializationListener listener) {
        // Final because the response handler writes to these preferences later, after this method
        // has returned.
        final SharedPreferences prefs = prefs(context);
        // Saved before the request, so mid and appId stay stored even when sign-in fails.
        prefs.edit().putString("mid", mid).putString("appId", appId).commit();
        // A TreeMap keeps the fields in key order, merchantID then secureTokenHash, both in the
        // form and in the map handed to prepareSecureHash with appId.
        TreeMap<String, String> requestMap = new TreeMap<String, String>();
        requestMap.put("merchantID", mid);
        requestMap.put("secureTokenHash", "Y");
        RequestParams params = new RequestParams(requestMap);
        params.put("secureHash", Utility.prepareSecureHash(appId, requestMap));
        AsyncHttpClient client = new AsyncHttpClient();
        // Waits up to 30 seconds to connect or read, and retries once.
        client.setConnectTimeout(30000);
        client.setMaxRetriesAndTimeout(1, 30000);
        client.setTimeout(30000);
        // The params go as a URL-encoded string body, matching the content type passed to post.
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        client.post(context, APISettings.getApiSettings().getAppInfo(), entity, "application/x-www-form-urlencoded", new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                listener.onFailure(String.valueOf(statusCode));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                listener.onFailure(String.valueOf(statusCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // An HTTP 200 can still carry a refusal in respHeader.responseCode; for
                    // example 205 reaches the listener as "205" and no session value is stored.
                    int responseCode = response.getJSONObject("respHeader").getInt("responseCode");
                    if (responseCode != 200) {
                        listener.onFailure(String.valueOf(responseCode));
                        return;
                    }
                    JSONObject body = response.getJSONObject("respBody");
                    // getString makes jwtToken, userID and paymentOptions required: a missing one
                    // throws before commit, so nothing from the body is stored and onFailure gets
                    // the HTTP status. optString stores "" for an absent bankupdatedDate or
                    // errorCodes.
                    prefs.edit().putString("jwtTokenNew", body.getString("jwtToken"))
                            .putString("sdkuserId", body.getString("userID"))
                            .putString("paymentopt", body.getString("paymentOptions"))
                            .putString("bankupdatedDate", body.optString("bankupdatedDate"))
                            .putString("ErrorCodes", body.optString("errorCodes")).commit();
                    // The token from the response headers is saved before onSuccess runs.
                    Utility.updateAccessToken(prefs, headers);
                    listener.onSuccess(body.toString());
                } catch (JSONException e) {
                    // A malformed body is reported with the HTTP status of the otherwise
                    // successful answer.
                    listener.onFailure(String.valueOf(statusCode));
                }
            }
        });
    }
}
