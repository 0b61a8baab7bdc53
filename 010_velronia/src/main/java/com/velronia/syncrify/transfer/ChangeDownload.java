package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * When the client receives an object of this class, it stores the bytes that follow the change 
 * length in a temporary file.  
 * 
 * <field>			<content>
 * ---------------------------------------------------
 * status			Status code
 * modifiedTime		Time stamp of last modification
 * changeLength		# of bytes coming as a part of this delta
 * bytes			<changeLength> number of bytes 
 *
 */
public final class ChangeDownload extends ProtocolMessage {

	private long modifiedTime;		// The most current modified time of the file
	private long changeLength;		// The number of bytes coming in HTTP body	  
	
	private int status;  				// status codes go here
	
	private File file;
	
	/**
	 * The session id is stored as the message timestamp and written back in the header by
	 * writeHeader.
	 */
	public ChangeDownload (final int jobNumber, final long sessionId ){
		super( jobNumber, sessionId );
	}

	/**
	 * Reads status, modified time and change length in that order, which must match writeBody. A
	 * length of zero or less means no content follows, so nothing more is read from the stream.
	 */
	protected final void readBody (final InputStream iStream ) throws VelroniaException, IOException{
		
		status = readInt( iStream );
		modifiedTime = readLong( iStream );

		changeLength = readLong( iStream );

		if (changeLength <= 0){
			file = null;
			return;
		}
		
		file = FileLocator.getInstance().createTempFile("sync");

		// A failed or short read is only logged. The temp file is deleted and file is left null,
		// so callers see the same state as "no content".
		if (!GenericUtils.readToFile( file, changeLength, iStream )){
			LoggingFW.log(40000, this, "Unable to download file changes from the server to the local machine.");
			file.delete();
			file = null;
		} else {
			if (file.length() != changeLength){
				LoggingFW.log(40000, this, "Restoration ended prematurely.");
				file.delete();
				file = null;
			} 
		}
	}
	
	public final void setFile (final File inputFile){
		file = inputFile;
	}
	
	protected final String getPayload(){
		return "";
	}
	
	public final int getProtocolId(){
		return 14;
	}
	
	/**
	 * The length written is taken from the file at write time, not from changeLength. A missing or
	 * null file writes length 0, which readBody treats as no content.
	 */
	protected final void  writeBody(final OutputStream oStream){
		writeInt( oStream, status);

		writeLong( oStream, modifiedTime);
		// Send the file changes, if any
		if (file != null && file.exists()){
			writeLong( oStream, file.length());
			GenericUtils.copyFileTo( file, oStream );
		} else 
			writeLong( oStream, 0);
	}
		
	public final void handle (final HttpServletRequest req, final InputStream iStream, final OutputStream oStream ) {
	}

	
	protected final void setPayload(final String value){
		
	}

	public final void writeResponse(final OutputStream oStream, final int erorCode, final String errorMessage){
		
	}

	public final void setModifiedTime(final long input){
		// Passing 2 makes adjustForQuota add the job's time zone offset to the time rather than
		// subtract it.
		modifiedTime = adjustForQuota( input, 2 );
	}

	public final void setStatus(final int status){
		this.status = status;
	}
}
