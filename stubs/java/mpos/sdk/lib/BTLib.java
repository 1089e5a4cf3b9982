/*
 * Stand-in for the reader SDK's Bluetooth transport to the MP506SE card reader: a scan finds one
 * stand-in reader, which links by its address or name and answers a magnetic card read with the
 * card a test swipes (swipeCard); it answers nothing else, so those commands end in the SDK's
 * reply time-out. Events arrive on the main looper.
 */
package mpos.sdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import mpos.sdk.lib.bluetooth.device;
import mpos.sdk.lib.interfaces.BluetoothListener;
import mpos.sdk.lib.model.DevItem;
import mpos.sdk.lib.util.Commands;

public class BTLib extends CommonLib implements device.ConnectListener {

	public static final String READER_NAME = "MP506SE";
	public static final String READER_ADDRESS = "00:11:22:33:44:55";

	/** tracks of a swiped card not read yet */
	private static String[] card;
	/** the link whose reader waits for a swipe */
	private static BTLib reading;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final device link = new device(Looper.getMainLooper());
	private BluetoothListener btListener;
	private int btMode = 1;
	private boolean started;

	public BTLib(Context context, boolean enable, boolean debug) {
		this.context = context;
		link.connectListener = this;
		link.dataListener = this;
	}

	/**
	 * A card through the reader's slot: read now if a read waits, else by the next read.
	 */
	public static void swipeCard(String track1, String track2, String track3) {
		card = new String[] { track1, track2, track3 };
		if (reading != null)
			reading.answerSwipe();
	}

	private void answerSwipe() {
		if (card == null)
			return;
		byte[] reply = ("00" + FIELD_SEPARATOR + card[0] + FIELD_SEPARATOR + card[1]
				+ FIELD_SEPARATOR + card[2]).getBytes();
		card = null;
		reading = null;
		link.post(2, reply, reply.length);
	}

	public int getBTMode() {
		return btMode;
	}

	public void setBTMode(int mode) {
		btMode = mode;
	}

	public void setBTListener(BluetoothListener listener) {
		btListener = listener;
	}

	public boolean btStart() {
		started = true;
		final BluetoothListener l = btListener;
		if (l != null)
			main.post(() -> l.onBluetoothState(true));
		return true;
	}

	public void btStop() {
		disconnectBTDevice();
		started = false;
		final BluetoothListener l = btListener;
		if (l != null)
			main.post(() -> l.onBluetoothState(false));
	}

	public boolean scanBTDevice(int mode) {
		final BluetoothListener l = btListener;
		if (!started)
			return false;
		if (l != null) {
			main.post(() -> l.onBluetoothDeviceScaning());
			main.post(() -> l.onBluetoothDeviceFound(new DevItem(READER_NAME, READER_ADDRESS, -60)));
			main.post(() -> l.onBluetoothDeviceScanOver());
		}
		return true;
	}

	public boolean connectBTDeviceByAddress(String address) {
		return connect(READER_ADDRESS.equalsIgnoreCase(address));
	}

	public boolean connectBTDeviceByName(String name) {
		return connect(READER_NAME.equals(name));
	}

	private boolean connect(boolean reader) {
		final BluetoothListener l = btListener;
		if (!started)
			return false;
		if (l != null)
			main.post(() -> l.onBluetoothDeviceConnecting());
		link.post(reader ? 1 : 3, null, 0);
		return true;
	}

	public void disconnectBTDevice() {
		if (reading == this)
			reading = null;
		if (device.mIsConnect)
			link.post(4, null, 0);
	}

	@Override
	public void onBluetoothConnectSuccess() {
		if (btListener != null)
			btListener.onBluetoothDeviceConnected();
	}

	@Override
	public void onBluetoothConnectFailed() {
		if (btListener != null)
			btListener.onBluetoothDeviceConnectFailed();
	}

	@Override
	public void onBluetoothDisconnected() {
		if (btListener != null)
			btListener.onBluetoothDeviceDisconnected();
	}

	private void send(String action) {
		clearAll();
		setCurrentAction(action);
	}

	@Override
	public void cmdGetMagCardData() {
		send(Commands.BASIC_COPMMANDS[2].split(";")[2]);
		if (device.mIsConnect) {
			reading = this;
			answerSwipe();
		}
	}

	@Override public void cmdGetCardInfo() { send(Commands.EMV_COPMMANDS[1].split(";")[1]); }
	@Override public void cmdGetDeviceInfo(int type) { send(type == 0 ? "SerialNumber" : type == 1 ? "BatteryLevel" : "SleepTimer"); }
	@Override public void cmdGetPIN() { send(Commands.BASIC_COPMMANDS[7].split(";")[2]); }
	@Override public void cmdGetTerminalVersion() { send(Commands.BASIC_COPMMANDS[1].split(";")[2]); }
	@Override public void cmdICCardAccess(String command) { send(Commands.BASIC_COPMMANDS[6].split(";")[2]); }
	@Override public void cmdICCardPowerOff() { send(Commands.BASIC_COPMMANDS[5].split(";")[2]); }
	@Override public void cmdICCardPowerOn() { send(Commands.BASIC_COPMMANDS[4].split(";")[2]); }
	@Override public void cmdICCardStatus() { send(Commands.BASIC_COPMMANDS[3].split(";")[2]); }
	@Override public void cmdSetDeviceInfo(int type, String info) { send(Commands.BASIC_COPMMANDS[9].split(";")[2]); }
	@Override public void cmdTransactionCancel() { send(Commands.EMV_COPMMANDS[2].split(";")[1]); }
	@Override public void cmdTransactionLogGet(int index) { send(Commands.EMV_COPMMANDS[10].split(";")[1]); }
	@Override public void cmdTransactionLogGetCount() { send(Commands.EMV_COPMMANDS[9].split(";")[1]); }
	@Override public void cmdTransactionLogReset() { send(Commands.EMV_COPMMANDS[8].split(";")[1]); }
	@Override public void cmdTransactionOnlineProcessResult(String resp) { send(Commands.EMV_COPMMANDS[7].split(";")[1]); }
	@Override public void cmdTransactionPinEntry() { send(Commands.EMV_COPMMANDS[5].split(";")[1]); }
	@Override public void cmdTransactionSelectAid(int index) { send(Commands.EMV_COPMMANDS[4].split(";")[1]); }
	@Override public void cmdTransactionServerConnectivity(boolean connected) { send(Commands.EMV_COPMMANDS[6].split(";")[1]); }

	@Override
	public void cmdTransactionStart(int terminalEntryCapability, boolean forceOnline,
			int supportedApplications, long currencyTransaction, long amountTransaction,
			String otherAmount, String extras) {
		send(Commands.EMV_COPMMANDS[3].split(";")[1]);
	}

	@Override
	public void clearCommand() {
		link.clearCommand();
	}

	@Override
	public String getCommand() {
		return link.getCommand();
	}

	@Override
	public boolean isStreamMode() {
		return true;
	}
}
