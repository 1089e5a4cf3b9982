package mpos.sdk.lib.bluetooth;

import android.os.Looper;

import mpos.sdk.lib.interfaces.DataListener;

/**
 * One Bluetooth link to the reader. The transport reports link events and received bytes with
 * post; DeviceEventHandler runs them on the given looper, collecting the bytes as hex for
 * getCommand and telling the listeners.
 */
public class device {

	public static boolean mIsConnect = false;
	public static boolean isDebug = false;

	public ConnectListener connectListener;
	public DataListener dataListener;
	private final DeviceEventHandler handler;
	private final StringBuilder command = new StringBuilder();

	public device(Looper looper) {
		handler = new DeviceEventHandler(this, looper);
	}

	/**
	 * event: 1 connected, 2 len bytes of buf received, 3 connect error, 4 closed.
	 */
	public void post(int event, byte[] buf, int len) {
		handler.obtainMessage(0, event, len, buf).sendToTarget();
	}

	public void putCommand(String hex) {
		command.append(hex);
	}

	public String getCommand() {
		return command.toString();
	}

	public void clearCommand() {
		command.setLength(0);
	}

	public interface ConnectListener {

		void onBluetoothConnectSuccess();

		void onBluetoothConnectFailed();

		void onBluetoothDisconnected();
	}
}
