/*
 * Builds the host data into one E0 item, its entries in the map's iteration order.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

import java.util.Map;

/** Passes the host's answer (its EMV tags, e.g. 8A, 91, 71, 72) back to the card. */
public class ContinueTransaction extends Command {

	public ContinueTransaction(Map<String, String> hostData) {
		super(SolicitedType.CONTINUE_TRANSCTION, 0xDE, 0xD2, "00", "00", tlv("E0", items(hostData)));
	}

	private static String items(Map<String, String> hostData) {
		StringBuilder items = new StringBuilder();
		for (Map.Entry<String, String> entry : hostData.entrySet()) {
			// Entries are skipped unless the key is uppercase hex in whole bytes and the value is
			// hex in whole bytes; "8A" with "3030" becomes 8A023030.
			if (entry.getKey().matches("([0-9A-F]{2})+") && entry.getValue().matches("([0-9A-Fa-f]{2})*")) {
				items.append(tlv(entry.getKey(), entry.getValue()));
			}
		}
		return items.toString();
	}
}
