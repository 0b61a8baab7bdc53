package com.velronia.circular;

import com.velronia.core.archive.HexConverter;

/**
 * Container to match the block at client with the server. The server block
 * details are populated. The client block details are added to determine if a
 * block at server already exists at client.
 * 
 */
public final class BlockMatch implements Comparable {

	/**
	 * 0 based index of the matching block in the server list.
	 */
	int serverIndex = -1;

	/**
	 * 0 based index of the matching block in the client list
	 */
	int clientIndex = -2; // starts different from serverIndex

	/**
	 * If server and client blocks match.
	 */
	boolean match = false;

	/**
	 * Block data.
	 */
	byte[] data;

	/**
	 * Client file beginning at this offset matches serverBlockIndex.
	 */
	long startsAt = -1;

	/**
	 * Client offset from the block boundary.
	 */
	long offset = 0;

	/**
	 * Length relative to the block boundary
	 */
	int length = 0;

	/**
	 * Constructor
	 */
	public BlockMatch() {

	}

	/**
	 * Is exact match
	 * 
	 * @return true if the server block and client block are the same
	 */
	public final boolean isExactMatch() {
		// True only when match is set and both indexes are equal; clientIndex starts at -2 so an
		// unset client never equals an unset server index of -1.
		return (match && (serverIndex == clientIndex));
	}

	/**
	 * Did we find the same block to match
	 * 
	 * @return If the client block existed at the server
	 */
	public final boolean getMatch() {
		return this.match;
	}

	/**
	 * For console
	 * 
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("ServerBlockIndex: ");
		sb.append(serverIndex);
		sb.append(", clientBlockIndex: ");
		sb.append(clientIndex);
		sb.append(", starts at: ");
		sb.append(startsAt);
		sb.append(", length: ");
		sb.append(length);
		sb.append(", ");
		sb.append((match ? "MATCH" : "NOMATCH"));
		sb.append(", ");
		sb.append(HexConverter.toHex(data));
		return sb.toString();
	}

	/**
	 * Comparing with other BlockMatch objects involves comparing only the
	 * server block index
	 * 
	 * @param obj
	 *            Another BlockMatch
	 */
	public final int compareTo(Object obj) {
		BlockMatch other = (BlockMatch) obj;
		BlockMatch self = this;
		// Orders by serverIndex alone, so sorting puts matches in server block order and ties
		// between different client blocks compare as equal.
		if (other.serverIndex == self.serverIndex) {
			return 0;
		} else if (self.serverIndex > other.serverIndex) {
			return 1;
		} else {
			return -1;
		}
	}

}
