package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.NotificationState;
import com.velronia.syncrify.cache.OperationStats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Uploads a file to the server from the client computer.
 */
public final class FileUploadRequest extends ProtocolMessage {
	private long expectedLength;
	private long bytesReceived;
	private int  state;
	private int  errorCode;
	private String statusMessage;
	private String threadLabel;
	
	public FileUploadRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
		state = 1;
	}
	
	@Override
	protected final String getExtraInfo() {		
		// At notification state 2 or above the current thread name is reported; otherwise the
		// label from setPayload is used, or an empty string when none was set.
		return NotificationState.getInstance().getState() >= 2 ? Thread.currentThread().getName() :
				(threadLabel == null ? "" : threadLabel);
	}
	
	@Override
	public final int getOperationCode() {
		return 4;
	}
	
	@Override
	public final void writeStatus(OutputStream outputStream, int statusType, String statusMessage) {
		// The status message carries the file key that is used to look up the active file and to
		// set its status at the end.
		FileSyncState ss = JobRegistry.getInstance().getActiveFile(jobNumber, statusMessage, syncToken, true);
		if (ss == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to fetch the active file for jobNumber: " + jobNumber);
			return;
		}

		JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		if (jdh != null) {
			jdh.setLastStatus("Merging partial data for: " + ss.getFile().getAbsolutePath());
		}
		
		// The chunked temporary file holds the merged data that replaces the target in the rename
		// below.
		File tempFile = ss.chunkFile(syncToken, 4);
		// Sizes are recorded before the rename, while the old target still has its previous
		// length.
		recordSizeChange(ss.getFile().length(),tempFile.length());		//Capture old and new file size.
		
		//Remove the deleted-file markers since the file exists again.
		clearDeletedFileMarker(ss, jdh);		
		
		JobRegistry.getInstance().addJobBytes(jobNumber, tempFile.length());
	
		boolean rename = RegexUtil.createPlatformAdapter().move(tempFile, ss.getFile());
		OperationStats.getInstance().record(4);
		// A failed rename leaves the target's timestamp unchanged; the timestamp is set only after
		// a successful rename.
		if (!rename) {
			ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
			response.setCodeAndMessage(2, "Unable to rename downloaded file.");
			try {
				response.send(outputStream);
			} catch (IOException e) {				
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}
		} else {			
			//If we are here, the file has been updated properly.
			StringResponse response = new StringResponse(jobNumber, syncToken);
			response.setMessage("Successfully copied file to the server.");
			try {
				response.send(outputStream);
			} catch (IOException e) {		
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			}			
			ss.getFile().setLastModified(ss.getTimestamp());
		}

		// Status 1 is set on both the success and the failure path.
		JobRegistry.getInstance().releaseActiveFile(jobNumber, statusMessage, 1);
	}
	
	/*
	 * Reports the outcome of the upload that was read in readPayload() to the client.
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream,
			OutputStream outputStream) throws IOException {
		
		// State 3 means the whole file arrived, state 4 means it ended short, and any other state,
		// including the initial 1, is reported with the stored error code.
		if (state == 3) {
			StringResponse response = new StringResponse(jobNumber, syncToken);
			response.setMessage(statusMessage.toString());
			response.send(outputStream);

			// Only a complete upload marks the file with status 3, keyed by field 0 or "T0" when
			// it is absent.
			JobRegistry.getInstance().releaseActiveFile(jobNumber, getFieldOrDefault(0, "T0"), 3);
		} else if (state == 4) {
			ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
			// The "PleaseRetry" prefix tells the client that the upload was partial and can be
			// sent again.
			response.setCodeAndMessage(2, "PleaseRetry - " + statusMessage.toString());
			response.send(outputStream);
		} else {
			ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
			response.setCodeAndMessage(errorCode, statusMessage.toString());
			response.send(outputStream);
		}		
	}
	
	/**
	 * For file upload, the information sent by the client is:
	 * 
	 * <ol>
	 * <li>File Length</li>
	 * <li>File Data</li>
	 * </ol>
	 * */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// The length is read before the active file is looked up, so the data bytes that follow
		// are left unread when the sync token is invalid.
		expectedLength = readLong(inputStream);

		FileSyncState ss  = JobRegistry.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		JobDataHolder 		jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);		
		if (ss == null) {
			statusMessage = "Unable to save file that is being sent by the client. SyncToken is invalid.";
			LoggingFW.log(LoggingFW.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);
			errorCode = 2;
		} else {			
			ss.ensureParentDir();
			if (ss.getFile().exists()) {
				LoggingFW.log(LoggingFW.WARN, this, ss.getFile() + " exists. Will delete it.");
				// Any existing copy is removed before writing, so an interrupted upload never
				// leaves the old content in place.
				ss.getFile().delete();
			}
			
			clearDeletedFileMarker(ss, jdh);
			
			checkDiskSpace(ss.getFile(), true);
			
			// Because of the delete above, the original length is normally 0 here.
			long origLength = ss.getFile().length();
			FileOutputStream fos = new FileOutputStream(ss.getFile());
			BufferedOutputStream bos = new BufferedOutputStream(fos);			
			bytesReceived = 0;
			state = 2;
			
			//For bandwidth throttling purposes.
			long tickAt = System.currentTimeMillis();			
			try {
				// Bytes are read one at a time up to the announced length; an early end of stream
				// stops the loop and is caught by the length check below.
				for ( long c = 0; c < expectedLength; c++ ) {
					int input = inputStream.read();
					if (input == -1) {							
						LoggingFW.log(LoggingFW.WARN, this, "Input stream from the client ended prematurely...");
						break;
					}
					bos.write(input);
					bytesReceived++;
					
					// Throttling applies only when the job has a positive bandwidth limit.
					if (jdh != null && jdh.getRequiredBandwidthInKBPS() > 0) {
						RegexUtil.throttleBandwidth(jdh.getRequiredBandwidthInKBPS(), bytesReceived, tickAt);						
					}
				}
				bos.close();
				fos.close();
			}catch(java.io.IOException e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to read data for " + ss.getFile().getAbsolutePath() + ". Error: " + e.getMessage());
				bos.close();
				fos.close();
				
				// After a read error the partial file is deleted; bytesReceived then falls short
				// of the expected length and the upload is reported as partial.
				if (!ss.getFile().delete()) {
					LoggingFW.log(LoggingFW.WARN, this, "Unable to get entire file but and could not delete existing copy. File: " + ss.getFile().getAbsolutePath());
				}
			}
			recordSizeChange(origLength, ss.getFile().length());   //Capture old and new file size.			
			// The client's timestamp is applied even to a partial file; the partial branch below
			// overwrites it with 0.
			ss.getFile().setLastModified(ss.getTimestamp());
			JobRegistry.getInstance().addJobBytes(jobNumber, bytesReceived);
			
			if (bytesReceived == expectedLength) {
				statusMessage = expectedLength + " bytes were successfully transferred";
				state = 3;
			} else {
				statusMessage = "File was sent partially. Expected size in bytes: " + expectedLength + ", actual size in bytes: " + bytesReceived;
				state = 4;
				errorCode = 2;
				
				//Wipe the timestamp since the file was sent incompletely.
				ss.getFile().setLastModified(0);
			}
		}
	}
		
	/**
	 * Removes the deleted-file marker of a file that a client pushed back in 
	 * client-to-server direction, along with the deleted-folder markers of its parents.
	 */
	private void clearDeletedFileMarker(FileSyncState ss, JobDataHolder jdh) {
		if (jdh == null) {
			return;
		}
		// Client-to-server means direction 0, or direction 1 with progress mode 0.
		boolean client2Server = (jdh.getDirectionCode() == 0) || (jdh.getDirectionCode() == 1 && jdh.getProgressMode() == 0);

		// Markers are cleared only when the client build is at least 778 and the direction is
		// client-to-server, and the config flag can turn this off entirely.
		if (jdh.getClientBuild() >= 778 && client2Server) {
			boolean dontClean = AppConfig.getInstance().getBooleanValue("dont.cleanup.twsFiles");
			if (dontClean) {
				return;
			}

			// The marker sits beside the file, named after the full path plus "._synDeletedFile".
			File markerFile = new File(ss.getFile().getAbsolutePath() + "._synDeletedFile");
			if (markerFile.exists()) {
				markerFile.delete();
				LoggingFW.log(LoggingFW.INFO, this, "A previously deleted file was pushed back from a client running backup in client-to-server direction. " + ss.getFile().getAbsolutePath() + ". ClientIP: " + jdh.getClientIp());
			}
			clearDeletedDirMarkers(markerFile.getParentFile());
		}
	}

	/**
	 * Walks up from the supplied folder and removes the deleted-folder marker of 
	 * each folder on the way, stopping at the root.
	 */
	private void clearDeletedDirMarkers(File dir) {
		// The walk stops at the first non-directory or at a top-level folder, so the root's own
		// marker is never removed.
		while (dir != null) {
			//Do not process anything other than directories.
			if (!dir.isDirectory()) {
				break;
			}
			
			//If we have reached the top of the directory structure, get out of the loop.
			if (dir.getParentFile() == null) {
				break;
			}
			
			File markerFile = new File(dir.getAbsolutePath() + "._synDeletedDir");
			if (markerFile.exists()) {
				markerFile.delete();
			}
			// The marker's parent is dir's parent, so each pass moves up exactly one level.
			dir = markerFile.getParentFile();
		}
	}

	@Override
	protected final void setPayload(String payload) {
		threadLabel = payload;
	}

	/**
	 * Writes the file length followed by the file data.
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		File inputFile = null;
		writeLong(outputStream, expectedLength);
		
		FileInputStream fis = new FileInputStream(inputFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		byte buffer[] = new byte[1024];
		int i = 0;
		while((i = bis.read(buffer)) != -1){
			outputStream.write(buffer, 0, i);
		}
		bis.close();
		fis.close();		
	}
}
