// Stand-in for the outside Obronex payment-terminal SDK (its signed-in user and paired device).
package com.fendania.api;

/**
 * The user is the one the last ObronexPayApis call was made for; no device is paired here.
 */
public class ObronexUserConfig {
	private static String userName;

	public static void setUserName(String name) {
		userName = name;
	}

	public static String getUserName() {
		return userName;
	}

	public static String getDeviceSerial() {
		return null;
	}
}
