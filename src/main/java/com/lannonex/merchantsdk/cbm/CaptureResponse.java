package com.lannonex.merchantsdk.cbm;

/**
 * The parts of a PidData capture that the sale request sends: the encrypted Data, the session key
 * (Skey), its certificate identifier (Skey@ci) and the Hmac.
 */
public class CaptureResponse {
	public String pidData;
	public String sessionKey;
	public String hmac;
	public String certExpiryDate;
}
