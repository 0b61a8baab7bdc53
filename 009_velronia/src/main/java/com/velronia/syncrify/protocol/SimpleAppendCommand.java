package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.DevMachineCheck;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.NotificationState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This command informs the server that another part of a file is coming over the socket. It is used to append parts
 * of the files. 
 */
public final class SimpleAppendCommand extends ProtocolMessage{


	private long expectedLength = 0L;	// Expected size of the file received from the client
	private long bytesReceived;			// Number of bytes received from the client.
	private int state = 1;				// 1 = Request Accepted, 2 = Receiving File, 3 = File Done, 4 = Partial Transfer 
	private String message;				// Message related to the state, such as number of bytes, or error message
	private int status;					// Status code
	private String threadName;
	
	
	/**
	 * Constructor
	 * 
	 * @param jobNumber
	 * @param syncToken
	 */
	public SimpleAppendCommand( int jobNumber, long syncToken){
		super(jobNumber, syncToken);
	}
		
	/**
	 * Writes a numbered marker file next to a non-empty target file, carrying the target's last modified time.
	 * Nothing is written when the job's version count is zero.
	 * 
	 * @param syncFile FileSyncState object
	 */
	private void prepareFileForAppend(FileSyncState syncFile){
		// Only non-empty targets get a marker, and only when the job keeps versions; a zero-length
		// file leaves nothing to preserve.
		if(JobRegistry.getInstance().getVersionsToKeep(jobNumber) > 0 && syncFile.getFile().length() > 0){
			// The timestamp is read before any write so the marker can carry the target's
			// pre-append modification time.
			long timestamp = syncFile.getFile().lastModified();
			File file = nextNumberedFile(syncFile.getFile(), 0);
			GenericUtils.writeBytes(file, "1".getBytes());
			file.setLastModified(timestamp);
		}
	} // prepareFileForAppend
	
	@Override
	protected final String getExtraInfo() {
		if ( NotificationState.getInstance().getState()  >= 2 ) {
			return Thread.currentThread().getName();
		}else {
			if ( threadName == null ) {
				return "";
			}else {
				return threadName;
			}
		}
	}
	
	@Override
	public final int getOperationCode() {
		return 7;
	}

	@Override
	public final boolean isSupported( int protocolVer, String handshakeHeader ){
		return appendToFile( protocolVer,false,handshakeHeader);
	}

