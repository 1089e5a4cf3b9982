/*
 * Holds one UnDeliveryOffline row: getOfflineItemList fills ID, consumerNo, url and timeStamp from
 * columns 0 to 3. deletePreviousRecords reads timeStamp as epoch seconds.
 */
package com.norbelor.ezygas.data;

public class OfflineUndeliveryData {

	private String ID;
	private String consumerNo;
	private String url;
	private String timeStamp;

	public String getConsumerNo() {
		return consumerNo;
	}

	public String getID() {
		return ID;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getUrl() {
		return url;
	}

	public void setConsumerNo(final String consumerNo) {
		this.consumerNo = consumerNo;
	}

	public void setID(final String iD) {
		this.ID = iD;
	}

	public void setTimeStamp(final String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

}
