package com.velronia.syncrify.protocol;

import com.velronia.archive.DigestUtils;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  A single File Entry in the file set.
 */
public final class FileEntry implements Comparable {
	
	/**
	 * Read once when the class loads, so later changes to the property have no effect. A
	 * non-numeric value makes class initialisation fail with NumberFormatException.
	 */
	private static int paddingSize = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
	
	private String path;
	private int action;
	private long size;
	private long lastModified;
	
	/**
	 * Equality uses the path alone; action, size and lastModified are ignored. This matches
	 * compareTo. A null path throws NullPointerException.
	 */
	public final boolean equals(Object obj) {
		if (obj instanceof FileEntry) {
			FileEntry f = (FileEntry) obj;
			return this.path.equals(f.path);
		} else {
			return false;
		}
	}
	
	public final int getAction() {
		return action;
	}
	
	/**
	 * Action codes 1 to 5 have descriptions. 0, which readFrom sets after a failed read, and any
	 * other value report "Invalid".
	 */
	public final String describeAction() {
		String msg;

		if (action == 1) {
			msg = "No change";
		} else if (action == 2) {
			msg = "Modified on client";
		} else if (action == 3) {
			msg = "Not on server";
		} else if (action == 4) {
			msg = "Delete from server";
		} else if (action == 5) {
			msg = "Restore to client";
		} else {
			msg = "Invalid";
		}
		return msg;
	}
	
	public final String getPath() {
		return path;
	}
	
	/**
	 * Whether or not the action is actionable on the server, including for the
	 * purpose of reporting back to client. Entries that have no action to be
	 * performed do not have to be sent back to clients.
	 */
	public final boolean isActionable() {
		// Action 0 marks an entry whose read failed, and 1 means "No change". Neither is sent
		// back, and writePayload counts entries with this same test.
		if (action == 0
			|| action == 1) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * The wire order is action, then path. On any failure the action is reset to 0, so the entry
	 * is not actionable, and the exception is rethrown. A VelroniaException is wrapped in an
	 * IOException.
	 */
	public final void readFrom(InputStream is) throws IOException {
		try {
			this.action = ProtocolMessage.readInt(is);
			this.path = ProtocolMessage.readString(is);
		} catch (VelroniaException b) {
			Logger2.log(Logger2.ERROR, this, b.getMessage(), b);
			action = 0;
			throw new IOException(b.getMessage(), b);
		} catch (IOException e) {
			this.action = 0;
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			throw e;
		}
	}
	
	public final void setAction(int action) {
		this.action = action;
	}

	public final void setPath(String path) {
		this.path = path;
	}
	
	
	public final String toString() {
		return (path + " - " + describeAction());
	}

	public final void writeTo(DataOutputStream dos) {
		try {
			// Writes one modified-UTF string in the form action, pipe, path; action 2 with path
			// "a/b" gives "2|a/b". An encoding longer than 65535 bytes throws
			// UTFDataFormatException, which is only logged here.
			dos.writeUTF(this.action + "|" + path);
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage());
		}
	}

	/**
	 * Reads the line format produced by writeTo. A non-numeric first token throws
	 * NumberFormatException.
	 */
	public final void parseLine(String line) {
		
		DigestUtils d = new DigestUtils(line, "|");
		// When reading from a file, first is the action and rest of the data is the path
		action = Integer.parseInt(d.getToken(0));
		path = d.joinFrom(0);
	}
	
	/**
	 * Returns false after logging if a write fails. The stream may then hold the action without
	 * the path.
	 */
	public final boolean writeEntry(OutputStream os, boolean performConversion) {

		try {
			ProtocolMessage.writeInt(os, action);
	
			if (performConversion) {
				ProtocolMessage.writeString(os, ProtocolMessage.convertPathSeparators(path, 2));
			} else {
				ProtocolMessage.writeString(os, path);
			}
	
			return true;
				
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	public final long getSize() {
		return size;
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Read the file entry from the InputStream. It is expected that the file entry is a binary data, not a string
	 * @param inStream InputStream containing the file entry info 
	 * @param convertPathSeparators true if the path separator is to be converted from client
	 */
	public final void readFrom(InputStream inStream, boolean convertPathSeparators) {

		//  1.  Read fields from stream
		try {
			// The wire order is size, lastModified, then path. sendTo writes the same order, so
			// change both together.
			size = ProtocolMessage.readLong(inStream);
			lastModified = ProtocolMessage.readLong(inStream);
			path = ProtocolMessage.readString(inStream, 1048576);
			
			// Without conversion, the path is kept exactly as the client sent it.
			if ( convertPathSeparators == false ){
				return;
			}
			
			// 2. Path separators are client's. Convert them the one used on the server OS 
			path = ProtocolMessage.convertPathSeparators(path, 1);
			
		} catch (VelroniaException ex) {
			Logger2.log(Logger2.ERROR, this, ex.getMessage(), ex);
			// A failed read leaves size at -1 and lastModified at 0. path keeps whatever it held
			// before the failing field.
			size = -1;
			// The catch keeps reading the next entry possible for the caller. size -1 marks the
			// failure.
			lastModified = 0;
			
		} catch (IOException ex) {
			Logger2.log(Logger2.ERROR, this, ex.getMessage(), ex);
			size = -1;
			lastModified = 0;
		} 
	}

	/**
	 * Sends the file entry to an output stream. 
	 */
	public final void sendTo(OutputStream outStream, int sequenceNumber) {
		
		try { 
			ProtocolMessage.writeLong(outStream, size) ;
			ProtocolMessage.writeLong(outStream, lastModified) ;
			ProtocolMessage.writeString(outStream, path);
			
		} catch (IOException e) {
			// A write failure is only logged. The caller gets no signal and the stream may be left
			// partly written.
			Logger2.log(Logger2.ERROR, this, "Unable to send file list back to client. JobNumber: " + sequenceNumber +  ". Error: " + e.getMessage());
		}
	}

	// Compare by path
	public final int compareTo(Object obj) {
		// Throws ClassCastException for anything that is not a FileEntry, and NullPointerException
		// if either path is null.
		FileEntry fv = (FileEntry) obj;
		return path.compareTo(fv.path);
	}

}