	/**
	 * 
	 * @param version protocol version between client and server
	 * @param isLastModifiedRequired is last modified required
	 * @return true if the operation is successful; false otherwise
	 */
	private boolean appendToFile( int version, boolean isLastModifiedRequired,String syncId) {
		// The final true argument is passed on every lookup in this class; a null result means the
		// job, sync id or token is unknown, and nothing is touched.
		FileSyncState syncFile = JobRegistry.getInstance().getActiveFile( jobNumber, syncId,syncToken, true);
		if ( syncFile == null ){
			return false;
		}
		
		JobDataHolder jobData = JobRegistry.getInstance().getJobIfNotExpired( jobNumber );
		if ( jobData != null ) {
			jobData.setLastStatus("Appending data for: " + syncFile.getFile().getAbsolutePath());
		}
		

		BufferedOutputStream bOut = null;
		FileOutputStream fOut = null;
		try {
			// Protocol version 1 prepares the marker here, because in that flow the chunk arrives
			// as a file rather than through readPayload.
			if ( version == 1 ) {
				prepareFileForAppend(syncFile);
				DevMachineCheck.getInstance().isEnabled( 3 );
			}
			// Opened in append mode, so the chunk's bytes go after the existing content rather
			// than replacing it.
			fOut = new FileOutputStream( syncFile.getFile(),true);
			bOut = new BufferedOutputStream( fOut );
			GenericUtils.copyFileToStream( syncFile.chunkFile( syncToken, 7 ), bOut );
			// Streams are closed before the chunk is measured and deleted so all buffered bytes
			// reach the target first; the finally block closes them again and ignores the
			// resulting errors.
			bOut.close(); fOut.close();
			
			// Record bytes received
			JobRegistry.getInstance().addJobBytes( jobNumber, syncFile.chunkFile( syncToken, 7 ).length() );
			syncFile.chunkFile( syncToken, 7 ).delete();
			
			// When the exact time is not required, the file is dated one day (86400000 ms) before
			// the sync timestamp.
			if ( isLastModifiedRequired == true ) {
				syncFile.getFile().setLastModified(syncFile.getTimestamp());
			}else{
				syncFile.getFile().setLastModified( syncFile.getTimestamp() - 86400000L );
			}
			
		} catch ( IOException e ){
			LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() );
			return false;
		}
		finally{
			if ( bOut != null  ){
				try{ 
					bOut.close(); 
				}catch( java.io.IOException e ){}
			}
			if( fOut != null  ){
				try{ 
					fOut.close(); 
				}catch( java.io.IOException e ){}
			}
		}
		return true;
	} // appendToFile


	@Override
	public final void writeStatus(OutputStream out, int version, String syncId) {
		// The active file is looked up here only to pick between the unknown-token error and the
		// append result.
		FileSyncState syncFile = JobRegistry.getInstance().getActiveFile( jobNumber, syncId,syncToken, true);
		
		if ( syncFile == null ){
			ErrorResponse errorResponse = new ErrorResponse( jobNumber, syncToken );
			errorResponse.setCodeAndMessage( 2, "Unable to find given job number or syncToken on the server");
			try{
				errorResponse.send(out);
			} catch (IOException e) {
				LoggingFW.log( LoggingFW.ERROR, "SimpleAppend","Unable to send data to client. " + e.getMessage() );
			}
			return;
		}
		
		
		// This path always passes true, so a successful append stamps the file with the exact sync
		// timestamp.
		if (  appendToFile( version, true,syncId) == true ){
			StringResponse response = new StringResponse( jobNumber, syncToken );
			response.setMessage("Successfully appended file to the server.");
			try {
				response.send( out );
			} catch ( IOException e ) {
				LoggingFW.log( LoggingFW.ERROR, this, e.getMessage() );
			}
		}else{
			ErrorResponse errorResponse = new ErrorResponse( jobNumber, syncToken );
			errorResponse.setCodeAndMessage( 2, "Unable to append data to " + syncFile.getFile().getName());
			try{
				errorResponse.send(out);
			} catch (IOException e) {
				LoggingFW.log( LoggingFW.ERROR, "SimpleAppend","Unable to send data to client. " + e.getMessage() );
			}
		}
		// The file state is set to 1 whether the append succeeded or failed.
		JobRegistry.getInstance().releaseActiveFile( jobNumber, syncId, 1 );
	}


	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) throws IOException{
		// State 3 is set only by readPayload after every expected byte arrived; any other state
		// sends status and message as an error.
		if ( state == 3 ){
			StringResponse response = new StringResponse( jobNumber, syncToken );
			response.setMessage(message.toString());
			response.send( out );
			// The file is marked with state 4 after the success response is sent, using the same
			// sync id field that readPayload read.
			JobRegistry.getInstance().releaseActiveFile( jobNumber,getFieldOrDefault(0,"T0") , 4 );			
		}else{
			ErrorResponse errorResponse = new ErrorResponse( jobNumber, syncToken );
			errorResponse.setCodeAndMessage( status, message.toString());
			errorResponse.send(out);
		}
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// The length prefix is read before the sync id lookup, so the stream stays positioned at
		// the data even when the token is invalid.
		this.expectedLength = this.readLong( in );
		FileOutputStream fout = null;
		BufferedOutputStream bOut = null;
		String syncId = getFieldOrDefault(0, "T0");
		FileSyncState syncFile = JobRegistry.getInstance().getActiveFile( jobNumber, syncId,syncToken, true); 
		if ( syncFile != null ){
			
			prepareFileForAppend(syncFile);
			
			syncFile.ensureParentDir();	// creates the entire path for the file to be saved
			checkDiskSpace(syncFile.getFile(), true);
			
			// The size before appending is kept so recordSizeChange sees only this part's growth,
			// e.g. 1000 bytes existing plus 500 appended gives 1000 to 1500.
			long currentLength = syncFile.getFile().length();
			fout = new FileOutputStream( syncFile.getFile(),true);
			bOut = new BufferedOutputStream( fout );

			bytesReceived = 0L;
			state = 2;	// Receiving File....
			// Reads one byte at a time until expectedLength bytes arrive or the stream ends; end
			// of stream stops the loop early rather than throwing.
			for ( long index = 0; index < expectedLength; index ++ ){
				int in2 = in.read();
				if ( in2 == -1 ) {
					LoggingFW.log( LoggingFW.WARN, this, "Input stream from the client ended prematurely..." );
					break;
				}else{
					bOut.write( in2 );
					bytesReceived ++;
				}
			}
			bOut.close(); fout.close();
			
            recordSizeChange(currentLength, syncFile.getFile().length());
			// Set after the streams close, because closing can flush bytes and change the
			// modification time again.
			syncFile.getFile().setLastModified( syncFile.getTimestamp() );
			
			// Record bytes received
			JobRegistry.getInstance().addJobBytes( jobNumber, bytesReceived );
			
			// A short read, including zero bytes, gives state 4 with status 2, and process answers
			// it with an error.
			if ( bytesReceived == expectedLength ){
				this.message = expectedLength + " bytes were successfully transferred";
				state = 3;	// File Done
			}else{
				this.message = "File was sent partially. Expected size in bytes: " + expectedLength + ", actual size in bytes: " + bytesReceived;
				state = 4;	// Error, FIle was sent partially or not at all
				status = 2;
			}
		}else{
			// An unknown token leaves state at 1, and the payload bytes from the client are not
			// consumed.
			this.message = "Unable to save file that is being sent by the client. SyncToken is invalid.";
			LoggingFW.log( LoggingFW.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);
			status = 2;
		}
	}
	
	
	@Override
	protected final void setPayload(String payload) {
		this.threadName = payload;		
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		this.writeLong( out, expectedLength );
	}
}
