/*
 * Handles a client's request for metadata about a file on the server. readPayload decodes
 * credentials, file location, two longs and an MD5 request value from the stream, and writePayload
 * emits the same fields in the same order, so the two must stay in step. process asks a
 * SyncManager whether the request is acceptable and resolves the absolute file. It then replies
 * with a FileInfoResponse carrying last-modified time, length and possibly an MD5 from Md5Cache. A
 * refused request or an unresolved file gets an ErrorResponse with code 3 instead.
 */
package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.Md5Cache;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This command is issued by the client when it wants to retrieve file information 
 * on server.
 */
public final class FileInfoCommand extends SyncRequest{

	/**
	 * Constructor
	 * 
	 * @param jobNumber
	 * @param syncToken
	 */
	public FileInfoCommand(int jobNumber, long syncToken)
	{
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	} // Constructor
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode(){
		return 20;
	}
	
	@Override
	public final void writeStatus(OutputStream out, int version, String syncId) {
		// Leave it blank
	}


	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) throws IOException{
		FileInfoResponse response = null;
		File fullFileName;
			
		if ( request == null || in == null || out == null ) { 
			LoggingFW.log( LoggingFW.ERROR, this, "Either request, input or output is null." );
		}
		SyncManager manager = RegexUtil.createSyncManager();
		
		StringBuffer buf = new StringBuffer();
		// buf collects whatever text isAcceptable appends, and that text becomes the error message
		// sent to the client when the request is refused.
		if ( manager.isAcceptable(this.userId,this.password, this.profileName, this.path, this.fileName, buf) == false ){
			ErrorResponse errorResponse = new ErrorResponse( jobNumber, syncToken );
			errorResponse.setCodeAndMessage( 3, buf.toString());
			errorResponse.send( out );
			return;
		}
		
		fullFileName = manager.getAbsoluteFile( userId, profileName, path, fileName);
		if ( fullFileName == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Sync Manager returned a null for the target file. " +
					"User ID: " + userId + ", profileName = " + profileName + ", path = " + path + ", fileName = " + fileName);
			ErrorResponse errorResponse = new ErrorResponse( jobNumber, syncToken );
			errorResponse.setCodeAndMessage( 3, "Internal server error occurred. Check the logs on the server for more details.");
			errorResponse.send( out );
			return;
		}

		response = new FileInfoResponse( jobNumber, syncToken );
		
		// When the file does not exist, none of the setters run, so the reply carries time zero,
		// length zero and a null signature, which FileInfoResponse writes as an empty string.
		if ( fullFileName.exists()){
			response.setLastModified( fullFileName.lastModified());
			response.setLength( fullFileName.length() );
			// An MD5 is computed only when the client sent a non-empty value other than
			// NO_MD5_REQUIRED; otherwise that marker is sent back, so an empty string from the
			// client yields NO_MD5_REQUIRED in the reply.
			if ( md5Signature.length() > 0 && md5Signature.equals("NO_MD5_REQUIRED") == false){
				Md5Cache md5Cache = new Md5Cache(); 
				String md5 = md5Cache.getMd5(fullFileName);
				response.setMd5Signature( md5 );
			} else {
			    response.setMd5Signature("NO_MD5_REQUIRED");
			}    
		}
		response.send( out );
	} // process

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// Every string read in this method uses this same limit of 1048576 (2^20).
		int limitBuffer = 1048576; 
		// The read order must match writePayload exactly: five strings, two longs, then the MD5
		// string.
		this.userId = this.readString( in, limitBuffer );
		this.password = this.readString( in, limitBuffer );
		this.fileName = this.readString( in, limitBuffer );
		this.path = this.readString( in, limitBuffer );
		this.profileName = this.readString( in, limitBuffer );
		this.lastModified = this.readLong(in);
		this.fileSize = this.readLong(in);
		this.md5Signature = this.readString( in, limitBuffer );
		
		// Only fileName is converted, and only when the separator registered for this job's client
		// differs from the server's FILE_SEPARATOR; path is kept as sent.
		String protocolVersion = JobRegistry.getInstance().getClientPathSeparator( jobNumber);
		if ( GenericUtils.FILE_SEPARATOR.equals( protocolVersion ) == false ) {
			this.fileName= this.convertPathSeparators( this.fileName, 1 );
		}
	}

	@Override
	protected final void setPayload(String payload) {
		// Leave it blank
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		// Each null string field is overwritten with invalid before writing, so writeString never
		// receives null; the two long fields need no such guard.
		if ( this.userId == null ){
			LoggingFW.log( LoggingFW.WARN, this, "User ID is null. Replaced by: invalid." );
			this.userId = "invalid";
		}
		if ( this.password == null ){
			LoggingFW.log( LoggingFW.WARN, this, "password is null. Replaced by: invalid." );
			this.password = "invalid";
		}
		if ( this.fileName == null ){
			LoggingFW.log( LoggingFW.WARN, this, "fileName is null. Replaced by: invalid." );
			this.fileName = "invalid";
		}
		if ( this.path == null ){
			LoggingFW.log( LoggingFW.WARN, this, "path is null. Replaced by: invalid." );
			this.path = "invalid";
		}
		if ( this.profileName == null ){
			LoggingFW.log( LoggingFW.WARN, this, "profileName is null. Replaced by: invalid." );
			this.profileName = "invalid";
		}
		if ( this.md5Signature == null ){
			LoggingFW.log( LoggingFW.WARN, this, "md5Signature is null. Replaced by: invalid." );
			this.md5Signature = "invalid";
		}
		
		writeString( out, this.userId );
        writeString( out, this.password );
        writeString( out, this.fileName );
        writeString( out, this.path );
        writeString( out, this.profileName );
		writeLong( out, this.lastModified );
		writeLong( out, this.fileSize );
		writeString( out, this.md5Signature );
	}
}
