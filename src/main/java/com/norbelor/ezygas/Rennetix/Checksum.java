/*
 * Produces a SHA-512 checksum of a data string with a key appended and returns it as lowercase
 * hex.
 */
package com.norbelor.ezygas.Rennetix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {

	private static String convertByteToHex(byte data[]) {
		StringBuffer hexData = new StringBuffer();
		// Adding 0x100 to the unsigned byte always yields three hex digits, and substring(1) drops
		// the leading 1, so 0x0a becomes "0a" rather than "a".
		for (int byteIndex = 0; byteIndex < data.length; byteIndex++)
			hexData.append(Integer.toString((data[byteIndex] & 0xff) + 0x100,
					16).substring(1));
		return hexData.toString();
	}

	public static String generateChecksum(String data, String key)
			throws NoSuchAlgorithmException {
		String dataWithKey = data.concat(key);
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
		// getBytes without a charset encodes with the platform default encoding.
		messageDigest.update(dataWithKey.getBytes());
		return convertByteToHex(messageDigest.digest());
	}

}
