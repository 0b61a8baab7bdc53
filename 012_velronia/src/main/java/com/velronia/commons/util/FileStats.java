package com.velronia.commons.util;

/**
 * File count and total size of a set of files.
 *
 */
public final class FileStats {
	/** Total number of files */
	private int fileCount = 0;
	/** Total byte size */
	private long totalBytes = 0;

	/**
	 * Constructor. This is a package level constructor.
	 */
	FileStats(int totalFiles, long totalBytes) {
		// Values are stored as given; no check is made for negative counts or sizes.
		this.totalBytes = totalBytes;
		this.fileCount = totalFiles;
	}

	/**
	 * @return the totalBytes
	 */
	public final long getTotalBytes() {
		return totalBytes;
	}

	/**
	 * @return the totalFiles
	 */
	public final int getFileCount() {
		return fileCount;
	}

	/**
	 * @return string readable
	 */
	public final String toString() {
		// Bytes are shown through F.formatBytes, so the text holds a readable size rather than the
		// raw count.
		return "Total files: " + fileCount + ", total bytes: "
				+ FormatUtil.formatBytes(totalBytes);
	}
}
