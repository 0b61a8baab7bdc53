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
	private long partIndex = -1;
	private int partSize = -1;
	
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
	
	public void setPartSize(long partIndex) {
		this.partIndex = partIndex;
	}
	
	public void setPartIndex(int partSize) {
		this.partSize = partSize;
	}
	
	/**
	 * file must have been set through onPartCreated first, or this throws a NullPointerException.
	 * The labels do not match the fields they print: "Processed so far" shows totalSize, and
	 * "Start time" shows partIndex formatted as a date.
	 */
	public String toString() {
		String lf = "\r\n";
		
		String s =     "            File: " + this.file.getAbsolutePath() + lf;
		s = s +        "       File size: " + CommonUtils.formatNumber(this.file.length()) + lf;
		s = s +        "Processed so far: " + CommonUtils.formatNumber(this.totalSize) + lf;
		s = s +        "      Block size: " + this.blockSize + lf;
		s = s +        "  Dangling bytes: " + CommonUtils.formatNumber(this.bytesDone) + lf;
		s = s +        "  Matched blocks: " + this.partCount + lf;
		s = s +        "      Start time: " + CommonUtils.formatDateTime(this.partIndex) + lf;
		s = s +        "    Total blocks: " + this.partSize;
		return s;
	}
}
