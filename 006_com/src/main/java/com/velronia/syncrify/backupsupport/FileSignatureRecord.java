package com.velronia.syncrify.backupsupport;

import com.velronia.archive.DigestUtils;

/*
Line format, fields in this order:

Signature		MD5 value of the file
Length			Length of the file
Last Modified	Last modified time
Time			represents the time when the file was checked
Filename		Name of the file.

Separator: |
*/
public final class FileSignatureRecord {

	private String fileName;
	private String md5;
	private long lastModified;
	private long checkedTime;
	private long length;


	public final String getMd5() {
		return md5;
	}

	public final void setMd5(String md5) {
		this.md5 = md5;
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public final void setCheckedTime(long checkTime) {
		this.checkedTime = checkTime;
	}

	public final long getLength() {
		return length;
	}

	public final void setLength(long length) {
		this.length = length;
	}

	/**
	 * Parses the information (one line at a time) and sets appropriate-values in internal variables
	 * @param line to be parsed
	 * @return true if information was parsed success fully
	 */
	public final boolean parseLine(String line) {
		DigestUtils tokens = new DigestUtils(line, "|");

		if (tokens.size() != 5) {
			return false;
		} else {
			try {
				md5 = tokens.getToken(0);
				length = Long.parseLong(tokens.getToken(1));
				lastModified = Long.parseLong(tokens.getToken(2));
				checkedTime = Long.parseLong(tokens.getToken(3));
				fileName = tokens.getToken(4);
			} catch (Exception e) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Writes the layout parseLine reads, for example "abc|20971520|1000|2000|big.iso".
	 */
	public final String toLine() {
		return md5 + "|"
				+ length + "|"
				+ lastModified + "|"
				+ checkedTime + "|"
				+ fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public final String getFileName() {
		return fileName;
	}
}
