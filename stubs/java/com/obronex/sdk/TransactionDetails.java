// Stand-in for the outside Obronex payment-terminal SDK: an approved payment's responseData.
package com.obronex.sdk;

import org.json.JSONObject;

public class TransactionDetails {
	private String transactionId;
	private String authCode;
	private double totalAmount;
	private boolean signatureAttached;

	public static TransactionDetails getTransactionDetails(JSONObject json) {
		TransactionDetails details = new TransactionDetails();
		details.transactionId = json.optString("txnId");
		details.authCode = json.optString("authCode");
		details.totalAmount = json.optDouble("amount");
		details.signatureAttached = json.optBoolean("signatureAttached");
		return details;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getAuthCode() {
		return authCode;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public boolean isSignatureAttached() {
		return signatureAttached;
	}
}
