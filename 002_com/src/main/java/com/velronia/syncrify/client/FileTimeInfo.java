/*
 * Mutable public holder pairing a timestamp and a size with a label that starts empty.
 */
package com.velronia.syncrify.client;

public final class FileTimeInfo {
	public long timestamp;
	public long size;
	public String label = "";
}
