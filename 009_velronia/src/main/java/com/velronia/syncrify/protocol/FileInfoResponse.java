package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Retrieves last modified, length and md5 signature for the requested file.
 */
public final class FileInfoResponse extends ProtocolMessage{
	
	private long lastModified; 	// Number of milliseconds elapsed from Jan 01, 1970
	private long length;		// File length in bytes
	private String md5Signature; 	// Digital signature
	
	
	/**
	 * Constructor
	 * 
	 * @param jobNumber
	 * @param syncToken
	 */
	public FileInfoResponse(int jobNumber, long syncToken){
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	} // Constructor
	
	@Override
	public final int getOperationCode(){
		return 21;
	}
	
	
	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) {
		// Nothing to process
		
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		this.lastModified= this.readLong(in);
		this.length = this.readLong( in );
		this.md5Signature = this.readString( in, 1048576 );
	}
	
	
	/**
	 * Sets the last modified date of the file
	 * 
	 * @param lastModified the date that the file was last modified. In milliseconds since Jan 01, 1970
	 */
	public final void setLastModified( long lastModified ) {
		this.lastModified = lastModified;
	}

	public final long getLastModified() {
		return lastModified;
	}

	/**
	 * Sets the size of the file in bytes
	 * 
	 * @param length length of the file
	 */
	public final void setLength( long length ){
		this.length = length;
	}

	public final long getLength() {
		return length;
	}
	
	@Override
	public final void writeStatus(OutputStream output, int protocolVer, String syncHeader) {
		// Leave it blank
	}
	
	@Override
	protected final void setPayload(String payload) {
		// Leave it blank
	}

	/**
	 * Sets the md5 signature. This method does not validate the md5 signature
	 * 
	 * @param md5Signature String md5signature
	 */
	public final void setMd5Signature( String md5Signature ){
		this.md5Signature = md5Signature;
	}
	
	
	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		// Field order must match readPayload: last modified, length, then signature.
		this.writeLong( out, this.lastModified );
		this.writeLong( out, this.length );
		// A null signature is written as an empty string so the reader always finds a string
		// field.
		this.writeString( out, md5Signature==null?"":md5Signature );
	}
}
