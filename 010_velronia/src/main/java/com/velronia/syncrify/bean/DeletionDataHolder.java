/*
 * Records a file or directory waiting for deletion: when it was queued, how many days to keep it,
 * and its last-modified time and path. readFromLine and writeToStream share one pipe-delimited
 * layout, so a written line can be read back. fileSize is not part of that line and must be set
 * separately, and a negative size marks a directory.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;

import java.io.PrintWriter;

public class DeletionDataHolder {
	private String absolutePath;
	private long fileSize;
	private long insertionDate;
	private int numberOfDaysToRetain;
	private long lastModified;
	
	public DeletionDataHolder() { super(); }

	public DeletionDataHolder(int numberOfDaysToRetain, long lastModified, String absolutePath) {
		super();
		// The constructor stamps the current time, so the retention period counts from when the
		// holder is created.
		this.insertionDate = System.currentTimeMillis();
		this.numberOfDaysToRetain = numberOfDaysToRetain;
		this.lastModified = lastModified;
		this.absolutePath = absolutePath;
	}
	
	public String getAbsolutePath() {
		return absolutePath;
	}
	
	/**
	 * This returns the part of the path after the key plus one separator character. For example,
	 * "/data/u1/docs/a.txt" with key "u1" gives indexOf 6, and substring(9) gives "docs/a.txt". A
	 * key found at index 0, or not found, leaves the path unchanged.
	 */
	public String getAbsolutePathTrimed(String key) {
		if (absolutePath == null)
			return null;
		int start = absolutePath.indexOf(key);
		if (start > 0 && absolutePath.length() > start + key.length() + 1)
			return absolutePath.substring(start + key.length() + 1);
		return absolutePath;
	}
	
	public String getDeletionDateAsString() {
		// Retention is counted in days of 86400000 milliseconds
		return GenericUtils.formatDate(insertionDate + 
				(long)numberOfDaysToRetain * 86400000L);
	}
	
	public long getFileSize() { return fileSize; }
	
	/**
	 * A size of -4096 prints as the formatted 4096 followed by "Directory".
	 */
	public String getFileSizeAsString() {
		if (fileSize < 0)
			return GenericUtils.formatBytes(-fileSize) + 
			" (" + GenericUtils.formatNumber(-fileSize) + ") <b>Directory</b>";
		return GenericUtils.formatBytes(fileSize) + " (" + GenericUtils.formatNumber(fileSize) + ")";
	} 

	public long getInsertionDate() {
		return insertionDate;
	}
	
	public long getLastModified() { return lastModified; }
	
	public int getNumberOfDaysToRetain() { return numberOfDaysToRetain; }
	
	public String getUniqueIdentifier() {
		if (absolutePath == null)
			return "";
		// The MD5 hex of the path joined with its String hashCode gives an id built only from the
		// path, and a null path gives "".
		return FileCipher.toHex(FileCipher.md5BytesOf(absolutePath.toString())) + "_" + absolutePath.hashCode();
	} 
	
	public boolean isDirectory() {
		if (fileSize < 0)
			return true;
		return false;
	}

	/**
	 * The first three tokens must be numbers, and the path is taken as the remainder after token 2
	 * rather than as a single token.
	 */
	public void readFromLine(String line) throws InvalidInputException {
		DelimitedString ds = new DelimitedString(line, "|");
		if (ds.countTokens() < 4)
			throw new InvalidInputException("Number of tokens are not enough in DeletionFileList.");
		try {
			insertionDate = Long.parseLong(ds.getToken(0));
			numberOfDaysToRetain = Integer.parseInt(ds.getToken(1));
			lastModified = Long.parseLong(ds.getToken(2));
			absolutePath = ds.getRemainderAfter(2);
		} catch (NumberFormatException nfe) {
			// Only number-format failures are converted here, and the message includes the whole
			// line.
			throw new InvalidInputException("Line: " + line + " is not in expected format.");
		}
	}
	
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	public void setFileSize(long fileSize) { this.fileSize = fileSize; }
	
	public void setInsertionDate(long insertionDate) { this.insertionDate = insertionDate; }

	public void setLastModified(long lastModified) { this.lastModified = lastModified; }

	public void setNumberOfDaysToRetain(int numberOfDaysToRetain) {
		this.numberOfDaysToRetain = numberOfDaysToRetain;
	}

	/**
	 * The fields are written in the order readFromLine parses them; fileSize is left out.
	 */
	public void writeToStream(PrintWriter pw) {
		pw.println(insertionDate + "|" + numberOfDaysToRetain + "|" + lastModified + "|" + absolutePath);
	}
}
