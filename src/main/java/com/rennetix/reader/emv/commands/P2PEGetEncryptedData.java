/*
 * Requests encrypted data with command bytes EE E4, passing the wanted tags under DF0D.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

public class P2PEGetEncryptedData extends Command {

	public P2PEGetEncryptedData(String tagsHex) {
		super(SolicitedType.P2PE_GET_ENCRYPTED_DATA, 0xEE, 0xE4, "00", "00", tlv("DF0D", tagsHex));
	}
}
