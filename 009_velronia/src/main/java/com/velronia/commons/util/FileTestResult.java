package com.velronia.commons.util;

/**
 * This simple bean class stores the time taken to write and read a file, its
 * size and whether it completed
 */
public final class FileTestResult {
	public long bytes;
	public long elapsedMillis;
	public boolean complete;

	public FileTestResult(DiskSpeedTester o) {
	}
}
