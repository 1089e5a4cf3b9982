/*
 * A command with class D0, instruction FF, zero parameters and no data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class Abort extends Command {

	public Abort() {
		super(SolicitedType.ABORT, 0xD0, 0xFF, "00", "00", "");
	}
}
