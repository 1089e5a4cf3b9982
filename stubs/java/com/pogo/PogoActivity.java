// Stand-in for the outside POGO card app (its pogo:// interapp entry; no card terminal here).
package com.pogo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.security.SecureRandom;

/**
 * Answers with an interapp:// link: READ_CARD gives the card a test's insertCard put in the reader
 * (RESPONSE=00, CARD_NUMBER); MAKE_PAYMENT is approved (RESPONSE=00, TRANSID, AUTHID) only with a
 * card inserted as approving; otherwise it declines (RESPONSE NC or 05, MESSAGE).
 */
public class PogoActivity extends Activity {
	private static String cardNumber;
	private static boolean approving;

	/** Puts a card in the POGO reader; payments with it are approved only if approve. */
	public static synchronized void insertCard(String number, boolean approve) {
		cardNumber = number;
		approving = approve;
	}

	public static void removeCard() {
		insertCard(null, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri request = Uri.parse(Uri.decode(getIntent().getData().toString()));
		String action = request.getQueryParameter("action");
		Uri.Builder response = new Uri.Builder().scheme("interapp").authority("response");
		synchronized (PogoActivity.class) {
			if (cardNumber == null) {
				response.appendQueryParameter("RESPONSE", "NC").appendQueryParameter("MESSAGE", "No card read");
			} else if ("READ_CARD".equals(action)) {
				response.appendQueryParameter("RESPONSE", "00").appendQueryParameter("CARD_NUMBER", cardNumber);
			} else if ("MAKE_PAYMENT".equals(action) && approving) {
				SecureRandom random = new SecureRandom();
				response.appendQueryParameter("RESPONSE", "00").appendQueryParameter("MESSAGE", "Approved")
						.appendQueryParameter("TRANSID", System.currentTimeMillis() + String.format("%04d", random.nextInt(10000)))
						.appendQueryParameter("AUTHID", String.format("%06d", random.nextInt(1000000)))
						.appendQueryParameter("AMOUNT", request.getQueryParameter("amount"));
			} else {
				response.appendQueryParameter("RESPONSE", "05").appendQueryParameter("MESSAGE", "Declined");
			}
		}
		setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, response.build()));
		finish();
	}
}
