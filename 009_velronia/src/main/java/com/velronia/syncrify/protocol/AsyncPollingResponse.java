package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.FileSyncState;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.NotificationState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Response to the client's polling for the status of asynchronous operations
 * on the server, such as the folder list, the tree builder and the MD5
 * checksum computation.
 */
public final class AsyncPollingResponse extends ProtocolMessage {

	private int protocol = 0;
	private boolean done;
	private String fileName;
	private String threadName;
	
	public AsyncPollingResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	@Override
	protected final String getExtraInfo() {
		// From notification state 2 upwards the extra info is the name of the thread handling the
		// request, not the thread name from the payload. Otherwise a missing thread name gives an
		// empty string, never null.
		if (NotificationState.getInstance().getState() >= 2) {
			return Thread.currentThread().getName();
		} else if (threadName == null) {
			return "";
		} else {
			return threadName;
		}
	}

	@Override
	public final int getOperationCode() {
		return 16;
	}

	@Override
	public final void writeStatus(OutputStream os, int status, String message) {}

	/**
	 * This is the main method that is called by the server side whenver over-network
	 * polling is used for checking status of asynchronous operations such as MD5
	 * checksum and tree builder
	 */
	@Override
	public final void process(HttpServletRequest httpReq, InputStream is, OutputStream os) 
		throws IOException {
		
		// The protocol value read from the payload picks the branch: 10 sends the folder list, 6
		// and 2 report job status, and 2 also returns the MD5 checksum file. Any other value gets
		// an error with code 3.
		AsyncPollingResponse response;
		
		//
		// This is indication to send back the folder list
		//
		if (protocol == 10) {
			
			//
			// Make sure we have the job
			//
			JobDataHolder jobDH = null;
			if ((jobDH = JobRegistry.getInstance().getJobIfNotExpired(jobNumber)) == null) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Unable to find job number: " + jobNumber );
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Invalid Job ID");
				errorResponse.send(os);
			}
			
			//
			// Determine if the job timed out
			//
			else if (jobDH.isIdleForHours(JobRegistry.STALE_HOURS)) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Job timed out. Job number: " + jobNumber);
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Job timed out. No activity for 2 hours.");
				errorResponse.send(os);
			}
			
