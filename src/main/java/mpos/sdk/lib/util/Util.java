package mpos.sdk.lib.util;

public class Util {

	/**
	 * One byte as two upper-case hex digits.
	 */
	public static String intToHex(int value) {
		return String.format("%02X", value);
	}

	/**
	 * value in hex, zero-padded to width digits.
	 */
	public static String longToHex(long value, int width) {
		return String.format("%0" + width + "X", value);
	}

	/**
	 * Cuts the hex payload into pieces of at most length digits, each sent after the command; an
	 * empty payload still gives one packet.
	 */
	public static String[] splitCommandInLength(String command, String data, int length) {
		int count = Math.max(1, (data.length() + length - 1) / length);
		String[] packets = new String[count];
		for (int i = 0; i < count; i++) {
			packets[i] = command + data.substring(i * length, Math.min(data.length(), (i + 1) * length));
		}
		return packets;
	}

	public static String bytes2HexString(byte[] buf, int len) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < len; i++) {
			hex.append(String.format("%02X", buf[i] & 0xFF));
		}
		return hex.toString();
	}

	public static byte[] hexString2Bytes(String hex) {
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buf;
	}
}
