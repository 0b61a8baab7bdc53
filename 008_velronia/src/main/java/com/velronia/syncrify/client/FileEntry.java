package com.velronia.syncrify.client;

import java.io.File;

import errors.ParseException;
import util.Tokenizer;

/**
 * Represents a file identified by file name, path and checksum; a folder cache also keeps one per
 * directory listing entry, serialised by toLine as size|lastModified|isFile|name and read back by
 * the String constructor.
 */
public final class FileEntry implements Comparable {

	private boolean flagged;
	private String name;
	private String path;
	private String checksum;
	private long size;
	private long lastModified;
	private boolean isFile;

	public FileEntry() { }

	public FileEntry( String name, String path, String checksum ) {
		this.name 			= name;
		this.path 			= path;
		this.checksum 		= checksum;
	}

	public FileEntry(File file, boolean useCurrentTimeForDirectories) {
		name = file.getName();
		size = file.length();
		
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
		if (stk.countTokens() != 4) {
			throw new ParseException("Invalid line: " + line);
		}
		try {
			size = Long.parseLong(stk.getToken(0));
			lastModified = Long.parseLong(stk.getToken(1));
			isFile = stk.getToken(2).equals("1");
			name = stk.getToken(3);
		} catch (Exception e) {
			throw new ParseException("Invalid line: " + line + ". ERROR: " + e.getMessage());
		}
	}

	public final boolean equals( Object obj ) {
		if ( obj instanceof FileEntry ) {
			FileEntry f = (FileEntry) obj;
			// All three fields must be non-null on the argument, or this throws
			// NullPointerException. hashCode is not overridden to match.
			// Entries of a directory listing have no path or checksum; they match on name, type,
			// time and size.
			if ( f.name.equals( name ) && java.util.Objects.equals( f.path, path ) && java.util.Objects.equals( f.checksum, checksum )
					&& f.isFile == isFile && f.lastModified == lastModified && f.size == size) return true;
		}
		return false;
	}

	public final String getName() { return name; }
	public final String getChecksum() { return checksum; }
	public final String getPath() { return path; }

	public final long getLastModified() {
		return lastModified;
	}

	public final boolean isFile() {
		return isFile;
	}

	@Override
	public final int hashCode() {
		return this.name.hashCode();
	}

	public final String toLine() {
		return size + "|" + lastModified + "|" + (isFile ? "1" : "0") + "|" + name;
	}

	
	
	public final boolean isFlagged() { return flagged; }
	/**
	 * The argument is ignored, so this always sets the flag to true.
	 */
	public final void markFlagged( boolean f ) { flagged = true; }

	
	public final void setName( String name ) { this.name = name; }
	public final void setChecksum( String checksum ) { this.checksum = checksum; }
	public final void setPath( String path ) { this.path = path; }

	
	/**
	 * Sort by name; entries without a path come after those with one
	 */
	public final int compareTo( Object o ) {
		
		FileEntry other = (FileEntry) o;
		
		// The "ZZZZZZ" prefix sorts entries with a null or empty path after most named entries.
		// Ties fall back to the name.
		String key = this.path == null || this.path.length() == 0 ? "ZZZZZZ" + this.name : this.name;
		String otherKey = other.path == null || other.path.length() == 0 ? "ZZZZZZ" + other.name : other.name;
		
		return key.compareTo( otherKey );
	}
}
