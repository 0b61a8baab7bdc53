package com.velronia.commons.synamerge;

/**
 * Rolling Adler-32 checksum of a block. update(byte[], int, int) starts over on the given bytes;
 * update(byte) then rolls the block one byte on: the oldest byte leaves and the new one enters,
 * so the value stays the Adler-32 of the last block-length bytes.
 */
public final class AdlerCheckSum {

	private static final int MOD = 65521;

	private int a = 1, b = 0;
	private byte[] window = new byte[0];
	private int start = 0;

	public final void reset() {
		a = 1;
		b = 0;
		window = new byte[0];
		start = 0;
	}

	public final void update(byte[] data, int offset, int length) {
		reset();
		window = new byte[length];
		System.arraycopy(data, offset, window, 0, length);
		for (int i = 0; i < length; i++) {
			a = (a + (window[i] & 0xFF)) % MOD;
			b = (b + a) % MOD;
		}
	}

	public final void update(byte in) {
		int n = window.length;
		if (n == 0) {
			update(new byte[] { in }, 0, 1);
			return;
		}
		int out = window[start] & 0xFF;
		window[start] = in;
		start = (start + 1) % n;
		a = ((a - out + (in & 0xFF)) % MOD + MOD) % MOD;
		b = (int) (((b - (long) n * out - 1 + a) % MOD + MOD) % MOD);
	}

	public final int getValue() {
		return (b << 16) | a;
	}
}
