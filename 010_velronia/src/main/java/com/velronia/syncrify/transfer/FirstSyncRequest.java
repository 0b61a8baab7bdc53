/*
 * Server-side handling of the client's request before a file sync. handle checks the request with
 * the SyncManager and validates the target file and disk space. It then registers a ChunkTransfer
 * in ActiveFileHolders and picks one of three replies. An existing file is normally answered
 * inline with its MD5 comparison and checksum blocks. For large files from newer clients it sends
 * a poll reply and hands the work to AsyncChecksumTask. Otherwise it sends state 2 so the client
 * uploads the whole file. readBody and writeBody handle the same eight fields in the same order.
 */
package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.Md5Calculator;
import com.velronia.syncrify.core.ServerState;
import com.velronia.syncrify.core.SessionRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/** Request sent by the client before a file is synchronized. The server answers with its MD5 
 * signature and checksum blocks for the requested file, so that the client can determine whether 
 * it needs to send the entire file or just the updated portion (aka rsync). 
 **/
public final class FirstSyncRequest extends SyncRequestBase {

	/**
	 * Set by setPayload and returned by getPayload only when the server mode is below 2.
	 */
	private String threadName;
	
	/**
	 * jobNumber and timestamp identify the job in the registry and name the checksum file.
	 */
	public FirstSyncRequest(int j, long t) {
		jobNumber = j;
		timestamp = t;
	}
	public final void handle(HttpServletRequest req, InputStream is, OutputStream os) throws IOException {
		// Only logged; execution still continues with the null arguments.
		if ( req == null || is == null || os == null) {
			LoggingFW.log( 40000, this, "Either request, input or output is null.");
		}
		
		SyncManager syncManager = RegexUtil.createSyncManager();
		
		// Check if the request is acceptable
		StringBuffer reason = new StringBuffer();
		// isAcceptable fills reason, and its text is sent back to the client with status 3.
		if ( syncManager.isAcceptable( userId, password, profileName, path, fileName, reason) == false) {
			StatusResponse sr = new StatusResponse( jobNumber, timestamp);
			sr.setStatus(  3, reason.toString() );
			sr.send( os);
			return;
		}
		
		File fileOnServer = syncManager.getAbsoluteFile( userId, profileName, path, fileName);
		if ( fileOnServer == null) {
			LoggingFW.log( 40000, this, "Sync Manager returned a null for the target file. User ID: " + userId + ", profileName = " + profileName + ", path = " + path + ", fileName = " + fileName);
			StatusResponse sr = new StatusResponse( jobNumber, timestamp);
			sr.setStatus(  3, "Internal server error occurred. Check the logs on the server for more details." );
			sr.send( os);
			return;
		}
		// A missing file passes this check, since the client will then send the whole file; an
		// unreadable or unwritable existing file gets status 2.
		if ( fileOnServer.exists() && (fileOnServer.canRead() == false || fileOnServer.canWrite() == false)) {
			LoggingFW.log( 40000, this, "Unable to read/write " + path + "/" + fileName + " - UserID: " + userId + ", profileName: " + profileName);
			StatusResponse sr = new StatusResponse( jobNumber, timestamp);
			sr.setStatus(  2, "Internal server error occurred. Check the logs on the server for more details." );
			sr.send( os);
			return;
		}
	
		// The registry may have no job for this number, so the status message is set only when one
		// is found.
		Job job = ActiveFileHolders.getInstance().getJob( jobNumber);
		if (job != null) 
			job.setStatusMessage("Synchronizing " + fileOnServer.getAbsolutePath());

		try {
			// On a VelroniaException the client gets status 3 with job number 0 and timestamp 0;
			// error code 2 also removes the user's session.
			checkDiskSpace( fileOnServer, true);
		} catch ( VelroniaException se) {
			StatusResponse sr = new StatusResponse(0, 0);
			sr.setStatus(3, se.getMessage() );
			sr.send( os);
			if ( se.getErrorCode() == 2) {
				SessionRegistry.getInstance().removeUser( userId);
			}
			return;
		}

		// The option read with key 0 and default "T0" is the same key used by updateActiveFile and
		// removeActiveFile, so the registry entry added and removed matches.
		LoggingFW.log( 10000, this, "Client's thread name: " + this.getStringOption( 0, "T0"));

		SyncResponse response = new SyncResponse( jobNumber , timestamp);
		
		// Create a file holder object and update the timestamp on the target backup file
		ChunkTransfer fsd = new ChunkTransfer( jobNumber);
		fsd.setTargetFile( fileOnServer );		
		// The size stored on the holder is derived from the client's file date through
		// adjustForQuota.
		fsd.setFileSize( adjustForQuota( fileDate, 1) );
		ActiveFileHolders.getInstance().updateActiveFile( jobNumber, this.getStringOption( 0, "T0"), timestamp, fsd );

		// This branch compares against an existing file; sync mode 2 or a missing file falls to
		// the full-upload branch.
		if ( fileOnServer.exists() && job.getSyncMode() != 2) {

			// The limit is configured in megabytes and defaults to 250, so the cutoff is 250 *
			// 1048576 = 262144000 bytes.
			long MAX_FS_DELTA = AppConfig.getInstance().getLongValue( "maxFSForDeltaAsyncInMB", 250);
			
			// For example, a 300 MB file from a client version of 601 or higher takes the
			// asynchronous path, while version 600 or a 200 MB file is answered inline.
			if ( job != null && job.getClientVersion() > 600 && fileOnServer.length() >  1048576L * MAX_FS_DELTA ) {
				AsyncPollHandler pr = new AsyncPollHandler( jobNumber, timestamp );
				pr.setCompressed( false);
				// The poll reply uses state 2, and its signature field carries a text message
				// rather than an MD5.
				pr.setState(2);
				pr.parseFileNumber("Calculating MD5 signature and checksum blocks for  " +fileOnServer.getName() + " asynchronously.");
				pr.send( os);
				os.flush();
				// This flag stays true until AsyncChecksumTask finishes and resets it.
				fsd.setFinished( true);

				LoggingFW.log( 10000, "FirstSyncRequestFromClient", "Response sent to client. Will now calculate MD5 and checksum asynchronously.");

				// Calculate MD5 and checksum blocks as a separate thread
				AsyncChecksumTask acc = new AsyncChecksumTask( this, fileOnServer, job, response, fsd);
				Thread ps = new Thread( acc );
				ps.start();
				
				LoggingFW.log( 10000, "FirstSyncRequestFromClient", "Handling MD5 and checksum asynchronously.");
				// Returning here skips the inline reply; the blocks are later found in the file
				// named by getChecksumFile.
				return;
			}
			// The state set by verifyFileMd5 decides whether writeChecksumBlocks sends blocks.
			verifyFileMd5(fileOnServer, job, response);
			writeChecksumBlocks(os, fileOnServer, job, response, fsd );

		} else {
			// The client sends the entire file; an existing file is deleted first when the job asks for it.
			response.setState( 2 );
			// The existing file is deleted only when the job's sync mode is 2, and a failed delete
			// is only logged.
			if ( fileOnServer.exists() && job.getSyncMode() == 2 && fileOnServer.delete() == false ) {
				LoggingFW.log( 30000, this, "Unable to delete " + fileOnServer.getAbsolutePath() + ". Client wanted to send the entire file." );
			}
			// A null ChunkTransfer is passed because state 2 never reaches the code in
			// writeChecksumBlocks that uses it.
			writeChecksumBlocks(os, fileOnServer, job, response, null );
		}	
	}
	/**
	 * Sets the response state. A non-null server MD5 that differs from the client's gives 3 (send
	 * blocks), a matching one gives 1, and a null one gives 2 (send the whole file). An empty path
	 * also marks the job modified on a mismatch.
	 */
	void verifyFileMd5(File fileOnServer, Job job, SyncResponse response) {
		String serverMD5 = null;
		Md5Calculator fm = new Md5Calculator();
		job.setStatusMessage("Calculating MD5 signature for: " + fileOnServer.getName());

		serverMD5 = fm.calculate( fileOnServer);
		// Called after the MD5 calculation, which reads the whole file, and before the result is
		// compared.
		ActiveFileHolders.getInstance().touchJob( jobNumber);
		
		// If client's md5 does not match with server's MD5, checksum blocks are sent to the client
		if (serverMD5 != null && serverMD5.equals( md5Signature) == false ) {
			response.setState(3);
			if ( path == null || path.length() == 0 ) {
				job.markModified();
			}
		} else {
			// Without a server MD5 nothing was compared, so the client sends the entire file.
			response.setState( serverMD5 == null ? 2 : 1 );
			if ( serverMD5 == null) {
				LoggingFW.log( 30000, this, "Could not figure out the MD5 signature for " + fileOnServer);
			} else {
				// Update the last modified date on the target file on the server
				if ( LoggingFW.isDebugEnabled( "FirstSyncRequestFromClient")) 
					LoggingFW.log( 10000, "FirstSyncRequestFromClient", "Updating last modified date of " + fileOnServer.getAbsolutePath() + " from " + GenericUtils.formatDate( fileOnServer.lastModified()) + ", to " + GenericUtils.formatDate( fileDate));
				// On a match, the server copy takes the client's date, adjusted by adjustForQuota.
				fileOnServer.setLastModified(  adjustForQuota( fileDate, 1)  );
			}
			
		}
		// The reported size is read after any change above, and a missing MD5 is sent as an empty
		// signature.
		response.setFileSize( fileOnServer.length() );
		response.parseFileNumber( serverMD5 == null ? "" : serverMD5);		
	}
	/**
	 * In server mode 2 or higher the payload is the current thread's name; otherwise it is the
	 * stored threadName, with null turned into an empty string.
	 */
	protected final String getPayload() {
		String pl = "";
		if ( ServerState.getInstance().getMode() >= 2) {
			pl = Thread.currentThread().getName();
		} else {
			pl = threadName;
		}
		
		if ( pl == null) pl = "";
		return pl;
	}

