package com.velronia.commons.util;

import java.io.File;

/**
 * This class runs as a single Thread writing and reading one file per iteration
 */
final class SpeedTestWorker implements Runnable {

	private final int threadNumber;
	private final File directory;
	private DiskSpeedTester owner;

	SpeedTestWorker(DiskSpeedTester o, File directory, int thredNumber) {
		this.owner = o;
		this.directory = directory;
		this.threadNumber = thredNumber;
	}

	@Override
	public final void run() {
		FileTestResult tr;
		for (int i = 1; i <= owner.iterations; i++) {
			int nextFileSizeMB = GenericUtils.randomInt(1, owner.maxFileMb);
			long fileSize = 1024L * 1024 * nextFileSizeMB;
			long start = System.currentTimeMillis();
			long bytes = owner.writeReadFile(directory, fileSize, threadNumber);
			tr = new FileTestResult(owner);
			tr.elapsedMillis = System.currentTimeMillis() - start;
			tr.bytes = fileSize;

			// Verify if length is the same
			tr.complete = fileSize == bytes;

			owner.results.add(tr);
		}
	}
}
