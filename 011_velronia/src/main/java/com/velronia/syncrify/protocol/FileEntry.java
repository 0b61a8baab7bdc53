package com.velronia.syncrify.protocol;

import com.velronia.common.util.log.ErrorLogger;
import com.velronia.common.exceptions.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Detail of each file in the entry list: an int value followed by the
* path.
 */
public final class FileEntry implements Comparable {
	
	/** Path of the object */
	private String path;

	/** Date value of the entry */
	private int date;
	
	// Parses the padding property; an invalid value fails class initialization
	static {
		int defaultVal = 4000;
		String val = System.getProperty("syncrify.fileDateCompPadding", defaultVal 
			+ "");
		// A non-numeric value makes parseInt throw, and the class then fails to load.
		Integer.parseInt(val); 
	}
	
	/**
	 * Equality and ordering both use the path only; the date is ignored. A null path throws
	 * NullPointerException.
	 */
	public boolean equals (Object object) {
		if (object instanceof FileEntry) {
			return path.equals(((FileEntry) object).path) ? true : false;
		}
		else {
			return false;
		}
	}

	public final int getDate() {
		return date;
	}
 	
	public final String getPath() {
		return path;
	}
  
	/**
	  Reads the object from the specified InputStream
	  
	  @param is InputStream to be read
	 */
	public final void readFrom(InputStream is) throws IOException {
		try {
			date = Message.readInt(is);
			this.path = Message.readString(is);
		} 
		catch (ProtocolException x) {
			ErrorLogger.log(40000, this, x.getMessage(), x);
			// On failure the date is reset to 0, while path keeps whatever it held before.
			date = 0;
			// Wrapped so callers handle only IOException.
			throw new IOException(x.getMessage(), x);
		}
		catch (IOException x) {
			date = 0;
			ErrorLogger.log(40000, this, x.getMessage(), x);
			throw x;
		}
	}
	
	/**
	  Convenience method that writes the object into the specified
	  OutputStream.
	  
	  @param os OutputStream where the data needs to be written
	  @param translate If true, will convert the separators in the
	   path.
	 */
	public final void writeTo(OutputStream os, final boolean translate) {

		try {
			Message.writeInt(os, date);
			if (translate) {
				Message.writeString(os, Message.convertSeparators(path, 2));
			}
			else {
				Message.writeString(os, path);
			}
		} 
		catch (IOException x) {
			// Failures are logged and swallowed, so the caller's stream may hold a partial entry.
			ErrorLogger.log(40000, this, x.getMessage(), x);
		}
	}
	
	public final int compareTo(Object o) {
		FileEntry entry = (FileEntry) o;
		return path.compareTo(entry.path);
	}
}
