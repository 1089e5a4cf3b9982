package mpos.sdk.lib.model;

/**
 * A Bluetooth device seen by a scan.
 */
public class DevItem {

	public String dev_name;
	public String dev_address;
	public int dev_rssi;

	public DevItem(String dev_name, String dev_address, int dev_rssi) {
		this.dev_name = dev_name;
		this.dev_address = dev_address;
		this.dev_rssi = dev_rssi;
	}
}
