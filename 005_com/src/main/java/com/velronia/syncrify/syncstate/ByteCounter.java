/*
 * Keeps a running total of bytes; each addBytes call adds to it.
 */
package com.velronia.syncrify.syncstate;

public final class ByteCounter{
	private long totalBytes;

	public final void addBytes(long bytes){
		this.totalBytes += bytes;
	}
}
