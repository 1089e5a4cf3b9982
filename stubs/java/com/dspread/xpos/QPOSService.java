/*
 * Stand-in for the QPOS card reader's SDK (com.dspread.xpos, not served on Maven Central): a reader that
 * connects at once and reports the card a test's call inserts (insertCard); callbacks on the listener's handler.
 */
package com.dspread.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.Hashtable;

public class QPOSService {

	public enum CommunicationMode { USB_OTG_CDC_ACM, UART, BLUETOOTH_2Mode }

	public enum DoTradeResult { MCR }

	public interface QPOSServiceListener {
		void onRequestQposConnected();

		void onQposIdResult(Hashtable<String, String> posId);

		void onRequestWaitingUser();

		void onGetCardNoResult(String cardNo);

		void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

		void onReturnGetPinResult(Hashtable<String, String> result);
	}

	private static final int IDLE = 0, CARD_NO = 1, TRADE = 2;
	private static QPOSService instance;
	private static String card;
	private Handler handler;
	private QPOSServiceListener listener;
	private boolean connected;
	private int waiting = IDLE;
	private String address = "";

	public static QPOSService getInstance(CommunicationMode mode) {
		if (instance == null) {
			instance = new QPOSService();
		}
		return instance;
	}

	public static String getSdkVersion() {
		// Returns a fixed text in this stub, not the reader SDK's version string.
		return "stand-in";
	}

	/** A test's call: the card (its number) now in the reader; a waiting read gets it. */
	public static void insertCard(String cardNo) {
		card = cardNo;
		if (instance != null) {
			instance.deliver();
		}
	}

	public void setConext(Context context) {
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	public boolean getBluetoothState() {
		return connected;
	}

	public void connectBluetoothDevice(boolean autoConnect, int timeout, String address) {
		this.address = address;
		connect();
	}

	public void openUsb(UsbDevice device) {
		address = device.getDeviceName();
		connect();
	}

	public void setDeviceAddress(String address) {
		this.address = address;
	}

	public void openUart() {
		connect();
	}

	private void connect() {
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestQposConnected();
			}
		});
	}

	public void getQposId() {
		final Hashtable<String, String> id = new Hashtable<String, String>();
		id.put("posId", address);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQposIdResult(id);
			}
		});
	}

	public void getCardNo() {
		waitFor(CARD_NO);
	}

	public void doTrade(int timeout) {
		waitFor(TRADE);
	}

	private void waitFor(int request) {
		waiting = request;
		if (card == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onRequestWaitingUser();
				}
			});
		}
		deliver();
	}

	private void deliver() {
		if (card == null || waiting == IDLE || listener == null) {
			return;
		}
		final String cardNo = card;
		final int request = waiting;
		waiting = IDLE;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (request == CARD_NO) {
					listener.onGetCardNoResult(cardNo);
				} else {
					Hashtable<String, String> data = new Hashtable<String, String>();
					data.put("pan", cardNo);
					data.put("maskedPAN", cardNo.substring(0, Math.min(6, cardNo.length())) + "xxxxxx"
							+ cardNo.substring(Math.max(0, cardNo.length() - 4)));
					listener.onDoTradeResult(DoTradeResult.MCR, data);
				}
			}
		});
	}

	/** The reader has no keypad here: the holder enters no PIN (empty PIN block). */
	public void getPin(String time) {
		pinResult();
	}

	public void getPin(int keyIndex, int maxLen, int minLen, String prompt, String pan, String extra, int timeout) {
		pinResult();
	}

	private void pinResult() {
		final Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("pinBlock", "");
		result.put("pinKsn", "");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReturnGetPinResult(result);
			}
		});
	}

	public Hashtable<String, String> getNFCBatchData() {
		Hashtable<String, String> batch = new Hashtable<String, String>();
		String pan = card == null ? "" : (card.length() % 2 == 0 ? card : card + "F");
		batch.put("tlv", "5A" + String.format("%02X", pan.length() / 2) + pan);
		return batch;
	}

	public void selectEmvApp(int index) {
	}

	public void resetPosStatus() {
		waiting = IDLE;
	}

	public void resetQPOS() {
		waiting = IDLE;
		connected = false;
	}
}