	protected final void setPayload(String payload) {
		threadName = payload;
	}
	public final int getProtocolId() {
		return 2;
	}
	/** gets file checksum file for this job. It calculates the filename on request. **/
	public final File getChecksumFile() {
		// The name depends only on jobNumber and timestamp, so each call returns the same path for
		// this request; for example job 7 with timestamp 1000 gives checkSum_7_1000.tmp.
		return FileLocator.getInstance().getTempFile( "checkSum_" + jobNumber + "_" + timestamp + ".tmp", true);
	}

	protected final void readBody(InputStream is) throws VelroniaException, IOException {
		// The read order must match writeBody: three strings, path, profile, date, size, then the
		// MD5.
		userId = readString(is);
		password = readString(is);
		fileName = readString(is);
		path = readString(is);
		profileName = readString(is);
		fileDate = readLong(is);
		fileSize = readLong(is);
		md5Signature = readString( is);

		// Only fileName is converted, and only when the job's separator differs from this
		// server's.
		String separator = ActiveFileHolders.getInstance().getFileSeparator( jobNumber);
		if ( GenericUtils.FILE_SEPARATOR.equals( separator) == false) {
			fileName = convertSeparators( fileName, 1);
		}
		
		if ( fileDate < 0 ) {
			LoggingFW.log( 30000, this, "Invalid file date: " + fileDate + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName);
		}
		
		// A missing client MD5 is replaced by a fixed placeholder and logged.
		if ( md5Signature == null ) {
			md5Signature = "0000000000000000000";
			LoggingFW.log( 30000, this, "MD5 signature was null. File date: " + fileDate + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName);
		}

		// Checked only after all fields have been read.
		checkJobExists(); 
	}
	
