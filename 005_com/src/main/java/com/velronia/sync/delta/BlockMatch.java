package com.velronia.sync.delta;

/**
 * One server block and, once it is found in the client file, where it matched there. Ordered by
 * the server block index.
 */
final class BlockMatch implements Comparable {

	int serverBlockIndex = -1;

	/** -1 until the block is found in the client file */
	int clientBlockIndex = -1;

	/** Strong (MD5) checksum of the server block */
	byte[] md5;

	/** Unmatched client bytes that precede the match */
	long danglingBytes = 0;

	/** -1 until the block is found in the client file */
	long clientFilePosition = -1;

	/** 0 while no client bytes are matched to the block */
	int blockLength = 0;

	boolean matched = false;

	public final int compareTo(Object o) {
		BlockMatch other = (BlockMatch) o;
		if (serverBlockIndex == other.serverBlockIndex) {
			return 0;
		}
		return serverBlockIndex > other.serverBlockIndex ? 1 : -1;
	}
}
