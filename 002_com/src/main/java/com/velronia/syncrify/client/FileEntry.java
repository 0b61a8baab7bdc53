/*
 * Holds a file's name, size, modification time and file-or-directory flag. It is built either from
 * a java.io.File or from a pipe-separated line, and toLine writes it back in the same
 * size|lastModified|flag|name order that the parsing constructor reads.
 */
package com.velronia.syncrify.client;

import java.io.File;

import errors.ParseException;
import util.Tokenizer;

public final class FileEntry {
	private String name;
	private long size;
	private long lastModified;
	private boolean isFile;

	public FileEntry(File file, boolean useCurrentTimeForDirectories) {
		name = file.getName();
		size = file.length();
		
		// With the flag set, a directory gets the current time, so two entries for the same
		// directory differ unless they are built in the same millisecond.
		if (useCurrentTimeForDirectories && file.isDirectory()) {
			lastModified = System.currentTimeMillis();
		}
		else {
			lastModified = file.lastModified();
		}
		isFile = file.isFile();
	}

	/**
	 * @param line
	 * @throws ParseException
	 *             If the line has invalid format
	 */
	public FileEntry(String line) throws ParseException {
		Tokenizer stk = new Tokenizer(line, "|");
		// Exactly four fields are required; for example "12|345|1|a.txt" gives size 12, time 345,
		// a file, and the name a.txt.
		if (stk.countTokens() != 4) {
			throw new ParseException("Invalid line: " + line);
		}
		try {
			size = Long.parseLong(stk.getToken(0));
			lastModified = Long.parseLong(stk.getToken(1));
			// Any flag other than "1" leaves isFile false.
			isFile = stk.getToken(2).equals("1");
			name = stk.getToken(3);
		} catch (Exception e) {
			throw new ParseException("Invalid line: " + line + ". ERROR: " + e.getMessage());
		}
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof FileEntry) {
			FileEntry f2 = (FileEntry) obj;

			return (f2.name.equals(name) && f2.isFile == isFile && f2.lastModified == lastModified && f2.size == size);
		}

		return false;
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final String getName() {
		return name;
	}

	@Override
	public final int hashCode() {
		// Hashing only the name stays consistent with equals, because equal entries must also have
		// equal names.
		return this.name.hashCode();
	}

	public final boolean isFile() {
		return isFile;
	}

	public final String toLine() {
		return size + "|" + lastModified + "|" + (isFile ? "1" : "0") + "|" + name;
	}

	@Override
	public final String toString() {
		return toLine();
	}
}
