package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/** Shows text on the reader's display; '|' starts a new line. */
public class DisplayText extends Command {

	public DisplayText(String p1, String p2, String text) {
		this(p1, p2, text, false);
	}

	/** emphasised: shown in the display's inverse (highlighted) style. */
	public DisplayText(String p1, String p2, String text, boolean emphasised) {
		super(SolicitedType.DISPLAY_TEXT, 0xD2, 0x01, p1, emphasised ? "81" : p2, textHex(text.replace('|', '\n')));
	}
}
