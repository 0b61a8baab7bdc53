package com.velronia.commons.synamerge;

import com.velronia.commons.util.FileCipher;

/**
 * Represents a block that can be matched across sync files. Blocks are ordered 
 * by their index in the server file.
 */
public final class SyncBlock implements Comparable {
	
	// Digest of the block
	byte[] digest;	
	
	// Location of the block in the server file; -1 by default
	int serverBlockIndex = -1;	
	
	// Location of the block in the client file; -2 by default
	int clientBlockIndex = -2;				
	
	// Whether the block was matched
	boolean match = false;					

	
	// All in bytes
	long startsAt = -1;
	/**
	 * The base and length values are byte counts, the same units as startsAt.
	 */
	long base = 0;
	int length = 0;
	
	
	/**
	 * True when the block matched and sits at the same index in both files.
	 */
	public final boolean isExactMatch(){
		return match && serverBlockIndex == clientBlockIndex;
	}

	/**
	 * True when the client block was found on the server.
	 */
	public final boolean getMatch(){
		return match;
	}

	@Override
	public final String toString(){
		return 	"ServerBlockIndex: " + serverBlockIndex + ", " + 
				"clientBlockIndex: " + clientBlockIndex + ", " + 
				"starts at: " + startsAt + ", " + 
				"length: " + length + ", " +
				(match ? "MATCH" : "NOMATCH") + ", " +
				FileCipher.toHex(digest);
	}
	
	@Override
	public final int compareTo(Object target){
		SyncBlock t = (SyncBlock)target;
		SyncBlock s = this;
		
		// Only serverBlockIndex is compared, so blocks that share a server index compare as equal
		// and sort as one position.
		if (t.serverBlockIndex == s.serverBlockIndex) return 0;
		if (s.serverBlockIndex > t.serverBlockIndex) return 1;
		return -1;
	}
}
