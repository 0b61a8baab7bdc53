/*
 * Each thread runs tester.runCount iterations, in which it writes, reads back and deletes a file
 * of random whole-megabyte size, then appends a timed RunResult to the tester's shared results
 * list.
 */
package com.velronia.commons.util;

import java.io.File;

/**
 * The thread that writes and reads files
 */
final class TesterThread implements Runnable {
	private DiskIOTester tester;
	private final File directory;
	private final int threadId;
	
	TesterThread (DiskIOTester t, File directory, int threadId) {
		tester = t;
		this.directory = directory;
		this.threadId = threadId;
	}
	
	/** Write and read a test file once per run */
	public final void run () {
		for (int i = 1; i <= tester.runCount; i++) {
			// The 1L keeps the product in long; a draw of 3 gives 3,145,728 bytes.
			long mb = 1L * 1024 * 1024 * FormatUtil.randomInt(1, tester.maxSizeMb);
			long start = System.currentTimeMillis();
			long bytesReadWritten = tester.writeAndReadTestFile(directory, mb, threadId);
			RunResult result = new RunResult (tester);
			result.elapsedMillis = System.currentTimeMillis() - start;
			result.expectedBytes = mb;
			// Negative error codes never equal mb, so failures count as incomplete.
			result.completed = mb == bytesReadWritten;
			tester.results.add(result);
		}
	}
}
