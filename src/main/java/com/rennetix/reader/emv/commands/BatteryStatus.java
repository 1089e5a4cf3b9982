/*
 * A data-less command, class D0 instruction 62, taking P1 as a hex string.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class BatteryStatus extends Command {

	public BatteryStatus(String p1) {
		super(SolicitedType.BATTERY_STATUS, 0xD0, 0x62, p1, "00", "");
	}
}
