package com.velronia.core.archive;

/**
 * Turns bytes into lower-case hexadecimal text, two digits a byte.
 */
public final class HexConverter {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexConverter() {
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
