/*
 * Writes a message to the Android log at error level under one fixed tag.
 */
package com.norbelor.ezygas.utils;

import android.util.Log;

public class Logger {

	public static void log(String message)
	{
			Log.e("SmartLPG", message);
	}
}
