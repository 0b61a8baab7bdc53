package com.velronia.circular;

import com.velronia.core.archive.HexConverter;

import java.io.Serializable;

/**
 * Each block has a rolling checksum and a strong checksum (byte array of 16
 * elements).
 * 
 */
public final class BlockSignature implements Serializable {

	/**
	 * Rolling value is expected to hold the result of RollingChecksum.getChecksum for this block.
	 */
	public int rolling = 0;
	/**
	 * Strong checksum is always 16 bytes; toString prints it in hex.
	 */
	public byte[] strong = new byte[16];

	/**
	 * Constructor
	 */
	public BlockSignature() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("rolling: ");
		sb.append(rolling);
		sb.append(", strong: ");
		sb.append(HexConverter.toHex(strong));
		return sb.toString();
	}

}
