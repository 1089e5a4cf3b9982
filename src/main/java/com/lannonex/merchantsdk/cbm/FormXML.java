package com.lannonex.merchantsdk.cbm;

/**
 * Builds the PidOptions XML of an RD-service CAPTURE request from the static capture settings.
 */
public class FormXML {
	public static String fCount;
	public static String format;
	public static String timeout;

	public String formCaptureRequestXML() {
		return "<PidOptions ver=\"1.0\"><Opts fCount=\"" + fCount + "\" fType=\"0\" format=\"" + format
				+ "\" pidVer=\"2.0\" timeout=\"" + timeout + "\"/></PidOptions>";
	}
}
