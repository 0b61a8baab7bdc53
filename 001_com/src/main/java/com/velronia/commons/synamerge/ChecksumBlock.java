package com.velronia.commons.synamerge;

import java.io.Serializable;

/**
 * The checksums of one block of a file: the rolling adler-32 value and the 16 byte MD5 digest.
 */
public final class ChecksumBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Adler-32 value of the block. */
	public int adlerChecksum;

	/** MD5 digest of the block, always 16 bytes. */
	public byte[] md5Checksum = new byte[16];

	public ChecksumBlock() {
	}

	/**
	 * Copies the first 16 bytes of the digest.
	 */
	public final void setMd5Checksum(byte[] md5) {
		System.arraycopy(md5, 0, md5Checksum, 0, 16);
	}
}
