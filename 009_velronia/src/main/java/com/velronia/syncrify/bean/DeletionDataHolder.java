/*
 * Describes one deleted file kept on the server for a retention period: when it was recorded, how
 * many days to keep it, its last modification time, its size and its path. Records round-trip as
 * pipe-separated lines through writeToStream and readFromLine. The getters derive display text
 * such as the purge date, the size and a path relative to a user's folder. The size is not part of
 * the line and is set separately with setFileSize.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;

import java.io.PrintWriter;

/*
 * Class to holding all information about Deleted files required for Server
 */
public class DeletionDataHolder {

	private long insertionDate; // Date this object was created or inserted in
								// the table
	private int numberOfDaysToRetain; // # of days to retain this deleted file
										// from the date of insertion
	private long lastModified; // Modification date of the file before it is
								// deleted
	private long fileSize;
	/**
	 * Full server path. When null, getUniqueIdentifier returns an empty string and
	 * getAbsolutePathTrimed returns null.
	 */
	private String absolutePath;

	public DeletionDataHolder() {
	}

	/**
	 * Stamps the insertion time with the current clock; fileSize stays 0 until set.
	 */
	public DeletionDataHolder(int daysToRetain, long lastModified, String file) {

		this.insertionDate = System.currentTimeMillis();
		this.numberOfDaysToRetain = daysToRetain;
		this.lastModified = lastModified;
		this.absolutePath = file;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}
	
	/**
	 * Returns the part after the first occurrence of uname plus one following separator. For
	 * example, "/repo/user1/docs/a.txt" with "user1" gives i=6 and 22 > 12, so the result is
	 * "docs/a.txt". A path that starts with uname, lacks it, or has nothing after it is returned
	 * whole.
	 */
	public String getAbsolutePathTrimed(String uname) {
		if (absolutePath == null) return null;
		int i = absolutePath.indexOf(uname);
		if (i > 0 && absolutePath.length() > i + uname.length()+1)
			return absolutePath.substring(i + uname.length()+1);
		return absolutePath;
	}

	public String getDeletionDateAsString() {
		// The purge date is the insertion time plus days times 86,400,000 ms. The 1000L keeps the
		// product in long, so 30 days adds 2,592,000,000 without int overflow.
		return GenericUtils.formatDateTime(insertionDate + (86400 * 1000L * numberOfDaysToRetain));
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileSizeAsString() {
		// A negative number indicates a directory
		if (fileSize<0) {
			// Negative sizes mark directories, so the magnitude is formatted and a bold Directory
			// label is appended.
			return new StringBuilder(GenericUtils.formatFileSize(-fileSize)).append(" (").append(GenericUtils.formatNumber(-fileSize)).append(") ").append("<b>Directory</b>").toString();
		} else {
			return new StringBuilder(GenericUtils.formatFileSize(fileSize)).append(" (").append(GenericUtils.formatNumber(fileSize)).append(")").toString();
		}
		
	}

	public long getInsertionDate() {
		return insertionDate;
	}

	public long getLastModified() {
		return lastModified;
	}

	public int getNumberOfDaysToRetain() {
		return numberOfDaysToRetain;
	}

	public String getUniqueIdentifier() {
		if (absolutePath==null) return ""; 
		// Joins the hex of FileCipher.md5BytesOf(path) and the path's String.hashCode with an
		// underscore.
		return new StringBuilder(FileCipher.toHex(FileCipher.md5BytesOf(absolutePath.toString()))).append("_").append(absolutePath.hashCode()).toString();
	}

	/** A negative length for fileSize indicates a directory */
	public boolean isDirectory() {
		if (fileSize<0) return true;
		return false;
	}

	/**
	 * @throws InvalidInputException
	 */
	public void readFromLine(String st) throws InvalidInputException {

		TokenList tl = new TokenList(st, "|");

		// Fewer than four pipe-separated tokens, or a non-numeric number field, both end in
		// InvalidInputException.
		if (tl.size() < 4)
			throw new InvalidInputException("Number of tokens are not enough in DeletionFileList.");
		try {

			this.insertionDate = Long.parseLong(tl.getToken(0));
			this.numberOfDaysToRetain = Integer.parseInt(tl.getToken(1));
			this.lastModified = Long.parseLong(tl.getToken(2));
			this.absolutePath = tl.joinFrom(2);
		} catch (NumberFormatException e) {
			throw new InvalidInputException("Line: " + st + " is not in expected format.");
		}
	}

	public void setAbsolutePath(String file) {
		this.absolutePath = file;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setInsertionDate(long insertionDate) {
		this.insertionDate = insertionDate;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setNumberOfDaysToRetain(int numberOfDaysToRetain) {
		this.numberOfDaysToRetain = numberOfDaysToRetain;
	}

	public void writeToStream(PrintWriter pw) {

		// Writes insertionDate|numberOfDaysToRetain|lastModified|absolutePath, the order
		// readFromLine parses; fileSize is not written.
		pw.println(new StringBuilder().append(insertionDate).append("|").append(numberOfDaysToRetain).append("|").append(lastModified).append("|").append(absolutePath).toString());
	}
}
