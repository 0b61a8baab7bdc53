package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.DigestUtils;

/**
 * This class holds the name, size, last modification time and whether it was a
 * file or not at a point in time.
 **/
final class FileSnapshot {
	private String fileName;
	private long fileLength;
	private long lastModified;
	private boolean isFile;

	public FileSnapshot( File file ) {
		fileName = file.getName();
		fileLength = file.length();
		lastModified = file.lastModified();
		isFile = file.isFile();
	}

	/**
	 * Constructor. Creates a FileSnapshot entry from a line in the
	 * format produced by toLine()
	 */
	public FileSnapshot( String line ) throws ConfigException {
		// Expects exactly four fields in toLine() order: length|lastModified|isFile|name, for
		// example "2048|1000|1|a.txt".
		DigestUtils dis = new DigestUtils( line, "|" );
		if (dis.size() != 4) {
			throw new ConfigException("Invalid line: " + line);
		}
		try {
			fileLength = Long.parseLong( dis.getToken( 0 ));
			lastModified = Long.parseLong( dis.getToken( 1 ));
			// Any value other than "1" is read as not a file.
			isFile = dis.getToken(2).equals("1");
			fileName = dis.getToken( 3 );
		} catch (Exception e) {
			throw new ConfigException("Invalid line: " + line + ". ERROR: " + e.getMessage());
		}
	}

	/**
	 * Two snapshots are equal when name, type, modification time and
	 * length all match
	 */
	public final boolean equals( Object o ) {
		// Also returns false for null, since null is never an instance.
		if (!(o instanceof FileSnapshot)) {
			return false;
		}
		FileSnapshot fs = (FileSnapshot) o;

		return (fs.fileName.equals( fileName ) && fs.isFile == isFile
				&& fs.lastModified == lastModified && fs.fileLength == fileLength)
				? true
				: false;
	}

	public final String toLine() {
		String sep = "|";
		StringBuffer sb = new StringBuffer(fileLength + sep + lastModified + sep);
		sb.append((isFile ? "1" : "0")).append(sep).append(fileName);
		return sb.toString();
	}

	public final String toString() {
		return toLine();
	}

	/**
	 * Hashing only the name stays consistent with equals, because equal snapshots always have
	 * equal names.
	 */
	public final int hashCode() {
		return fileName.hashCode();
	}
}
