package com.rennetix.reader.emv;

/** The template of a solicited answer that decides a transaction step (E3, E4, E5; E1 with SRED data). */
public enum ResponseTemplate {
	TRANSACTION_APPROVED, ONLINE_AUTHORISATION_REQUIRED, TRANSACTION_DECLINED, P2PE_DATA;

	static ResponseTemplate of(String templateTag, String dataField) {
		if ("E3".equals(templateTag)) {
			return TRANSACTION_APPROVED;
		} else if ("E4".equals(templateTag)) {
			return ONLINE_AUTHORISATION_REQUIRED;
		} else if ("E5".equals(templateTag)) {
			return TRANSACTION_DECLINED;
		} else if ("E1".equals(templateTag) && dataField.contains("DFAE02")) {
			return P2PE_DATA;
		}
		return null;
	}
}