			//
			// Now, ready to communicate with the client on the status of the job
			//
			else if (jobDH.isScanning()) {
				
				// While scanning, the job's source directory holds the path of the temporary
				// folder-list file. A null path is replaced by a placeholder name so that it
				// reaches the exists() check and the "not found" error.
				String fileName = jobDH.getSourceDir();
				File temp = new File( fileName == null ? "SomeInvalidFile.data" : fileName);
				
				//
				// Make sure we have the temporary file so we can send it to the client.
				//
				if (!temp.exists()) {
					ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
					errorResponse.setCodeAndMessage(3, "Temp file for folder list not found on server");
					errorResponse.send(os);
					return;
				} 
				
				// The file's raw bytes are the whole reply in this branch. No message header is
				// written around them.
				GenericUtils.copyFileBytes(temp,os);
				
				//
				// Clean up
				//
				jobDH.setSourceDir(null);
				temp.delete();
			} else {
				
				// When the job is not scanning, the reply carries the job's last status text with
				// done set to 0, so the client keeps polling.
				response = new AsyncPollingResponse(jobNumber, 0L);
				response.setProtocol(protocol);
				response.resetDone(false);
				response.setFileName(jobDH.getLastStatus());
				response.send(os);
			}
		}
		
		else if (protocol == 6) {
			
			//
			// Make sure we have the job
			//
			JobDataHolder jobDH = null;
			if ((jobDH = JobRegistry.getInstance().getJobIfNotExpired(jobNumber)) == null) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Unable to find job number: " + jobNumber );
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Invalid Job ID");
				errorResponse.send(os);
			}
			
			//
			// Determine if the job timed out
			//
			else if (jobDH.isIdleForHours(JobRegistry.STALE_HOURS)) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Job timed out. Job number: " + jobNumber);
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Job timed out. No activity for 2 hours.");
				errorResponse.send(os);
			}
			
			//
			// Now, ready to communicate with the client on the status of the job
			//
			else {
				// Only a job that passed both the lookup and the idle check is touched.
				JobRegistry.getInstance().touchJob(jobNumber);
				
				if (jobDH.isPaused()) {
					StringResponse resp = new StringResponse(jobNumber, 0L);
					resp.setMessage("File merged for thread: " + getFieldOrDefault(0, "T0"));
					resp.send(os);
				}
				
				else {
					response = new AsyncPollingResponse(jobNumber, 0L);
					response.setProtocol(protocol);
					response.resetDone(false);
					response.setFileName(jobDH.getLastStatus());
					response.send(os);
				}
			}
		} 
		
		else if (protocol == 2) {
			
			//
			// Make sure we have the job
			//
			JobDataHolder jobDH = null;
			if ((jobDH = JobRegistry.getInstance().getJobIfNotExpired(jobNumber)) == null) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Unable to find job number: " + jobNumber );
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Invalid Job ID");
				errorResponse.send(os);
			}
			
			//
			// Determine if the job timed out
			//
			else if (jobDH.isIdleForHours(JobRegistry.STALE_HOURS)) {
				LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Job timed out. Job number: " + jobNumber + ", user: " + jobDH.getUserEmail());
				ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
				errorResponse.setCodeAndMessage(3, "Job timed out. No activity for 2 hours.");
				errorResponse.send(os);
			}
			
			//
			// Now, ready to communicate with the client on the status of the job
			//
			else {
				
				//
				// Make sure the job is computing the MD5 checksum for this file
				// and if not, generates an error indication so the client doesn't
				// continue to poll for MD5 checksum for non-existent tasks.
				//
				JobRegistry.getInstance().touchJob(jobNumber);
				// The active file is looked up by the thread name the client sent, or "T0" when it
				// sent none. Each client thread polls for its own file.
				FileSyncState fileState = jobDH.getActiveFile (getFieldOrDefault(0, "T0"));
				
				if (fileState == null) {
					LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "No active file found for thread: " + 
							getFieldOrDefault(0, "T0") + ", jobNumber: " + jobNumber + ", user: " + jobDH.getUserEmail());
					ErrorResponse errorResponse = new ErrorResponse(jobNumber, syncToken);
					errorResponse.setCodeAndMessage(2, "Active file not found containing MD5 signature.");
					errorResponse.send(os);
				} 
				
				else {
					
					LoggingFW.log(LoggingFW.DEBUG, "AsyncPolling", "Polling for: " + fileState.getFile().getName() + 
							" - thread: " + getFieldOrDefault(0, "T0"));
					
					// A merged file gets only a status reply with done 0, as the "Still computing"
					// log below records. The client polls again.
					if (fileState.isMerged()) {
						response = new AsyncPollingResponse(jobNumber, syncToken);
						response.setProtocol(protocol);
						response.resetDone(false);
						response.setFileName(jobDH.getLastStatus());
						response.send(os);
						
						LoggingFW.log(LoggingFW.DEBUG, "AsyncPolling", "Still computing MD5 for: " + fileState.getFile().getName() + 
								" - thread: " + getFieldOrDefault(0, "T0"));
					} 
					
					else {
						
						FirstSyncRequest fsReq = new FirstSyncRequest(jobNumber, syncToken);
						// The checksum temp file is located through a FirstSyncRequest with the
						// same job number and sync token.
						File temp = fsReq.createChecksumTempFile();
						
						//
						// The temp file for the checksum exists, send it back to the client
						//
						if (temp.exists()) {
							LoggingFW.log(LoggingFW.DEBUG, "AsyncPolling", "MD5 checksum complete for " + fileState.getFile().getName() + 
									". Sending results to client and deleting the temp file: " + temp.getName());
							GenericUtils.copyFileBytes(temp,os);
							// The bytes are flushed and the temp file removed before the active
							// file can be released. A later poll then cannot resend a stale
							// checksum.
							os.flush();
							temp.delete();
							
							if (fileState != null &&fileState.isDone()) {
								// Only a file that is done releases the thread's active file.
								JobRegistry.getInstance().releaseActiveFile(jobNumber, 
										getFieldOrDefault(0, "T0"), 
										7);
							}							
						}
						
						else {
							LoggingFW.log(LoggingFW.ERROR, this, "Temp file for checksum, " + temp.getName() + ", " +
									"does not exist. Actual file: " + temp.getAbsolutePath() + " threadName: " +
									getFieldOrDefault(0, "T0") + ". File: " +
									fileState.getFile().getName());
							
							ErrorResponse errorResponse = new ErrorResponse(jobNumber, syncToken);
							errorResponse.setCodeAndMessage(2, "Unable to create checksum file on the server.");
							errorResponse.send(os);
						}
					}
				}
			}
		} 
		
		else {
			LoggingFW.log(LoggingFW.ERROR, "AsyncPolling", "Unexpected protocol number specified while processing asynchronous polling");
			ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
			errorResponse.setCodeAndMessage(3, "Unexpected async request");
			errorResponse.send(os);
		}
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException {
		// Wire order is protocol int, status int (1 means done, any other value means not done),
		// then the text string capped at 1024*1024. writePayload must keep this order.
		protocol = readInt(is);
		int status = readInt(is);
		done = (status == 1);
		fileName = readString(is, 1024*1024);
	}

	@Override
	protected final void setPayload(String prop) {
		// The property becomes the thread name that getExtraInfo falls back to.
		threadName = prop;
		
	}
	
	public final void setProtocol(int p) {
		protocol = p;
	}

	public final int getProtocol() {
		return protocol;
	}
	
	public final void setFileName(String name) {
		fileName = name;
	}

	/**
	 * Returns the status text that the server sent with the answer to a poll.
	 */
	public final String getFileName() {
		return fileName;
	}
	
	public final void resetDone(boolean resp) {
		done = false;
	}
	
	@Override
	protected final void writePayload(OutputStream os) throws IOException {
		
		// A null text is replaced by an empty string in the field itself before writing.
		if (fileName == null ) fileName="";
		
		writeInt(os, protocol);
		writeInt(os, done ? 1 : 0);
		writeString(os, fileName);
	}
}
