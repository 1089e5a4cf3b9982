package com.lannonex.merchantsdk.cbm;

/**
 * The RD service's RDService element; status is READY when a scanner is connected.
 */
public class RDServiceInfo {
	public String status;
}
