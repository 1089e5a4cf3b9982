/*
 * Starts a transaction with bytes DE D1 and the caller's P1; the data is an E0 template holding
 * the amount under 9F02 and the transaction type under 9C.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class StartTransaction extends Command {

	public StartTransaction(String amount, String transactionType, String p1) {
		super(SolicitedType.START_TRANSACTION, 0xDE, 0xD1, p1, "00", tlv("E0", tlv("9F02", amountBcd(amount)) + tlv("9C", transactionType)));
	}
}
