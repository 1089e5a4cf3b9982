/*
 * Builds the online PIN command with command bytes DE D6, P1 and P2 "00", and data that is an E0
 * template holding amount (9F02), currency (5F2A), application label (50) and DFAE22 track 2.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class OnlinePin extends Command {

	public OnlinePin(String amount, String appLabelHex, String track2Hex, String currencyCode) {
		super(SolicitedType.ONLINE_PIN, 0xDE, 0xD6, "00", "00", tlv("E0", tlv("9F02", amountBcd(amount)) + tlv("5F2A", currencyCode) + tlv("50", appLabelHex) + tlv("DFAE22", track2Hex)));
	}
}
