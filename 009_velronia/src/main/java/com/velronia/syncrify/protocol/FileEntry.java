package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Metadata for one file as exchanged on the wire. The field order here matches the write order in
 * sendTo.
 */
public final class FileEntry {
	
	// Fields to be sent to the client
	private String path;	
	private long size;
	private long lastModified;
	
	public final String getPath() {
		return path;
	}
	public final long getSize() {
		return size;
	}
	public final long getLastModified() {
		return lastModified;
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
			
			if ( convertPathSeparators == false ){
				return;
			}
			
			// 2. Path separators are client's. Convert them the one used on the server OS 
			path = ProtocolMessage.convertPathSeparators(path, 1);
			
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			// A failed read leaves size at -1 and lastModified at 0. path keeps whatever it held
			// before the failing field.
			size = -1;
			lastModified = 0;
			
		} catch (IOException ex) {
			LoggingFW.log(40000, this, ex.getMessage(), ex);
			size = -1;
			lastModified = 0;
			
		} 
	}
	public final void setPath(String path1) {
		path = path1;
	}
	public final void setSize(long size1) {
		size = size1;
	}	
	public final void setLastModified(long lastModified1) {
		lastModified = lastModified1;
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
			LoggingFW.log(40000, this, "Unable to send file list back to client. JobNumber: " + sequenceNumber +  ". Error: " + e.getMessage());
		}

	}
}
