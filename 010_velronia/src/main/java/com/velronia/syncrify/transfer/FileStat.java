package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Holds the name, size and last modified date of a file and reads/writes them from/to a stream.
**/
public final class FileStat {

	private String name;
	private long size;
	private long lastModified;
	/**
	 * Returns name of the path or file relative to user's profile-path.
	 **/
	public final String getName() {
		return name;
	}
	/**
	 * Returns size of the file
	 **/
	public final long getSize() {
		return size;
	}
	/**
	 * Returns last modified time of the file.
	 **/
	public final long getLastModified() {
		return lastModified;
	}
	/** Reads file size, last modified date and file name from given input stream. sets size and lastModified 
	 * to -1L and 0 respectively if it can't . if convertSeparators is true, it also 
	 * converts file separators.
	 */
	public final void readFrom(InputStream in, boolean convertSeparators) {
		try {
			// Fields are read in the same order writeTo writes them: size, lastModified, then
			// name.
			size = ProtocolMessage.readLong(in);
			lastModified = ProtocolMessage.readLong(in);
			name = ProtocolMessage.readString(in);
			// Without conversion the name keeps the separators it was sent with.
			if ( convertSeparators == false) return;
			name = ProtocolMessage.convertSeparators(name, 1);
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			// A size of -1 marks a failed read; name may still hold a value from an earlier read
			// or be null.
			size = -1;
			lastModified = 0;
		} catch (IOException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
			size = -1;
			lastModified = 0;
		}
	}
	/**
	 * Sets name of this file or path
	 **/
	public final void setName(String n) {
		name = n;
	}
	/**
	 * Sets size for this file.
	 **/
	public final void setSize(long sz) {
		size = sz;
	}
	/**
	 * Sets last modified date for this file or path
	 **/
	public final void setLastModified(long lmd) {
		lastModified = lmd;
	}
	/** Writes size, last modified date and name to the given stream. **/
	public final void writeTo(OutputStream os) {
		try {
			// The order here must match readFrom; changing it breaks every peer that reads this
			// record.
			ProtocolMessage.writeLong(os, size);
			ProtocolMessage.writeLong(os, lastModified);
			ProtocolMessage.writeString(os, name);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
}
