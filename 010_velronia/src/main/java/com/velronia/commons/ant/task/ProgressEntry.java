package com.velronia.commons.ant.task;

/**
 * This class is a struct that tracks the progress of a file.   
 */

final class ProgressEntry
{
	/**
	 * Bytes received so far and the expected size, both written by DownloadProgressManager.
	 */
	int soFar;
	int total;

	ProgressEntry(DownloadProgressManager manager)
	{
	}
}
