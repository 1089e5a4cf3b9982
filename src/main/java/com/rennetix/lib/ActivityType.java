/*
 * Gives each screen constant a fixed two-digit code through getPcode: CBWP 01, PWCB 09, REFUND 20,
 * VOID 02, and every other constant 00.
 */
package com.rennetix.lib;

/** Each screen's ISO 8583 processing code (first two digits). */
public enum ActivityType {
	SALE("00"), CASH("00"), CHEQUE("00"), CBWP("01"), PWCB("09"), HAND_SHAKE("00"), LOGIN("00"),
	CAPTURE_SIGNATURE("00"), EMAIL("00"), RECEIPT("00"), TRANSACTION_RECEIPT("00"), PRE_AUTH("00"),
	SALE_COMPLETE_LIST("00"), SALE_COMPLETE("00"), SMS("00"), REFUND("20"), RESET_PIN("00"), VOID_LIST("00"),
	VOID("02"), SETTLEMENT("00"), HISTORY("00");

	private final String pcode;

	ActivityType(String pcode) {
		this.pcode = pcode;
	}

	public String getPcode() {
		return pcode;
	}
}
