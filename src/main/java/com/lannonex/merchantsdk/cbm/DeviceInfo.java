package com.lannonex.merchantsdk.cbm;

/**
 * Attributes of the RD service's DeviceInfo element.
 */
public class DeviceInfo {
	public String dpId;
	public String rdsId;
	public String rdsVer;
	public String dc;
	public String mi;
	public String mc;
}
