package com.rennetix.reader.emv;

import com.rennetix.reader.emv.commands.SolicitedType;

import java.io.ByteArrayOutputStream;

/**
 * A command to the reader, framed as NAD PCB LEN [CLA INS P1 P2 (Lc data) Le] LRC (LRC = XOR of the bytes
 * before it). Each command gives its class and instruction bytes, its parameters and data.
 */
public abstract class Command {

	private final SolicitedType type;
	private final int cla, ins;
	private final String p1, p2, dataHex;

	protected Command(SolicitedType type, int cla, int ins, String p1, String p2, String dataHex) {
		this.type = type;
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.dataHex = dataHex;
	}

	public SolicitedType getType() {
		return type;
	}

	public byte[] getCommand() {
		byte[] data = hexToBytes(dataHex);
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(cla);
		apdu.write(ins);
		apdu.write(Integer.parseInt(p1, 16));
		apdu.write(Integer.parseInt(p2, 16));
		if (data.length > 0) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		apdu.write(0);
		byte[] inf = apdu.toByteArray();
		byte[] frame = new byte[inf.length + 4];
		frame[0] = 0x01;
		frame[1] = 0x00;
		frame[2] = (byte) inf.length;
		System.arraycopy(inf, 0, frame, 3, inf.length);
		byte lrc = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		frame[frame.length - 1] = lrc;
		return frame;
	}

	/** A TLV item (hex): tag, length, value. */
	protected static String tlv(String tag, String valueHex) {
		int length = valueHex.length() / 2;
		return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + valueHex;
	}

	/** An amount ("12.50") as 6-byte BCD in minor units. */
	protected static String amountBcd(String amount) {
		return String.format("%012d", Math.round(Double.parseDouble(amount) * 100));
	}

	protected static String textHex(String text) {
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray()) {
			hex.append(String.format("%02X", (int) c & 0xFF));
		}
		return hex.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
