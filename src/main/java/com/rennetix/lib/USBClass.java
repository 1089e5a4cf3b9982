/*
 * GetUSBDevices snapshots the device list into a static map and returns its names; getDeviceMap
 * returns the last snapshot.
 */
package com.rennetix.lib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The USB devices attached now, by name. */
public class USBClass {

	/**
	 * Empty until the first successful GetUSBDevices; each such call replaces it.
	 */
	private static Map<String, UsbDevice> deviceMap = new HashMap<String, UsbDevice>();

	public ArrayList<String> GetUSBDevices(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			// null, not an empty list, when the USB service is unavailable.
			return null;
		}
		deviceMap = new HashMap<String, UsbDevice>(manager.getDeviceList());
		return new ArrayList<String>(deviceMap.keySet());
	}

	public static Map<String, UsbDevice> getDeviceMap() {
		return deviceMap;
	}
}
