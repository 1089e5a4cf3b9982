/*
 * Callbacks for the adapter's on or off state and for scanning, bonding, connecting and
 * disconnecting a reader; each scan hit arrives as a DevItem.
 */
package mpos.sdk.lib.interfaces;

import mpos.sdk.lib.model.DevItem;

public interface BluetoothListener {

	void onBluetoothState(boolean enable);

	void onBluetoothDeviceScaning();

	void onBluetoothDeviceFound(DevItem item);

	void onBluetoothDeviceScanOver();

	void onBluetoothDeviceBounding();

	void onBluetoothDeviceBoundSuccess();

	void onBluetoothDeviceBoundFailed();

	void onBluetoothDeviceConnecting();

	void onBluetoothDeviceConnected();

	void onBluetoothDeviceConnectFailed();

	void onBluetoothDeviceDisconnected();
}
