package mpos.sdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import mpos.sdk.lib.interfaces.CommandListener;
import mpos.sdk.lib.interfaces.DataListener;
import mpos.sdk.lib.util.Util;

/**
 * Base of the reader transports (AudioLib, BTLib). A command sets the current action and starts the
 * reply timer; the reply, read with getCommand as hex, is text fields separated by FIELD_SEPARATOR,
 * the first being the status ("00" = done), and goes to the CommandListener callback of the
 * action. No reply within RESPONSE_TIMEOUT ms gives onTerminalStatus(STATUS_TIMEOUT, action).
 */
public abstract class CommonLib implements DataListener {

	public static final int STATUS_TIMEOUT = -1;
	public static final long RESPONSE_TIMEOUT = 15000;
	static final String FIELD_SEPARATOR = "\u001c";

	protected Context context;
	private CommandListener commandListener;
	private DataListener nextListener;
	private String action = "";
	private final Handler timer = new Handler(Looper.getMainLooper());
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (commandListener != null)
				commandListener.onTerminalStatus(STATUS_TIMEOUT, action);
		}
	};

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Also told of every reply, after the CommandListener (the audio player, to go on with a command
	 * sent in several packets).
	 */
	public void setNextListener(DataListener listener) {
		nextListener = listener;
	}

	public void setCurrentAction(String action) {
		this.action = action;
		timer.removeCallbacks(timeout);
		timer.postDelayed(timeout, RESPONSE_TIMEOUT);
	}

	/**
	 * Drops the current action, its reply timer and any reply data.
	 */
	public void clearAll() {
		timer.removeCallbacks(timeout);
		action = "";
		clearCommand();
	}

	@Override
	public void onDataReceived() {
		String data = getCommand();
		clearCommand();
		timer.removeCallbacks(timeout);
		if (commandListener != null)
			dispatch(commandListener, new String(Util.hexString2Bytes(data)).split(FIELD_SEPARATOR, -1));
		if (nextListener != null)
			nextListener.onDataReceived();
	}

	private void dispatch(CommandListener l, String[] f) {
		if (!"00".equals(f[0])) {
			l.onTerminalStatus(Integer.parseInt(f[0], 16), action);
			return;
		}
		switch (action) {
		case "TerminalVersion": l.onGetTerminalVersion(field(f, 1)); break;
		case "MagCard": l.onGetMagCardData(f[0], field(f, 1), field(f, 2), field(f, 3)); break;
		case "ICCardStatus": l.onICCardStatus(number(f, 1), field(f, 2)); break;
		case "ICCardPowerOn": l.onICCardPowerOn(field(f, 1)); break;
		case "ICCardAccess": l.onICCardAccess(field(f, 1)); break;
		case "GetPIN": l.onGetPIN(field(f, 1)); break;
		case "SerialNumber": l.onGetDeviceSN(field(f, 1)); break;
		case "BatteryLevel": l.onGetDeviceBattery(number(f, 1), field(f, 2)); break;
		case "SleepTimer": l.onGetDeviceSleepTime(number(f, 1)); break;
		case "CardInfo": l.onGetCardInfo(field(f, 1), field(f, 2), field(f, 3), field(f, 4)); break;
		case "TransactionLogGetCount": l.onTransactionLogGetCount(number(f, 1)); break;
		case "TransactionLogGet": l.onTransactionLogGet(field(f, 1)); break;
		default: l.onTerminalStatus(0, action); // actions with no callback of their own
		}
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	private static int number(String[] f, int i) {
		return field(f, i).isEmpty() ? 0 : Integer.parseInt(field(f, i));
	}

	public abstract void clearCommand();

	public abstract String getCommand();

	public abstract boolean isStreamMode();

	public abstract void cmdGetCardInfo();

	public abstract void cmdGetDeviceInfo(int type);

	public abstract void cmdGetMagCardData();

	public abstract void cmdGetPIN();

	public abstract void cmdGetTerminalVersion();

	public abstract void cmdICCardAccess(String command);

	public abstract void cmdICCardPowerOff();

	public abstract void cmdICCardPowerOn();

	public abstract void cmdICCardStatus();

	public abstract void cmdSetDeviceInfo(int type, String info);

	public abstract void cmdTransactionCancel();

	public abstract void cmdTransactionLogGet(int index);

	public abstract void cmdTransactionLogGetCount();

	public abstract void cmdTransactionLogReset();

	public abstract void cmdTransactionOnlineProcessResult(String resp);

	public abstract void cmdTransactionPinEntry();

	public abstract void cmdTransactionSelectAid(int index);

	public abstract void cmdTransactionServerConnectivity(boolean connected);

	public abstract void cmdTransactionStart(int terminalEntryCapability, boolean forceOnline,
			int supportedApplications, long currencyTransaction, long amountTransaction,
			String otherAmount, String extras);
}