	/**
	 * Writes the SyncResponse header to os, which is either the client stream or the checksum
	 * file. With state 3 it then streams the rsync checksums of the server file, using a block
	 * size computed from the client's size and the server's length. The ChunkTransfer keeps the
	 * client MD5, that block size and the returned checksums.
	 */
	void writeChecksumBlocks(OutputStream os, File fileOnServer, Job job, SyncResponse response, ChunkTransfer fsd) throws IOException {

		// When the checksum matched or nothing was determined, remove the current thread from ActiveFileHolders.
		if ( response.getState() == 1 || response.getState() == 0 ) {
			// State 1 or 0 means no transfer of this file follows, so its active-file entry is
			// removed.
			ActiveFileHolders.getInstance().removeActiveFile( jobNumber, this.getStringOption( 0, "T0"));
		}

		// Provide the checksum blocks when they are needed.
		RsyncDelta rsync = new RsyncDelta();
		int optimumBlockSize = 0;
		job.setStatusMessage("Calculating server blocks for: " + fileOnServer.getName());
		if ( response.getState() == 3 ) {
			optimumBlockSize = RsyncDelta.computeBlockSize( fileSize, fileOnServer.length() );
			// The block size travels in the response's mode field so the client knows how the
			// server split the file.
			response.setMode( optimumBlockSize);
		}
		response.send( os);
	
		job.setStatusMessage("Sending checksum signatures to client for: " + fileOnServer.getName());
		// Blocks are written only after the header, in the order the reader of SyncResponse
		// expects.
		if ( response.getState() == 3 ) {
			fsd.setThreadName( md5Signature);
			fsd.setChunkCount( optimumBlockSize);
			fsd.setChecksumBlocks( rsync.writeChecksums( os, fileOnServer, optimumBlockSize) );
		}
		if ( job != null) 
			job.setStatusMessage("Signature blocks sent to client for " + fileOnServer.getAbsolutePath());
	}

	public final void writeBody( OutputStream os) {
		// Null fields are replaced by "invalid" before writing, so every string slot is filled.
		if ( userId == null) {
			LoggingFW.log( 30000, this, "User ID is null. Replaced by: invalid.");
			userId = "invalid";
		}
		if ( password == null) {
			LoggingFW.log( 30000, this, "password is null. Replaced by: invalid.");
			password = "invalid";
		}
		if ( fileName == null) {
			LoggingFW.log( 30000, this, "fileName is null. Replaced by: invalid.");
			fileName = "invalid";
		}
		if ( path == null) {
			LoggingFW.log( 30000, this, "path is null. Replaced by: invalid.");
			path = "invalid";
		}
		if ( profileName == null) {
			LoggingFW.log( 30000, this, "profileName is null. Replaced by: invalid.");
			profileName = "invalid";
		}
		if ( md5Signature == null) {
			LoggingFW.log( 30000, this, "md5Signature is null. Replaced by: invalid.");
			md5Signature = "invalid";
		}

		writeString( os, userId);
		writeString( os, password);
		writeString( os, fileName);
		writeString( os, path);
		writeString( os, profileName);
		writeLong( os, fileDate);
		writeLong( os, fileSize);
		writeString( os, md5Signature);
		// A negative date is logged but has already been written.
		if ( fileDate < 0 ) {
			LoggingFW.log( 30000, this, "Invalid file date: " + fileDate + ", file size: " + fileSize + ", path: " + path + ", fileName: " + fileName);
		}
	}
}
