/*
 * Holds one IssueSmartcardTable row: getSmartcardItemList fills id, issue_consumernum and
 * issue_url from columns 0, 1 and 2, and addSmartcardItem writes them back.
 */
package com.norbelor.ezygas.data;

public class IssueSmartcardData {

	private String id;
	private String issue_consumernum;
	private String issue_url;

	public String getId() {
		return id;
	}

	public String getIssue_consumernum() {
		return issue_consumernum;
	}

	public String getIssue_url() {
		return issue_url;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIssue_consumernum(String issue_consumernum) {
		this.issue_consumernum = issue_consumernum;
	}

	public void setIssue_url(String issue_url) {
		this.issue_url = issue_url;
	}

}
