package com.velronia.archive;

/**
 * Provides Base64 encoding and decoding.
 */
public final class Base64 {

	/** Mapping table from 6-bit nibbles to Base64 characters. */
	private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

	/** Mapping table from Base64 characters to 6-bit nibbles. */
	private static byte[] DECODE_TABLE = new byte[0x100];

	static {
		//These characters will be ignored
		for (int i = 0; i < DECODE_TABLE.length; i++){
			// Every byte starts at -1 so that characters outside the alphabet, including '=', are
			// skipped by decode.
			DECODE_TABLE[i] = -1;
		}

		for (int i = 'A'; i <= 'Z'; i++){
			DECODE_TABLE[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++){
			DECODE_TABLE[i] = (byte) (i + 26 - 'a');
		}
		for (int i = '0'; i <= '9'; i++){
			DECODE_TABLE[i] = (byte) (i + 52 - '0');
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;
	}

	/**
	 * Decodes Base64 data into raw binary. Bytes in the range 0x00 to 0xFF are
	 * valid decoded values.
	 *
	 * @param	data Base64-encoded input data.
	 * @return	Decoded data. Will be whatever length is required; equivalent
	 *			number of characters in the original.
	 */
	public static byte[] decode(char[] data)
	{
		// Compute the number of valid characters. This basically strips
		// any invalid characters aka not in the alphabet.
		int length = data.length;
		int index;
		for (index = 0; index < data.length; index++)
		{
			// Characters above 0xFF would index past the 256-entry table, so they are counted as
			// invalid before any lookup.
			if ((data[index] <= 0xFF) && (DECODE_TABLE[data[index]] >= 0))
				continue;

			length--;
		}

		// Determine how long the decoded buffer is.
		byte[] tmp = new byte[(3 * (length / 4)) + ((length % 4) == 3 ? 2 : ((length % 4) == 2 ? 1 : 0))];

		// Each 4 valid characters give 3 bytes and a remainder of 3 or 2 gives 2 or 1; e.g. 6
		// valid characters give 3 + 1 = 4 bytes, and the last 4 bits are dropped.
		int bits = 0; // number of bits collected but not yet written
		int value = 0;
		int tdx = 0;

		for (index = 0; index < data.length; index++)
		{
			byte code = (data[index] > 0xFF) ? (byte) -1 : DECODE_TABLE[data[index]];

			// Characters outside the alphabet are skipped
			if (code >= 0) {
				// Upper bits of value may overflow, but only the bits just above `bits` are
				// written, and the byte cast drops the rest.
				value = (value << 6) | code;
				bits += 6;
				if (bits >= 8) {
					bits -= 8;
					tmp[tdx++] = (byte) (value >> bits);
				}
			}
		}

		// Checks that the first pass counted exactly the characters the second pass consumed.
		if (tdx != tmp.length)
			throw new Error("Miscalculated data length (wrote " + tdx + " instead of " + tmp.length + ")");

		return (tmp);
	}

	/**
	 * Encodes raw binary data into Base64 characters.
	 *
	 * @param	data Raw binary data.
	 * @return	Base64-equivalent character data.
	 */
	public static char[] encode(byte[] data)
	{
		// Four characters per started group of 3 bytes; e.g. 4 bytes give ((4 + 2) / 3) * 4 = 8
		// characters.
		char[] out = new char[((data.length + 2) / 3) * 4];

		// 3 bytes => 4 characters of the alphabet
		// 2 bytes => 4 bytes using the equal sign to pad
		// 1 byte => 4 bytes using two equal signs
		for (int index = 0, i = 0; index < data.length; i += 4)
		{
			boolean quad = false;
			boolean trip = false;

			int val = (0xFF & data[index]);
			val <<= 8;
			if ((index + 1) < data.length)
			{
				val |= (0xFF & data[index + 1]);
				trip = true;
			}

			val <<= 8;
			if ((index + 2) < data.length)
			{
				val |= (0xFF & data[index + 2]);
				quad = true;
			}

			// Index 64 is '=', so a missing second or third byte becomes padding.
			out[i + 3] = ALPHABET[(quad ? (val & 0x3F) : 64)];
			val >>= 6;
			out[i + 2] = ALPHABET[(trip ? (val & 0x3F) : 64)];

			val >>= 6;
			out[i + 1] = ALPHABET[val & 0x3F];

			val >>= 6;
			out[i] = ALPHABET[val & 0x3F];
			index += 3;
		}

		return (out);
	}
}
