package com.velronia.circular;

import java.io.File;

/**
 * Progress Reporter for the file chunking operation
 * 
 */
public interface ProgressReporter {

	/**
	 * Progress listener
	 * 
	 * @param percent
	 *            How much is done.
	 */
	public void setPercent(int percent);

	/**
	 * Bytes read through the chunking process
	 * 
	 * @param bytesRead
	 *            Bytes read through the chunking process
	 */
	public void setBytesDone(long bytesRead);

	/**
	 * Report that a new part has been created
	 * 
	 * @param partFile
	 *            Part to report
	 */
	public void onPartCreated(File partFile);

	/**
	 * Part count.
	 * 
	 * @param partCount
	 *            Part count
	 */
	public void setPartCount(int partCount);

	/**
	 * Total size that goes through chunking.
	 * 
	 * @param fileSize
	 *            Total file size going through chunking.
	 */
	public void setTotalSize(long fileSize);

	/**
	 * Size of an individual part.
	 * 
	 * @param partSize
	 *            Size of the part
	 */
	public void setPartSize(long partSize);

	/**
	 * Index of the part that is being created.
	 * 
	 * @param partIndex
	 *            Current part index that is being created
	 */
	public void setPartIndex(int partIndex);

}
