/*
 * Compares one local file with the size and modification time reported for its server copy and
 * turns the result into a status code, a plain label or an HTML span. getStatus drives all three.
 * The setters must supply the local file, and a server size left at -1 means there is no server
 * copy. Instances sort and compare equal by the local file's absolute path.
 */
package com.velronia.syncrify.api;

import com.velronia.archive.GlobalUtils;
import com.velronia.syncrify.client.Messages;

import java.io.File;

public class FileStatusHolder implements Comparable {

	public final static int FS_INVALID = 0;
	public final static int FS_NEW_ON_CLIENT = 1;
	public final static int FS_NOT_FOUND_ON_CLIENT = 2;
	public final static int FS_NEWER_ON_SERVER = 3;
	public final static int FS_NEWER_ON_CLIENT = 4;
	public final static int FS_SIZE_MISMATCHED = 5;
	public final static int FS_FILE_MATCHED = 6;

	/**
	 * Tolerance in milliseconds for the date comparison, read once from the
	 * syncrify.fileDateCompPadding system property with 4000 as the default; a non-integer value
	 * makes class initialization throw NumberFormatException.
	 */
	private static long fileDateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

	private File localFile;

	/**
	 * sizeOnServer starts at -1, the marker for no copy on the server; lastModifiedOnServer only
	 * matters once a size is set.
	 */
	private long sizeOnServer = -1, lastModifiedOnServer;

	/**
	 * Orders by absolute path string, consistent with equals; localFile must be set on both
	 * objects.
	 */
	public int compareTo(FileStatusHolder f) {
		return this.localFile.getAbsolutePath().compareTo(f.localFile.getAbsolutePath());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FileStatusHolder) {
			return this.localFile.getAbsolutePath().equals(((FileStatusHolder) o).localFile.getAbsolutePath());
		}
		return false;
	}

	public long getLastModifiedOnServer() {
		return lastModifiedOnServer;
	}

	public File getLocalFile() {
		return localFile;
	}

	public String getLocalFileLMD() {
		if (!this.localFile.exists())
			return "N/A";
		return GlobalUtils.formatDateTime(this.localFile.lastModified());
	}

	public String getLocalFileSize() {
		if (!this.localFile.exists())
			return "N/A";
		return GlobalUtils.formatByteSize(this.localFile.length());
	}

	/**
	 * Server values depend on sizeOnServer, not on the date, so a date set without a size still
	 * shows N/A.
	 */
	public String getRemoteFileLMD() {
		if (this.sizeOnServer == -1)
			return "N/A";
		return GlobalUtils.formatDateTime(this.lastModifiedOnServer);
	}

	public String getRemoteFileSize() {
		if (this.sizeOnServer == -1)
			return "N/A";
		return GlobalUtils.formatByteSize(this.sizeOnServer);
	}

	public long getSizeOnServer() {
		return sizeOnServer;
	}

	/**
	 * The checks run in a fixed order and the first match wins: no file object, no local file, no
	 * server copy, date difference, then size. With the default padding, local 10000 ms and server
	 * 7000 ms differ by 3000, which is under 4000, so the dates count as equal and size decides.
	 * With server 5000 the gap of 5000 makes the server copy older, giving FS_NEWER_ON_CLIENT.
	 */
	public int getStatus() {
		if (this.localFile == null)
			return FS_INVALID;

		if (!this.localFile.exists())
			return FS_NOT_FOUND_ON_CLIENT;

		if (sizeOnServer == -1)
			return FS_NEW_ON_CLIENT;

		boolean isDateSame = (Math.abs((this.localFile.lastModified() - this.lastModifiedOnServer)) < fileDateCompPadding);
		if (!isDateSame) {
			if (this.localFile.lastModified() < this.lastModifiedOnServer)
				return FS_NEWER_ON_SERVER;
			return FS_NEWER_ON_CLIENT;
		}

		// Since we reached this point, it means that the file exists on both
		// client and the server with matching dates. If the size of the
		// file matches we are good.
		if (this.localFile.length() != this.sizeOnServer)
			return FS_SIZE_MISMATCHED;

		// Since we reached this point, it means that the file exists on both
		// client and the server with same dates and sizes
		return FS_FILE_MATCHED;
	}

	/**
	 * Return a status string based upon the status.
	 * 
	 * @return Returns a status string
	 */
	public String getStatusString() {
		switch (getStatus()) {
			case FS_NEW_ON_CLIENT: return "File not found on server";
			case FS_NOT_FOUND_ON_CLIENT:
				return "File not found on client";
			case FS_NEWER_ON_SERVER:
				return "Server has a newer copy";
			case FS_NEWER_ON_CLIENT:
				return "Client has a newer copy";
			case FS_SIZE_MISMATCHED:
				return "Size does not match";
			case FS_FILE_MATCHED:
				return "Matched";
			default:
				return "Invalid and/or error";
		}
	}

	public void setLastModifiedOnServer(long lastModifiedOnServer) {
		this.lastModifiedOnServer = lastModifiedOnServer;
	}

	public void setLocalFile(File localFile) {
		this.localFile = localFile;
	}

	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	/**
	 * Return the file details with the status string
	 * 
	 * @return Returns string representation of the object
	 */
	@Override
	public String toString() {
		return this.localFile.getAbsolutePath() + " - " + getStatusString();
	}

	/**
	 * Return localized strings based upon the return value.
	 * 
	 * @return Returns a localized status string
	 */
	public String getStatusString4Html() {
		// Each label is wrapped in a span whose class names the state. An arrow entity marks
		// direction, &raquo; for the upload-style states and &laquo; for the restore-style ones,
		// and padding spaces are used when neither applies. The texts come from Messages by key.
		final String tip = "<span class='";
		final String nbsp = "&nbsp;&nbsp;";

		switch (getStatus()) {
			case FileStatusHolder.FS_NEW_ON_CLIENT:
				return new StringBuffer(tip).append("stUpload'>&raquo; ").append(Messages.getInstance().getString("FDS_NOT_ON_SERVER")).append("</span>").toString();
			case FileStatusHolder.FS_NOT_FOUND_ON_CLIENT:
				return new StringBuffer(tip).append("stRestore'>&laquo; ").append(Messages.getInstance().getString("FDS_NOT_FOUND_ON_CLIENT")).append("</span>").toString();
			case FileStatusHolder.FS_NEWER_ON_SERVER:
				return new StringBuffer(tip).append("stNewOnServer'>&laquo; ").append(Messages.getInstance().getString("FDS_SERVER_HAS_NEWER_COPY")).append("</span>").toString();
			case FileStatusHolder.FS_NEWER_ON_CLIENT:
				return new StringBuffer(tip).append("stNewOnClient'>&raquo; ").append(Messages.getInstance().getString("FDS_CLIENT_HAS_NEW_COPY")).append("</span>").toString();
			case FileStatusHolder.FS_SIZE_MISMATCHED:
				return new StringBuffer(tip).append("stSizeMismatch'>" + nbsp).append(Messages.getInstance().getString("FDS_SIZE_NO_MATCH")).append("</span>").toString();
			case FileStatusHolder.FS_FILE_MATCHED:
				return new StringBuffer(tip).append("stMatched'>" + nbsp).append(Messages.getInstance().getString("FDS_MATCHED")).append("</span>").toString();
			default:
				return new StringBuffer(tip).append("stError'>" + nbsp).append(Messages.getInstance().getString("FDS_INVALID_ERROR")).append("</span>").toString();
		}
	}

	/**
	 * Entry point for the raw Comparable; an argument that is not a FileStatusHolder throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareTo((FileStatusHolder) o);
	}

}
