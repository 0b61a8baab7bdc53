/*
 * Holds totals that DiskIOTester.summarize builds from every run; each speed is bytes divided by
 * elapsed milliseconds, which equals thousands of bytes per second.
 */
package com.velronia.commons.util;

/** Summary of all the runs of all threads */
public final class TestSummary {
	public long bestSpeed;
	/**
	 * Stays at Long.MAX_VALUE when no run was recorded.
	 */
	public long worstSpeed;
	public long averageSpeed;
	public int threadCount;
	public int fileCount;
	public int failedCount;
	public long totalBytes;
	
	public TestSummary (DiskIOTester t) { /* Empty constructor */ }

	/** Sumarize */
	public final String toString() {
		return "Total Threads: " + threadCount + ", totalFiles: " + fileCount + ", Failed: " + failedCount + ", Avg Speed: " + 
			averageSpeed + " kb/sec, Best Speed: " + bestSpeed + " kb/sec, Worst Speed: " + worstSpeed + " kb/sec, Total data: " + FormatUtil.formatSize(totalBytes);
	}
}
