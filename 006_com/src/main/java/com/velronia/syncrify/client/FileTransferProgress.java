package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.circular.ProgressReporter;
import com.velronia.archive.CommonUtils;

/**
 * Holds the latest progress values for one part of a transfer. Every numeric field stays -1 until
 * its setter is called.
 */
public final class FileTransferProgress implements ProgressReporter {

	private File file;

	private long totalSize = -1;
	private long bytesDone = -1;
	private int partCount = -1;
	private int blockSize = -1;
	private long startTime = -1;
	private int totalBlocks = -1;
	
	public void setPercent(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setBytesDone(long numBytes) {
		this.bytesDone = numBytes;
	}

	public void onPartCreated(File part) {
		this.file = part;
	}

	public void setPartCount(int partCount) {
		this.partCount = partCount;
	}

	public void setTotalSize(long numBytes) {
		this.totalSize = numBytes;
	}
	
	public void setPartSize(long startTime) {
		this.startTime = startTime;
	}
	
	public void setPartIndex(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}
	
	/**
	 * file must have been set through onPartCreated first, or this throws a NullPointerException.
	 * "Processed so far" shows totalSize.
	 */
	public String toString() {
		String lf = "\r\n";
		
		String s =     "            File: " + this.file.getAbsolutePath() + lf;
		s = s +        "       File size: " + CommonUtils.formatNumber(this.file.length()) + lf;
		s = s +        "Processed so far: " + CommonUtils.formatNumber(this.totalSize) + lf;
		s = s +        "      Block size: " + this.blockSize + lf;
		s = s +        "  Dangling bytes: " + CommonUtils.formatNumber(this.bytesDone) + lf;
		s = s +        "  Matched blocks: " + this.partCount + lf;
		s = s +        "      Start time: " + CommonUtils.formatDateTime(this.startTime) + lf;
		s = s +        "    Total blocks: " + this.totalBlocks;
		return s;
	}
}
