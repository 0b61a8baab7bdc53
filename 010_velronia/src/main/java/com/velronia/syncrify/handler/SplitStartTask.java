package com.velronia.syncrify.handler;

/**
 * Runs splitting on a separate thread with parameters captured at construction.
 */
final class SplitStartTask implements Runnable {

	private FileSplitterHandler fsh;
	private final String originalAbsolutePath;
	private final String profileName;
	private final int toBeUsedMaxParts;
	private final long roughSplitSize;
	private final int largeFileSize;
	private final String originalLabel;
	
	SplitStartTask(FileSplitterHandler fsh1, 
			String st, String st1, int i, long l, int j, String st2) {
		fsh = fsh1;
		originalAbsolutePath = st;
		profileName = st1;
		toBeUsedMaxParts = i;
		roughSplitSize = l;
		largeFileSize = j;
		originalLabel = st2;
	}
	
	@Override
	public final void run() {
		// The split runs synchronously within this thread; any exception ends the task.
		fsh.startSplitting(originalAbsolutePath, profileName, toBeUsedMaxParts, roughSplitSize,
				largeFileSize, originalLabel);
	}
}
