/*
 * Data-less command, class D0 instruction 60, with P1 given as hex.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class CardStatus extends Command {

	public CardStatus(String p1) {
		super(SolicitedType.CARD_STATUS, 0xD0, 0x60, p1, "00", "");
	}
}
