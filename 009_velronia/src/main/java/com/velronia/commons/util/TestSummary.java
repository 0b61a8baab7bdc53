package com.velronia.commons.util;

/**
 * Object containing count of written files, each files bytes written, best
 * speed and worst speed
 */
public final class TestSummary {
	public long bestSpeed;
	public long worstSpeed;
	public long avgSpeed;
	public int threadCount;
	public int fileCount;
	public int failedCount;
	public long totalBytes;

	public TestSummary(DiskSpeedTester o) {
	}

	@Override
	public final String toString() {
		return "Total Threads: " + threadCount + ", totalFiles: " + fileCount + ", Failed: " + failedCount + ", Avg Speed: "
				+ (avgSpeed) + " kb/sec, Best Speed: " + bestSpeed + " kb/sec, Worst Speed: " + worstSpeed
				+ " kb/sec, Total data: " + GenericUtils.formatFileSize(totalBytes);
	}
}
