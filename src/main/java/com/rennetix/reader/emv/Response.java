/*
 * A daemon timer polls the stream every 50 ms; bytes gather in pending, whole frames are cut off
 * and passed to frame, which joins chained frames, splits off the status words, parses the data
 * with BertlvParser and dispatches. Fields hold the last complete answer for the getters and are
 * written on the timer thread.
 */
package com.rennetix.reader.emv;

import com.rennetix.lib.BertlvParser;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reads the reader's frames (NAD PCB LEN [data SW1 SW2] LRC; PCB bit 0x01 = more frames follow, bit 0x40 =
 * unsolicited) from its stream on a timer and hands each answer to the listener. Holds the last answer.
 */
public class Response {

	private final InputStream inputStream;
	private final Timer timer = new Timer("reader-response", true);
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final ByteArrayOutputStream chained = new ByteArrayOutputStream();
	private OnResponseListener listener;
	private int nad, pcb, length, lrc;
	private boolean checkedLRC, unSolicited;
	private String templateTag = "", dataField = "", sw1 = "", sw2 = "";

	public Response(InputStream inputStream) {
		this.inputStream = inputStream;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				read();
			}
		}, 0, 50);
	}

	public void registerResponseListener(OnResponseListener listener) {
		this.listener = listener;
	}

	public void stopTimer() {
		timer.cancel();
	}

	private synchronized void read() {
		try {
			// available() keeps the timer thread from blocking; only bytes already buffered are
			// read.
			int available = inputStream.available();
			if (available > 0) {
				byte[] buffer = new byte[available];
				pending.write(buffer, 0, inputStream.read(buffer));
			}
			byte[] bytes = pending.toByteArray();
			// A frame is LEN plus four bytes (NAD, PCB, LEN, LRC): 01 00 02 90 00 93 has LEN 2, so
			// 6 bytes; a shorter tail stays in pending for the next tick.
			while (bytes.length >= 4 && bytes.length >= (bytes[2] & 0xFF) + 4) {
				int frameLength = (bytes[2] & 0xFF) + 4;
				frame(bytes, frameLength);
				pending.reset();
				pending.write(bytes, frameLength, bytes.length - frameLength);
				bytes = pending.toByteArray();
			}
		} catch (IOException e) {
			timer.cancel();
		}
	}

	private void frame(byte[] bytes, int frameLength) {
		nad = bytes[0] & 0xFF;
		pcb = bytes[1] & 0xFF;
		lrc = bytes[frameLength - 1] & 0xFF;
		int xor = 0;
		for (int i = 0; i < frameLength - 1; i++) {
			xor ^= bytes[i] & 0xFF;
		}
		// A mismatch is only recorded in checkedLRC and the frame is processed either way; for 01
		// 00 02 90 00 the XOR is 93.
		checkedLRC = xor == lrc;
		chained.write(bytes, 3, frameLength - 4);
		// With PCB bit 0x01 set only this frame's data is kept until the chain's last frame, so
		// NAD, PCB and LRC end up describing that last frame.
		if ((pcb & 0x01) != 0) {
			return;
		}
		byte[] inf = chained.toByteArray();
		chained.reset();
		length = inf.length;
		unSolicited = (pcb & 0x40) != 0;
		StringBuilder hex = new StringBuilder();
		for (byte b : inf) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		String all = hex.toString();
		// The last two bytes are SW1 and SW2, so a field ending 9000 gives 90 and 00; with fewer
		// than two bytes all parts are empty.
		sw1 = all.length() >= 4 ? all.substring(all.length() - 4, all.length() - 2) : "";
		sw2 = all.length() >= 4 ? all.substring(all.length() - 2) : "";
		dataField = all.length() >= 4 ? all.substring(0, all.length() - 4) : "";
		templateTag = dataField.length() >= 2 ? dataField.substring(0, 2) : "";
		Map<String, String> data = new LinkedHashMap<String, String>();
		try {
			data = new BertlvParser().parseData(dataField);
		} catch (RuntimeException e) {
			checkedLRC = false;
		}
		if (listener == null) {
			return;
		}
		if (unSolicited) {
			UnSolicitedType type = getUnSolicitedType(data);
			// Unsolicited answers with none of the known tags are not delivered.
			if (type != null) {
				listener.onUnsolicitedResponse(type, data);
			}
		} else {
			// ResponseTemplate.of gives null for any template other than E3, E4, E5 and E1 with
			// DFAE02, and that null is passed on.
			listener.onResponse(ResponseTemplate.of(templateTag, dataField), data);
		}
	}

	private UnSolicitedType getUnSolicitedType(Map<String, String> data) {
		// Tags are tried in this order, so a map holding both 48 and C3 counts as card status.
		if (data.containsKey("48")) {
			return UnSolicitedType.CARD_STATUS;
		} else if (data.containsKey("C3")) {
			return UnSolicitedType.DEVICE_STATUS;
		} else if (data.containsKey("DFA101") || data.containsKey("DFA201")) {
			return UnSolicitedType.PIN_ENTRY_STATUS;
		} else if (data.containsKey("DFA205")) {
			return UnSolicitedType.KEYBOARD_STATUS;
		} else if (data.containsKey("DFA209")) {
			return UnSolicitedType.BATTERY_STATUS;
		}
		return null;
	}

	public boolean isUnSolicitedResponse() {
		return unSolicited;
	}

	public UnSolicitedType getUnSolicitedType() {
		return unSolicited ? getUnSolicitedType(new BertlvParser().parseData(dataField)) : null;
	}

	public String getTemplateTag() {
		return templateTag;
	}

	public String getDataField() {
		return dataField;
	}

	public boolean isSuccessfulResponse() {
		return "90".equals(sw1) && "00".equals(sw2);
	}

	public int getNAD() {
		return nad;
	}

	public int getPCB() {
		return pcb;
	}

	public int getReponseAPDULength() {
		return length;
	}

	public String getSW1() {
		return sw1;
	}

	public String getSW2() {
		return sw2;
	}

	public int getLRC() {
		return lrc;
	}

	public boolean isCheckedLRC() {
		return checkedLRC;
	}
}
