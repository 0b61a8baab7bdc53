package com.velronia.codec.base64;

/**
 *
 *
 * @summary Provides encoding and decoding using the Base64 algorithm.
 *
 */
final public class Base64 {
	/**
	 * Indexed by input byte value; entries stay -1 unless the byte is a Base64 alphabet character.
	 */
	private static final byte[] decodeTable = new byte[0xff];
	private static final byte[] encodeTable = new byte[64];

	static {
		int i;
		int k;

		/* initialize decode table */
		for (i = 0; i < 0xff; i++) {
			decodeTable[i] = -1;
		}

		// Maps 'A'..'Z' to 0..25; lowercase follows at 26..51 and digits at 52..61.
		for (i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}

		for (i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) ((i - 'a') + 26);
		}

		for (i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) ((i - '0') + 52);
		}

		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		/* initialize encode table */
		for (i = 0; i <= 25; i++) {
			encodeTable[i] = (byte) ('A' + i);
		}

		for (i = 26, k = 0; i <= 51; i++, k++) {
			encodeTable[i] = (byte) ('a' + k);
		}

		for (i = 52, k = 0; i <= 61; i++, k++) {
			encodeTable[i] = (byte) ('0' + k);
		}

		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	private Base64() {
	};

	/**
	 * Encode a byte array using Base64 algorithm.
	 *
	 * @param binaryData
	 *            Byte array to be encoded.
	 * @return Encoded Base64 character data as a byte array.
	 */
	public static byte[] encode(byte[] binaryData) {
		// Output is four characters per started group of three input bytes. For example, 5 bytes
		// give 40 bits, remainder 16 and 8 output bytes, the last being one '='.
		int bits = (binaryData.length << 3);
		int remainder = bits % 24;
		int dataLength = (bits - remainder);
		byte[] encoded;

		// An empty input gives a zero-length result.
		if (remainder != 0) {
			encoded = new byte[((dataLength / 24) + 1) << 2];
		} else {
			encoded = new byte[(dataLength / 24) << 2];
		}

		byte k;
		byte l;
		byte b1;
		byte b2;
		byte b3;

		int encodedIndex = 0;
		int dataIndex = 0;

		/* encode 24-bit blocks */
		for (int i = 0; i < dataLength; i += 24) {
			b1 = binaryData[dataIndex++];
			b2 = binaryData[dataIndex++];
			b3 = binaryData[dataIndex++];
			// The low 4 bits of b2 and low 2 bits of b1 become the high bits of the 3rd and 2nd
			// output characters.
			l = (byte) (b2 & 0x0f);
			k = (byte) (b1 & 0x03);

			/* shift off the sign bits */
			byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = ((b2 & 0x80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
			byte val3 = ((b3 & 0x80) == 0) ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xfc);

			encoded[encodedIndex++] = encodeTable[val1];
			encoded[encodedIndex++] = encodeTable[val2 | (k << 4)];
			encoded[encodedIndex++] = encodeTable[(l << 2) | val3];
			encoded[encodedIndex++] = encodeTable[b3 & 0x3f];
		}

		/* determine if there are any leftover bits */
		if (remainder != 0) {
			// One leftover byte gives two characters plus "=="; two leftover bytes give three
			// characters plus "=".
			if (remainder == 8) {
				b1 = binaryData[dataIndex];
				k = (byte) (b1 & 0x03);

				/* shift off the sign bits */
				byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
				encoded[encodedIndex++] = encodeTable[val1];
				encoded[encodedIndex++] = encodeTable[k << 4];
				encoded[encodedIndex++] = (byte) '=';
				encoded[encodedIndex++] = (byte) '=';
			} else if (remainder == 16) {
				b1 = binaryData[dataIndex];
				b2 = binaryData[dataIndex + 1];
				l = (byte) (b2 & 0x0f);
				k = (byte) (b1 & 0x03);

				/* shift off the sign bits */
				byte val1 = ((b1 & 0x80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
				byte val2 = ((b2 & 0x80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);

				encoded[encodedIndex++] = encodeTable[val1];
				encoded[encodedIndex++] = encodeTable[val2 | (k << 4)];
				encoded[encodedIndex++] = encodeTable[l << 2];
				encoded[encodedIndex++] = (byte) '=';
			}
		}

		return encoded;
	}

	/**
	 * Decode a byte array containing Base64 encoded character data.
	 *
	 * @param encoded
	 *            A byte array containing Base64 encoded character data.
	 *
	 * @return a byte array containing binary data.
	 */
	public static byte[] decode(byte[] encoded) {
		// An empty input is returned as an empty array before the last character is read.
		if (encoded.length == 0) {
			return new byte[0];
		} else {
			// Only whole groups of four are decoded, so any trailing characters beyond the last
			// full group are not read.
			int numberQuartet = encoded.length / 4;
			int encodedIndex = 0;
			int dataIndex = 0;
			{
				/* calculate true length by ignoring '=' if present */
				int i;

				// Trailing '=' characters are stripped from the count. For example, "TQ==" leaves
				// i = 2, and 2 - 1 quartet gives 1 output byte.
				for (i = encoded.length; encoded[i - 1] == '='; i--) {
					if (i == 1) {
						/* input consists of pad characters only */
						return new byte[0];
					}
				}

				// Each quartet is 4 characters but yields 3 bytes, so subtracting one per quartet
				// gives the byte count. For example, "TWE=" gives 3 - 1 = 2.
				byte[] decoded = new byte[i - numberQuartet];

				/* for each group of four, build up a 24-bit chunk */
				for (i = 0; i < numberQuartet; i++) {
					byte b3;
					byte b4;
					byte v2;
					byte v3;
					byte v4;
					byte v1;

					dataIndex = i << 2;

					b3 = encoded[dataIndex + 2];
					b4 = encoded[dataIndex + 3];
					v1 = decodeTable[encoded[dataIndex++]];
					v2 = decodeTable[encoded[dataIndex++]];

					// Padding may only appear in the final quartet, where it shortens the output
					// to one byte ('=' third) or two bytes ('=' fourth).
					if ((b3 == '=') || (b4 == '=')) /* check for pad characters */ {
						if (b3 == '=') {
							decoded[encodedIndex] = (byte) ((v1 << 2) | (v2 >> 4));
						} else if (b4 == '=') {
							v3 = decodeTable[encoded[dataIndex++]];
							decoded[encodedIndex] = (byte) ((v1 << 2) | (v2 >> 4));

							/* high 2 shifted to higher order */
							decoded[encodedIndex + 1] = (byte) (((v2 & 0xf) << 4) | ((v3 >> 2) & 0xf));
						}
					} else {
						v3 = decodeTable[encoded[dataIndex++]];
						v4 = decodeTable[encoded[dataIndex++]];
						decoded[encodedIndex] = (byte) ((v1 << 2) | (v2 >> 4));

						/* high 2 shifted to higher order */
						decoded[encodedIndex + 1] = (byte) (((v2 & 0xf) << 4) | ((v3 >> 2) & 0xf));
						decoded[encodedIndex + 2] = (byte) ((v3 << 6) | v4);
					}

					/* every quartet advances the output by three bytes */
					encodedIndex += 3;
				}

				return decoded;
			}
		}
	}
}
