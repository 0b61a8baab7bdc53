/*
 * Pairs a local file with the size and modification time reported by the server, and sorts the
 * pair into one of the FS_ status codes. getStatus recomputes the code on every call from the
 * current file system, and the two status-string methods and toString turn it into plain or HTML
 * text. The server values are filled in through setters after construction. Ordering and equality
 * both use the local file's absolute path.
 */
package com.velronia.syncrify.api;

import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.client.MessageBundle;

import java.io.File;

/**
 * Holds both client and server file information.
 */
public class FileStatusHolder implements Comparable {

	public static final int FS_INVALID = 0;
	public static final int FS_NEW_ON_CLIENT = 1; 
	public static final int FS_NOT_FOUND_ON_CLIENT = 2; 
	public static final int FS_NEWER_ON_SERVER = 3; 
	public static final int FS_NEWER_ON_CLIENT = 4; 
	public static final int FS_SIZE_MISMATCHED = 5; 
	public static final int FS_FILE_MATCHED = 6; 
	/**
	 * Tolerance in milliseconds, because File.lastModified reports milliseconds. It is read once
	 * when the class loads and defaults to 4000; a non-integer property value makes parseInt throw
	 * during class initialisation.
	 */
	private static long fileDateCompPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));

	private File localFile;
	private long lastModifiedOnServer;
	/**
	 * -1 means no server record has been set; getStatus and the remote getters test for exactly
	 * this value.
	 */
	private long sizeOnServer = -1;
	
	/**
	 * Compares the absolute path strings; a holder without a local file causes a
	 * NullPointerException.
	 */
	public int compareTo(FileStatusHolder o) {
		return this.localFile.getAbsolutePath().compareTo(o.localFile.getAbsolutePath());
	}

	public boolean equals(Object o) {
		if (o instanceof FileStatusHolder)
			return this.localFile.getAbsolutePath().equals(((FileStatusHolder)o).localFile.getAbsolutePath());
		return false;
	}
	
	public long getLastModifiedOnServer() {
		return this.lastModifiedOnServer;
	}

	public File getLocalFile() {
		return this.localFile;
	}

	public String getLocalFileLMD() {
		return (this.localFile.exists() == false) ? "N/A" : CommonUtils.formatDateTime(this.localFile.lastModified());
	}

	public String getLocalFileSize() {
		return (this.localFile.exists() == false)? "N/A" : CommonUtils.formatByteSize(this.localFile.length());
	}

    public String getRemoteFileLMD() {
        return (this.sizeOnServer == -1) ? "N/A" : CommonUtils.formatDateTime(this.lastModifiedOnServer);
    }

    public String getRemoteFileSize() {
        return (this.sizeOnServer == -1) ? "N/A" : CommonUtils.formatByteSize(this.sizeOnServer);
    }

	public long getSizeOnServer() {
		return this.sizeOnServer;
	}

	/**
	 * The checks run in a fixed order, so a file missing locally reports FS_NOT_FOUND_ON_CLIENT
	 * even when no server size was set.
	 */
	public int getStatus() {
		if (this.localFile == null)
			return FS_INVALID;
		
		if (this.localFile.exists() == false)
			return FS_NOT_FOUND_ON_CLIENT;
		
		if (this.sizeOnServer == -1)
			return FS_NEW_ON_CLIENT;
		
		// With the default padding, local 10000 and server 13000 differ by 3000 and count as the
		// same time, so the size test decides. Local 10000 and server 15000 differ by 5000, and
		// FS_NEWER_ON_SERVER is returned.
		boolean dateCompDifference = Math.abs(this.localFile.lastModified()-this.lastModifiedOnServer) < fileDateCompPadding;
		
		if (dateCompDifference == false) {
			return (this.localFile.lastModified() < this.lastModifiedOnServer)? FS_NEWER_ON_SERVER : FS_NEWER_ON_CLIENT;
		}else{
			return (this.localFile.length() != this.sizeOnServer)? FS_SIZE_MISMATCHED : FS_FILE_MATCHED;
		}
	}

	public String getStatusString() {
		switch(getStatus()) {
		case FS_NEW_ON_CLIENT:
			return "File not found on server";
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
	
	public String toString() {
		return this.localFile.getAbsolutePath() + " - " + getStatusString();
	}

	/**
	 * Uses the same mapping as getStatusString, but wraps localized MessageBundle text in a span
	 * whose CSS class names the status. Client-new and client-newer get a raquo prefix,
	 * client-missing and server-newer get laquo, and the rest get two spaces.
	 */
	public String getStatusString4Html() {
		switch(getStatus()) {
		case FS_NEW_ON_CLIENT:
			return "<span class='stUpload'>&raquo; " + MessageBundle.getInstance().getString("FDS_NOT_ON_SERVER") + "</span>";
		case FS_NOT_FOUND_ON_CLIENT:
			return "<span class='stRestore'>&laquo; " + MessageBundle.getInstance().getString("FDS_NOT_FOUND_ON_CLIENT") + "</span>";
		case FS_NEWER_ON_SERVER:
			return "<span class='stNewOnServer'>&laquo; " + MessageBundle.getInstance().getString("FDS_SERVER_HAS_NEWER_COPY") + "</span>";
		case FS_NEWER_ON_CLIENT:
			return "<span class='stNewOnClient'>&raquo; " + MessageBundle.getInstance().getString("FDS_CLIENT_HAS_NEW_COPY") + "</span>";
		case FS_SIZE_MISMATCHED:
			return "<span class='stSizeMismatch'>&nbsp;&nbsp;" + MessageBundle.getInstance().getString("FDS_SIZE_NO_MATCH") + "</span>";
		case FS_FILE_MATCHED:
			return "<span class='stMatched'>&nbsp;&nbsp;" + MessageBundle.getInstance().getString("FDS_MATCHED") + "</span>";
		default:
			return "<span class='stError'>&nbsp;&nbsp;" + MessageBundle.getInstance().getString("FDS_INVALID_ERROR") + "</span>";
		}
	}

	@Override
	public int compareTo(Object other) {
		return compareTo((FileStatusHolder)other);
	}
}
