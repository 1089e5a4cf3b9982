/*
 * Writes info and debug lines to the Android log under one fixed tag; null logs as "null".
 */
package com.rennetix.lib;

import android.util.Log;

public class TRACE {

	private static final String TAG = "RennetixSdk";

	public static void i(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void d(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
