/*
 * Captures the arguments for one split and, when run, passes them unchanged to
 * FileSplitterHandler.startSplitting, so the split can be started wherever a Runnable is accepted.
 */
package com.velronia.syncrify.handler;

final class SplitStartTask implements Runnable {

	private FileSplitterHandler fsh;
	private final String sourceFileName;
	private final String profileName;
	private final int jobId;
	private final long partSize;
	private final int numParts;
	private final String suffix;
	
	SplitStartTask(FileSplitterHandler fsh, 
			String sourceFileName, String profileName, int jobId, long partSize, int numParts, String suffix) {
		this.fsh = fsh;
		this.sourceFileName = sourceFileName;
		this.profileName = profileName;
		this.jobId = jobId;
		this.partSize = partSize;
		this.numParts = numParts;
		this.suffix = suffix;
	}
	
	@Override
	public final void run() {
		fsh.startSplitting(sourceFileName, profileName, jobId, partSize,
				numParts, suffix);
	}
}
