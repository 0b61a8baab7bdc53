/*
 * Serializable carrier of one file's name, encryption flag and version list, as read by
 * FileVersionDialog.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileVersionHolder implements Serializable {

	private VersionedFile[] files;
	/**
	 * Kept apart from files; FileVersionDialog loops to this count, so it must not exceed
	 * files.length.
	 */
	private int totalFiles;
	private String fileName;
	private boolean encrypted;

	public String getFileName() {
		return fileName;
	}
	
	public VersionedFile[] getFiles() {
		return files;
	}
	
	public int getTotalFiles() {
		return totalFiles;
	}
	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFiles(VersionedFile[] files) {
		this.files = files;
	}
	
	public void setTotalFiles(int totalFiles) {
		this.totalFiles = totalFiles;
	}
	
}
