/*
 * Builds the reset command: bytes D0 00, the caller's P1, no data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class ResetDevice extends Command {

	public ResetDevice(String p1) {
		super(SolicitedType.RESET_DEVICE, 0xD0, 0x00, p1, "00", "");
	}
}
