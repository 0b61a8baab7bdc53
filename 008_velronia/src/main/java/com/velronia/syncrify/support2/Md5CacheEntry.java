/*
 * One record of the MD5 cache: a file's digest, length, last-modified time, cache time and bare
 * name. The record round-trips through a single pipe-separated line.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.TokenList;

public final class Md5CacheEntry {
	private String md5;
	private long lastModified;
	private long cacheTime;
	private String fileName; // only the name with no path info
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
	public final boolean parseLine(String line) {
		TokenList tList = new TokenList(line, "|");
		// Exactly five fields are required; any other count returns false and leaves the entry
		// unchanged.
		if (tList.size() != 5) {
			return false;
		}
		try {
			this.md5 = tList.getValue(0);
			this.length = Long.parseLong(tList.getValue(1));
			this.lastModified = Long.parseLong(tList.getValue(2));
			this.cacheTime = Long.parseLong(tList.getValue(3));
			this.fileName = tList.getValue(4);
		} catch(Exception e) {
			// A non-numeric field returns false, but fields assigned before it keep their new
			// values.
			return false;
		}
		return true;
	}
	public final String toLine() {
		// Uses the field order that parseLine reads, e.g. "ab12|2048|100|200|x.bin".
		return md5 + "|" + length + "|" + lastModified + "|" + cacheTime  + "|" + fileName;
	}
	public final void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}
	public final long getLength() {
		return length;
	}
	public final void setLength(long length) {
		this.length = length;
	}
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public final String getFileName() {
		return fileName;
	}

}
