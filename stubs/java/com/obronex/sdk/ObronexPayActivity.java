// Stand-in for the outside Obronex payment-terminal SDK (its own card screen).
package com.obronex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Reads the card a test put in the reader (ObronexPayApis.insertCard), sets the result the SDK
 * hands back (2001 with responseData, or 2002 with errorCode/errorMessage) and finishes.
 */
public class ObronexPayActivity extends Activity {
	static final String CARD_INFO = "cardInfo";
	static final String CARD_PAYMENT = "cardPayment";
	private static final int RESULT_SUCCESS = 2001;
	private static final int RESULT_FAILURE = 2002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		JSONObject response = new JSONObject();
		int resultCode = RESULT_FAILURE;
		try {
			synchronized (ObronexPayApis.class) {
				if (ObronexPayApis.cardPan == null) {
					response.put("errorCode", "CARD_NOT_READ").put("errorMessage", "No card was read.");
				} else if (CARD_INFO.equals(request.getStringExtra("operation"))) {
					response.put("cardPan", ObronexPayApis.cardPan)
							.put("nameOnCard", ObronexPayApis.nameOnCard)
							.put("expiryDate", ObronexPayApis.expiryDate);
					resultCode = RESULT_SUCCESS;
				} else if (!ObronexPayApis.approving) {
					response.put("errorCode", "TXN_DECLINED").put("errorMessage", "The card issuer declined the payment.");
				} else {
					SecureRandom random = new SecureRandom();
					response.put("txnId", System.currentTimeMillis() + String.format("%04d", random.nextInt(10000)))
							.put("authCode", String.format("%06d", random.nextInt(1000000)))
							.put("amount", request.getDoubleExtra("amount", 0))
							.put("currencyCode", request.getStringExtra("currencyCode"))
							.put("merchantName", request.getStringExtra("merchantName"))
							.put("status", "AUTHORIZED")
							.put("signatureAttached", false);
					resultCode = RESULT_SUCCESS;
				}
			}
		} catch (JSONException e) {
			resultCode = RESULT_FAILURE;
		}
		setResult(resultCode, new Intent().putExtra("responseData", response.toString()));
		finish();
	}
}
