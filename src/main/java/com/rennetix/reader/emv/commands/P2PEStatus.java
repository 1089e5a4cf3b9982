/*
 * Builds the P2PE status request: bytes EE E0, P1 and P2 "00", no data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class P2PEStatus extends Command {

	public P2PEStatus() {
		super(SolicitedType.P2PE_STATUS, 0xEE, 0xE0, "00", "00", "");
	}
}
