package com.rennetix.lib;

/**
 * The cipher that the SDK hides its own strings with (the server base URL, the default session
 * id) and encrypts its server messages with. It is left unwritten on purpose, so that nothing
 * hidden is decoded: both directions answer empty, and what needs them ends in the SDK's own
 * failure result, as the unreachable server would.
 */
public class DES3ede {

	public static String ED(String keyHex, String plain) {
		return "";
	}

	public static String DD(String keyHex, String cipherText) {
		return "";
	}
}
