package com.velronia.syncrify.client;

import java.io.File;

import delta.ProgressSink;
import app.crypt.ClientUtils;

/**
 * Receives progress callbacks for one file's delta pass and formats them with toString; every
 * numeric field stays -1 until its setter is called.
 */
public final class SyncProgress implements ProgressSink {

	/*
	 * File: 
	 * File Size:
	 * 
	 * Start Time: 
	 * 
	 * Total number of blocks
	 * Matched so far
	 * Dangling bytes
	 * 
	 * Block Size:
	 */
	
	private int blockSize = -1;
	/**
	 * A value of -1 means "not reported yet"; toString prints it as given, with no special case.
	 */
	private long danglingBytes = -1;
	private File inputFile;
	private int matchedBlocks = -1;
	private long processedBytes = -1;
	private long startTime = -1;
	private int totalBlocks = -1;
	
	/**
	 * Sets the block size
	 *  
	 * @param blockSize
	 */
	@Override
	public final void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Sets the number of dangling bytes found so far
	 * 
	 * @param danglingBytes
	 */
	@Override
	public final void setDanglingBytes(long danglingBytes) {
		this.danglingBytes = danglingBytes;
	}

	/**
	 * Sets the file being processed
	 *  
	 * @param inputFile
	 */
	@Override
	public final void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	/**
	 * Sets the number of blocks matched so far
	 * 
	 * @param matchedBlocks
	 */
	@Override
	public final void setMatchedBlocks(int matchedBlocks) {
		this.matchedBlocks = matchedBlocks;
	}

	/**
	 * Sets the number of bytes processed so far
	 * 
	 * @param processedBytesSoFar
	 */
	@Override
	public final void setProcessedBytes(long processedBytesSoFar) {
		this.processedBytes = processedBytesSoFar;
	}

	/**
	 * Sets the start time
	 * 
	 * @param startTime
	 */
	@Override
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Sets the total number of blocks
	 * 
	 * @param totalBlocks
	 */
	@Override
	public final void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Lines are always joined with CRLF, whatever the platform. inputFile must be set before
		// this is called, because its path and length are read directly.
		String NL = "\r\n";
		return 	"            File: "   + inputFile.getAbsolutePath()                + NL +
				"       File size: "   + ClientUtils.formatBytes(inputFile.length())         + NL +
				"Processed so far: " + ClientUtils.formatBytes(this.processedBytes)   + NL +				
				"      Block size: " + blockSize                                            + NL +
				"  Dangling bytes: "  + ClientUtils.formatBytes(this.danglingBytes)        + NL +				
				"  Matched blocks: " + matchedBlocks                                    + NL +
				"      Start time: " + ClientUtils.formatDateTime(this.startTime)            + NL +				
				"    Total blocks: " + totalBlocks;
	}
}
