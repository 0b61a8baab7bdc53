package com.velronia.circular;

import java.io.Serializable;

/**
 * Class to compute and update a signature
 */
public final class RollingChecksum implements Checksum, Serializable, Cloneable {

	/**
	 * Offset
	 */
	private int offset;
	/**
	 * The checksum
	 */
	private int sumA;

	/**
	 * The checksum
	 */
	private int sumB;

	/**
	 * The index
	 */
	private int index;

	/**
	 * Window size (block size)
	 */
	private int windowSize;
	/**
	 * Window of data
	 */
	private byte[] window;

	/**
	 * Constructor
	 */
	public RollingChecksum() {
		offset = 0;
		sumA = 0;
		sumB = 0;
		index = 0;
	}

	/**
	 * Update the window
	 * 
	 * @param buffer
	 *            Buffer
	 * @param start
	 *            Start
	 * @param len
	 *            Length
	 */
	public final void update(final byte[] buffer, final int start, final int len) {
		window = new byte[len];
		// Copies len bytes of buffer beginning at index start.
		System.arraycopy(buffer, start, window, 0, len);
		reset();

		windowSize = window.length;

		int i = 0;
		// Main loop takes four bytes per pass and stops while at least one byte is left over, so
		// the tail loop below always handles 1 to 4 bytes for a non-empty window.
		for (i = 0; i < window.length - 4; i += 4) {
			sumB += 4 * (sumA + window[i]) + 3 * window[i + 1] + 2
					* window[i + 2] + window[i + 3] + 10 * offset;
			sumA += window[i] + window[i + 1] + window[i + 2] + window[i + 3]
					+ 4 * offset;
		}
		for (; i < window.length; i++) {
			// Same per-byte rule the four-byte loop unrolls: each byte plus offset adds to sumA,
			// then sumB adds the running sumA.
			sumA += window[i] + offset;
			sumB += sumA;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#clone()
	 */
	public final Object clone() {
		try {
			RollingChecksum copy = (RollingChecksum) super.clone();
			if (window != null) {
				copy.window = window.clone();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(); // should not happen
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(Object)
	 */
	public final boolean equals(Object object) {
		if (((RollingChecksum) object).sumA == sumA
				&& ((RollingChecksum) object).sumB == sumB) {
			return true;
		}
		return false;
	}

	/**
	 * Low 16 bits of sumA combined with sumB shifted into the high bits
	 * 
	 * @return the checksum
	 */
	public final int getChecksum() {
		int sigA, sigB;
		sigA = ((sumA & 0xffff));
		// Only the low 16 bits of sumB survive the shift, so two windows whose sumB differ by a
		// multiple of 65536 give the same checksum.
		sigB = sumB << 16;
		return (sigA | sigB);
	}

	/**
	 * Reset the calculation
	 */
	public final void reset() {
		index = 0;
		sumA = sumB = windowSize = 0;
	}

	/**
	 * Adjust the checksum and the window
	 * 
	 * @param drop
	 *            Byte entering the window; replaces the oldest byte
	 */
	public final void roll(byte drop) {
		// Removes the oldest byte; sumB drops it windowSize times because each of the windowSize
		// prefix sums held it once.
		this.sumA -= (window[index] + offset);
		sumB -= (windowSize * (window[index] + offset));
		sumA += drop + offset;
		sumB += sumA;
		window[index] = drop;
		index++;
		// Index wraps so the window array is used as a ring buffer of windowSize bytes; roll
		// requires update to have run first.
		if (index == windowSize) {
			index = 0;
		}
	}
}
