package com.velronia.syncrify.protocol;

import com.velronia.common.exceptions.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File status message.  The fields are written in this order: count,
 * last modified time, checksum and name.
 */
public final class FileStatus extends Message {
	private int count;
	private long lastModified = 0;
	private String checksum;
	private String name;
	
	public FileStatus(int clientCode) {
		// The header timestamp of this message is always 0.
		super(clientCode, 0);
	}
	
	/**
	 * Overwrites the from the parent class
	 */
	protected final String getPrefix() {
		return "";
	}
	
	public final int getType() {
		return 12;
	}
	
	/**
	 *  Populates the instance variables from the request.
	 */
	protected final void readFields(final InputStream is)
		throws ProtocolException, IOException {
		// Order and widths must match writeFields: int, 8-byte long, then two strings.
		count = readInt(is);
		lastModified = readLong(is);
		checksum = readString(is);
		name = readString(is);
			
		return;
	}

  /**
    Just sets the count field. No validatiosn.
   */
  public final void setCount(int count) {
  	this.count = count;
  }
  
  /**
    Sets the name of the entry for which this status belongs to.
    @param name Name of the file or the directory.
   */
  public final void setName(String name) {
  	this.name = name;
  }
  
  public final void setLastModified(long lastModified) {
  	this.lastModified = lastModified;
  }

  /**
    Sets the checksum value.
   */
  public final void setChecksum(String checksum) {
  	this.checksum = checksum;
  }
  
	protected final void writeFields(OutputStream os) throws IOException {
		
		// A null checksum or name throws NullPointerException in writeString.
		writeInt(os, count);
		writeLong(os, lastModified);
		writeString(os, checksum);
		writeString(os, name);

		return;
	}
}
