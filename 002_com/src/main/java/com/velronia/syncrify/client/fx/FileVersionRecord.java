package com.velronia.syncrify.client.fx;

import app.util.FileUtils2;

/**
 * One row of the versions table: the version number, the last modification time and the size of
 * one version of a file, as the table's columns show them.
 */
public final class FileVersionRecord {

	private final int versionNumber;

	private final long lastModified;

	private final long fileLength;

	public FileVersionRecord(int versionNumber, long lastModified, long fileLength) {
		this.versionNumber = versionNumber;
		this.lastModified = lastModified;
		this.fileLength = fileLength;
	}

	public String getVersionNum() {
		return String.valueOf(versionNumber);
	}

	public String getLastModifiedDate() {
		return FileUtils2.formatDate(lastModified);
	}

	public String getFileSize() {
		return FileUtils2.formatSize(fileLength);
	}
}
