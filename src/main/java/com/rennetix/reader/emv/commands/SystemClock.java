package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Reads the reader's clock, or (set) sets it to the phone's time (yyMMddHHmmss, BCD). */
public class SystemClock extends Command {

	public SystemClock(boolean set) {
		super(SolicitedType.SYSTEM_CLOCK, 0xD0, 0x0E, set ? "01" : "00", "00",
				set ? new SimpleDateFormat("yyMMddHHmmss").format(new Date()) : "");
	}
}
