// Stand-in for the outside Obronex payment-terminal SDK (its API entry; no terminal or payment host here).
package com.obronex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.fendania.api.ObronexUserConfig;

import java.util.Hashtable;

/**
 * Each call opens the SDK's screen (ObronexPayActivity) for a result, which answers the caller's
 * onActivityResult: 2001 with the card or the approved payment, else the SDK's error. The reader
 * holds a card only after a test's insertCard, and pays only with a card inserted as approving.
 */
public class ObronexPayApis {
	static String cardPan;
	static String nameOnCard;
	static String expiryDate;
	static boolean approving;
	private final ObronexApiConfig config;

	private ObronexPayApis(ObronexApiConfig config) {
		this.config = config;
	}

	public static ObronexPayApis create(ObronexApiConfig config) {
		return new ObronexPayApis(config);
	}

	/** Puts a card in the terminal's reader; payments with it are approved only if approving. */
	public static synchronized void insertCard(String pan, String name, String expiry, boolean approve) {
		cardPan = pan;
		nameOnCard = name;
		expiryDate = expiry;
		approving = approve;
	}

	public static synchronized void removeCard() {
		insertCard(null, null, null, false);
	}

	public void getCardInfo(Activity activity, int requestCode, String userName) {
		start(activity, requestCode, userName, ObronexPayActivity.CARD_INFO, 0);
	}

	public void startCardPayment(Activity activity, int requestCode, String userName, double amount,
			double amountCashback, String orderNumber, double tip, String mobileNumber, String email,
			Hashtable<String, Object> emiOptions, Hashtable<String, Object> options) {
		start(activity, requestCode, userName, ObronexPayActivity.CARD_PAYMENT, amount);
	}

	private void start(Activity activity, int requestCode, String userName, String operation, double amount) {
		ObronexUserConfig.setUserName(userName);
		activity.startActivityForResult(new Intent(activity, ObronexPayActivity.class)
				.putExtra("operation", operation)
				.putExtra("amount", amount)
				.putExtra("merchantName", config.merchantName)
				.putExtra("currencyCode", config.currencyCode), requestCode);
	}
}
