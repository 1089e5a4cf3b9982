/*
 * Adapts Android's encoder: true keeps its default line breaks, false gives one unbroken line.
 */
package com.rennetix.lib;

public class Base64 {

	public static String encodeToString(byte[] input, boolean lineSeparators) {
		return android.util.Base64.encodeToString(input,
				lineSeparators ? android.util.Base64.DEFAULT : android.util.Base64.NO_WRAP);
	}
}
