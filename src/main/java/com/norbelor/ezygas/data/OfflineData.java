package com.norbelor.ezygas.data;

/**
 * Holds one Offline row. The ID is assigned by the database on insert. timeStamp must be Unix
 * epoch seconds for deletePreviousRecords to read it. flag is "I" unless set; getOfflineItemList
 * does not read it back.
 */
public class OfflineData {

	private String ID;
	private String consumerNo;
	private String paymentMode;
	private String amount;
	private String transRefNo;
	private String url;
	private String timeStamp;
	private String flag = "I";

	public String getAmount() {
		return amount;
	}

	public String getConsumerNo() {
		return consumerNo;
	}

	public String getFlag() {
		return flag;
	}

	public String getID() {
		return ID;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getTransRefNo() {
		return transRefNo;
	}

	public String getUrl() {
		return url;
	}

	public void setAmount(final String amount) {
		this.amount = amount;
	}

	public void setConsumerNo(final String consumerNo) {
		this.consumerNo = consumerNo;
	}

	public void setFlag(final String flag) {
		this.flag = flag;
	}

	public void setID(final String iD) {
		this.ID = iD;
	}

	public void setPaymentMode(final String paymentMode) {
		this.paymentMode = paymentMode;
	}

	public void setTimeStamp(final String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTransRefNo(final String transRefNo) {
		this.transRefNo = transRefNo;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

}
