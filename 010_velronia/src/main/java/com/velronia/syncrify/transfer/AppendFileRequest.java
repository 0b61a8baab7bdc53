package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.EventCounter;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ServerState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

	/**
	 * Handles one append message, by either of two paths. readBody streams the request body
	 * straight onto the target file, and handle then reports the outcome. acceptsRequest and
	 * writeResponse instead append a chunk file that was stored earlier.
	 */
	final public class AppendFileRequest extends ProtocolMessage 
{
	private 		String  		statusMessage;	// Sent back to the client
    
	/**
	 * readBody moves state from INIT to RECEIVING, then to SUCCESS or ERROR. handle treats every
	 * state except SUCCESS as a failure, including INIT, which remains when no active file was
	 * found.
	 */
	static final int			STATE_INIT			= 1;
	static final int			STATE_RECEIVING		= 2;
	static final int			STATE_SUCCESS		= 3;
	static final int			STATE_ERROR			= 4;
	private int 				state 				= STATE_INIT;
	private int 				statusCode;
	private long				expectedSize 		= 0;
	/**
	 * This can end below expectedSize if the stream closes early. It is the count credited to the
	 * job, not expectedSize.
	 */
	private long				bytesReceived;								// Used to track how many bytes were actually received
	private String 				name;


	// ------------------------------------------------------------------------------------------------------------------
	public AppendFileRequest(int jobNumber, long timestamp) {
		super(jobNumber, timestamp);
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	public final int getProtocolId() {
		return 7;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void setPayload (String payload) {
		this.name		= payload;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	protected final String getPayload() {
		if (ServerState.getInstance().getMode() >= 2) {
			return Thread.currentThread().getName();
		} else {
			return name == null ? "" : name;
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Appends the received chunk to the target file without sending a response to the client.
	 */
	@Override
	public final boolean acceptsRequest (int versionsToKeep, String remoteUserId) {
		return appendToFile(versionsToKeep, false, remoteUserId);
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	private boolean appendToFile(int versionsToKeep, boolean sendStatusCodeResponse, String remoteUserId) {
		final ChunkTransfer chunkTransfer;

		// Get chunkTransfer from the ActiveFiles object.
		if ((chunkTransfer = ActiveFileHolders.getInstance().findActiveFile(jobNumber, remoteUserId, timestamp, true)) == null) {
			return false;
		}
		Job job;
		if ((job = ActiveFileHolders.getInstance().getJob(jobNumber)) != null) {
			job.logInfo("Appending data for: " + chunkTransfer.getTargetFile().getAbsolutePath());
		}
		
		try {
			// Archiving and the event count happen only when the caller passes 1. The archive
			// itself also needs versions enabled for the job and a non-empty target.
			if (versionsToKeep == 1) {
				// Archive the existing file
				if (ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0 && chunkTransfer.getTargetFile().length() > 0) {
					// Shift older files if the file exists and its length is > 0.
					// First, remember the last modified date
					long 	lastModifiedDate = chunkTransfer.getTargetFile().lastModified();
					
					File 	currentVersion;
					
					GenericUtils.writeBytes(currentVersion = nextVersionFile(chunkTransfer.getTargetFile(), 0), "1".getBytes());

					// Restore the last modified date
					currentVersion.setLastModified(lastModifiedDate);
				}
				EventCounter.getInstance().count(3);
			}
			
			// Append the chunk to the target file
			FileOutputStream fos = new FileOutputStream(chunkTransfer.getTargetFile(), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			GenericUtils.copyToStream(chunkTransfer.getChunkFile(timestamp, 7), bos);

			bos.close(); fos.close();

			// Update the total bytes transferred in the job
			ActiveFileHolders.getInstance().updateJobBytes(jobNumber, chunkTransfer.getChunkFile(timestamp, 7).length());

			// The chunk file is no longer needed
			chunkTransfer.getChunkFile(timestamp, 7).delete();
			
			if (sendStatusCodeResponse) {
				chunkTransfer.getTargetFile().setLastModified(chunkTransfer.getFileSize());
			} else {
				chunkTransfer.getTargetFile().setLastModified(chunkTransfer.getFileSize());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}		
		
		return true;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Appends the received chunk to the target file and sends the outcome to the client.
	 */
	@Override
    public final void writeResponse(OutputStream outputStream, int versionsToKeep, String remoteUserId) {
		final ChunkTransfer chunkTransfer;

		// Get chunkTransfer from the ActiveFiles object.
		if ((chunkTransfer = ActiveFileHolders.getInstance().findActiveFile(jobNumber, remoteUserId, timestamp, true)) == null) {
			// The active file is no longer known; report an error to the client
			StatusResponse retry = new StatusResponse(jobNumber, timestamp);
			retry.setStatus(2, "Unable to find given job number or syncToken on the server");
			try {
				retry.writeHeader(outputStream);
			} catch (IOException e) {
				LoggingFW.log(40000, "SimpleAppend", "Unable to send data to client. " + e.getMessage());
			}			
			return;	
		}

		// The active file is removed below after either outcome, success or failure.
		if (appendToFile(versionsToKeep, true, remoteUserId)) {
			StringResponse itemResponse = new StringResponse(jobNumber, timestamp);
			itemResponse.parseFileNumber("Successfully appended file to the server.");
			try {
				itemResponse.writeHeader(outputStream);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
		} else {
			StatusResponse status = new StatusResponse(jobNumber, timestamp);
			status.setStatus(2, "Unable to append data to " + chunkTransfer.getTargetFile().getName());
			try {
				status.writeHeader(outputStream);
			} catch (IOException e) {
				LoggingFW.log(40000, "SimpleAppend", "Unable to send data to client. " + e.getMessage());
			}			
		}

        ActiveFileHolders.getInstance().removeActiveFile(jobNumber, remoteUserId);
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		// Read first because it sets how many body bytes follow. If no active file is found, those
		// bytes are left unread in the stream.
		expectedSize = readLong(inputStream);

		final ChunkTransfer chunk;
		long sourceSize = 0;

		// Get chunkTransfer from the ActiveFiles object.
		if ((chunk = ActiveFileHolders.getInstance().findActiveFile(jobNumber, getStringOption(0, "T0"), timestamp, true)) == null) {
			statusMessage	= "Unable to save file that is being sent by the client. SyncToken is invalid.";
			LoggingFW.log(30000, this, "Unable to find an activeFile for syncToken " + timestamp);
	        statusCode	= 2;

		} else {

			// Archive the existing file
			if (ActiveFileHolders.getInstance().getVersionsToKeep(jobNumber) > 0 && chunk.getTargetFile().length() > 0) {
				// Shift older files if the file exists and its length is > 0.
				// First, remember the last modified date
				long 	lastModifiedDate = chunk.getTargetFile().lastModified();
				
				File 	oldVersion;
				
				oldVersion = nextVersionFile(chunk.getTargetFile(), 0);
				// Create the version file
				GenericUtils.writeBytes(oldVersion, "1".getBytes());
				
				// Restore the last modified date
				oldVersion.setLastModified(lastModifiedDate);
			} 

			chunk.createParentDirs();		
			checkDiskSpace(chunk.getTargetFile(), true);
			// Taken after archiving and before writing, so recordSizeChange gets the before and
			// after sizes. For example, a 1000-byte file plus 250 received bytes gives 1000 →
			// 1250.
			sourceSize = chunk.getTargetFile().length();

			FileOutputStream fos = new FileOutputStream(chunk.getTargetFile(), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			bytesReceived = 0;
			state = STATE_RECEIVING;

			int readByte;
			// Reads one byte at a time. If expectedSize is 0, nothing is read and the result
			// counts as success. If it is negative, the loop is skipped, 0 does not equal
			// expectedSize, and the result is an error.
			for (int i = 0; i < expectedSize; i++) {						// Grab <expectedSize> bytes
				if ((readByte = inputStream.read()) != -1) {
					bos.write(readByte);
					bytesReceived++;
				} else {
					// Client has cut the connection
					LoggingFW.log(30000, this, "Input stream from the client ended prematurely...");
					break;
				}
			}
			// The buffer is flushed on close. This must happen before length() is measured on the
			// next line, or buffered bytes would be missed.
			bos.close(); fos.close();
			recordSizeChange(sourceSize, chunk.getTargetFile().length());

			// lastModified needs to be set after everything is done
			chunk.getTargetFile().setLastModified(chunk.getFileSize());
			
			// Update the total bytes transferred in the job with the bytes actually received
			ActiveFileHolders.getInstance().updateJobBytes(jobNumber, bytesReceived);

			// On a partial transfer the bytes already written stay appended to the target. The
			// active file is only removed on success.
			if (bytesReceived == expectedSize) {
				this.statusMessage = expectedSize + " bytes were successfully transferred";
				state = STATE_SUCCESS;
			} else {
				this.statusMessage = "File was sent partially. Expected size in bytes: " + expectedSize + ", actual size in bytes: " + bytesReceived;
				state = STATE_ERROR;
				statusCode	= 2;
			}
		}		
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void writeBody(OutputStream outputStream) {
		// Only the byte count goes into the body. The data bytes themselves are not written here.
		writeLong(outputStream, expectedSize);
	}	

	// -----------------------------------------------------------------------------------------------------------------
	/**
	 * Send the outcome of readBody back to the client.
	 */
	@Override
	public final void handle(HttpServletRequest req, InputStream inputStream, OutputStream outputStream) {

		// state is only STATE_SUCCESS if readBody received every expected byte
		if (state == STATE_SUCCESS) {

			// Only a fully received transfer releases the active file. On error it stays
			// registered.
			StringResponse itemResponse = new StringResponse(jobNumber, timestamp);
			itemResponse.parseFileNumber(statusMessage.toString());
			itemResponse.writeHeader(outputStream);	                
			ActiveFileHolders.getInstance().removeActiveFile(jobNumber, this.getStringOption(0, "T0"));
		} else {
			StatusResponse status = new StatusResponse(jobNumber, timestamp);
			status.setStatus(statusCode, statusMessage.toString());
			status.writeHeader(outputStream);			
		}
	}
}// Class ends
