/*
 * Plain holder for one outcome, the object TransactionResult.onResult receives; every field stays
 * null until its setter runs.
 */
package com.rennetix.lib;

public class ResultData {

	/**
	 * Boxed Boolean, so an unset result stays null and differs from false.
	 */
	private Boolean result;
	private String reasonCode;
	private String reason;
	private String transactionId;
	private String amount;
	private String transactionData;

	public Boolean getResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(String transactionData) {
		this.transactionData = transactionData;
	}
}
