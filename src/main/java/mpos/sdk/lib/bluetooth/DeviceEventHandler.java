/*
 * Turns messages posted on the given looper into connection-state changes and listener callbacks
 * for one device, with arg1 choosing the event. For received data, obj holds the byte buffer and
 * arg2 is passed with it to the hex conversion before the text reaches putCommand.
 */
package mpos.sdk.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import mpos.sdk.lib.util.Util;

final class DeviceEventHandler extends Handler {
	private device bluetoothDevice;

	public DeviceEventHandler(device bluetoothDevice, Looper looper) {
		super(looper);
		this.bluetoothDevice = bluetoothDevice;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		switch (message.arg1) {
		case 1: // 啟動
			// mIsConnect is read through the class, so it is static and shared by every device
			// instance.
			device.mIsConnect = true;
			if (bluetoothDevice.connectListener != null) {
				bluetoothDevice.connectListener.onBluetoothConnectSuccess();
			}
			break;
		case 2: // 讀取
			byte[] buf = (byte[]) message.obj;
			String command = Util.bytes2HexString(buf, message.arg2);
			if (device.isDebug)
				Log.i("device", " :" + command);
			bluetoothDevice.putCommand(command);
			// The data listener runs only after putCommand has been given the new command.
			if (bluetoothDevice.dataListener != null) {
				bluetoothDevice.dataListener.onDataReceived();
			}
			break;
		case 3: // 錯誤
			device.mIsConnect = false;
			if (bluetoothDevice.connectListener != null) {
				if (device.isDebug)
					Log.d("device", "Connecting Fail!!!");
				bluetoothDevice.connectListener.onBluetoothConnectFailed();
			}
			break;
		case 4: // 結束
			device.mIsConnect = false;
			if (bluetoothDevice.connectListener != null) {
				if (device.isDebug)
					Log.d("device", "Disconnected!!!");
				bluetoothDevice.connectListener.onBluetoothDisconnected();
			}
			break;
		// Any other arg1, including 0, is ignored.
		default:
			break;
		}
	}

}
