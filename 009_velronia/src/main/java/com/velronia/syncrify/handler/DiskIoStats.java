/*
 * Holds the write and read timings and byte rates measured for a test directory, and renders them
 * as an HTML fragment with a <br> after each line. The numeric fields are package-private and
 * start at zero, so summarize shows zeros until something assigns them.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;

import java.io.File;

final class DiskIoStats {
	long readBytesPerSec = 0;
	long writeBytesPerSec = 0;
	long readTime = 0;
	long writeTime = 0;
	File directory;

	public DiskIoStats(final Troubleshoot i_,
			final File i_oTestDir) {
		// A plain file, or a path that does not exist, is replaced by its parent, which can be
		// null for a bare name.
		if (i_oTestDir.isDirectory()) {
			directory = i_oTestDir;
		} else {
			directory = i_oTestDir.getParentFile();
		}
	}

	public final String summarize() {
		final StringBuilder lsData = new StringBuilder();
		lsData.append("Write time: ");
		lsData.append(GenericUtils.formatDuration(writeTime));
		lsData.append(" - ");
		lsData.append(GenericUtils.formatNumber(writeBytesPerSec));
		lsData.append(" (bytes/sec) <br>");
		lsData.append("Read time: ");
		lsData.append(GenericUtils.formatDuration(readTime));
		lsData.append(" - ");
		lsData.append(GenericUtils.formatNumber(readBytesPerSec));
		lsData.append(" (bytes/sec) <br>");
		return lsData.toString();
	}
}
