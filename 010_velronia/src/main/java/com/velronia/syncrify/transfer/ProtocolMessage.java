package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.ajaxfe.audit.AuditSource;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.SessionRegistry;
import com.velronia.syncrify.core.VersionFile;
import com.velronia.syncrify.core.VersionFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

/**
 * This is an abstract class that all client/server messages have to extend. 
 */
public abstract class ProtocolMessage {
	protected int jobNumber;
	protected long timestamp;
	protected AuditSource connection = null;
	
	/**
	 * This is the build number parsed from the incoming header, or 0 for old clients. writeHeader
	 * compares it against 541.
	 */
	protected int protocolVersion;	// This is the version of this header as the client sees it  
	

	public ProtocolMessage (){}

	public ProtocolMessage (final int jobNumber, final long sessionId){
		this.timestamp = sessionId;
		this.jobNumber = jobNumber;
	}
	
	/**
	 * Creates a message based on the protocol type read from the stream.
	 * 
	 * @param input
	 * @return ProtocolMessage
	 * @throws VelroniaException
	 */
	static public ProtocolMessage readMessage (final InputStream input) throws VelroniaException {
		ProtocolMessage message;
		long timestamp = -1;
		int jobNumber = -1;
		int protocolType = -1;
		String temp, payload;
		
		String buildNumber = "";
		//
		//  0. Read the header information
		//  1. Instantiate correct message
		//  2. Set the protocol version, payload and body
		//
		try {				
			//
			// Each message starts with the following protocol:
			//		protocolType|jobNumber|timestamp|payload|body
			//

			protocolType = readInt(input);

			// Newer builds send the build number followed by a four digit protocol id. For
			// example, 5410013 splits into build "541" and protocol 13.
			if (protocolType < 9999) {
				// It's a very old build
				buildNumber = "0";
			} else {
				// It's a new build. Figure out the build number and actual protocol type
				// . . .first parse out the build number from the protocol number 
				temp = String.valueOf(protocolType);
				buildNumber = temp.substring(0, temp.length() - 4);
				LoggingFW.log(10000, "ProtocolHeader" , "Version number: " + buildNumber);
				// Now parse out the last 4 digits of the protocol type
				temp = String.valueOf(protocolType);
				temp = temp.substring(temp.length() - 4, temp.length());
				LoggingFW.log(10000, "ProtocolHeader" , "Protocol number: " + temp);
				protocolType = Integer.parseInt(temp);
			}
			
			jobNumber = readInt(input);
			timestamp = readLong(input);
			payload = readString(input);

		} catch (final IOException e) {
			LoggingFW.log(40000, "ProtocolHeader", "Unable to read data for protocol: " + protocolType + e.getMessage(), e);
			// Type 1 always yields a StatusResponse, so the cast holds. A header read failure
			// becomes status 2 with the IO message.
			final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
			errorCode.setStatus(2, e.getMessage());
			return errorCode;
		} 

		try {

			message = createMessage(protocolType, timestamp, jobNumber);

			if (message != null) {
				
				message.protocolVersion = Integer.parseInt(buildNumber);
				message.setPayload(payload);
				message.readBody(input);
			}
		} catch (final IOException e) {
			LoggingFW.log(40000, "ProtocolHeader", e.getMessage(), e);
			final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
			errorCode.setStatus(2, e.getMessage());	
			return errorCode;
		} catch (final VelroniaException e) {
			// Error codes 1 to 3 (disk space, quota, unknown job) map to status 3. Code 4 maps to
			// status 2 with a "PleaseRetry - " prefix. Any other code is rethrown.
			if (e.getErrorCode() == 1) {
				LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
				final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
				errorCode.setStatus(3, e.getMessage());
				return errorCode;
			} else if (e.getErrorCode() == 2) {
				LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
				final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
				errorCode.setStatus(3, e.getMessage());
				return errorCode;
			} else if (e.getErrorCode() == 3) {
				LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
				final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
				errorCode.setStatus(3, e.getMessage());
				return errorCode;
			} else if (e.getErrorCode() == 4) {
				LoggingFW.log(40000, "ProtocolHeader", e.getMessage());
				final StatusResponse errorCode = (StatusResponse) createMessage(1, timestamp, jobNumber);
				errorCode.setStatus(2, "PleaseRetry - " + e.getMessage());
				return errorCode;
			}
			throw new VelroniaException(e.getMessage(), e);
		}
		return message;
	}
	
	/**
	 * Creates a ProtocolMessage based on the type of operation.
	 * 
	 * @param commandType			- int
	 * @param commandTimestamp
	 * @return A ProtocolMessage
	 */
	public static ProtocolMessage createMessage(final int commandType, final long commandTimestamp, final int jobNumber) {
		
		ProtocolMessage message = null;
		
		if (commandType == 2)
			message = new LoginRequest(jobNumber, commandTimestamp);
		else if (commandType == 1) 
			message = new StatusResponse(jobNumber, commandTimestamp);
		else if (commandType == 3)
			message = new SyncResponse(jobNumber, commandTimestamp);
		else if (commandType == 4)			 
			message = new ChecksumDownload(jobNumber, commandTimestamp);
		else if (commandType == 5) 
			message = new StringResponse(jobNumber, commandTimestamp);
		else if (commandType == 6)
			message = new FileCheckRequest(jobNumber, commandTimestamp);
		else if (commandType == 7)
			message = new AppendFileRequest(jobNumber, commandTimestamp);
		else if (commandType == 8)
			message = new ChangeDownloadRequest(jobNumber, commandTimestamp);
		else if (commandType == 9)
			message = new SessionRequest(jobNumber);
		else if (commandType == 10)
			message = new FileHolderList(jobNumber);
		else if (commandType == 11)
			message = new InitialJobRequest();
		else if (commandType == 12)
			message = new MetaSaveCommand(jobNumber);
		else if (commandType == 13)
			message = new ChecksumRequest(jobNumber, commandTimestamp);
		else if (commandType == 14)
			message = new ChangeDownload(jobNumber, commandTimestamp);
		else if (commandType == 15) 
			message = new SeedingRequest(jobNumber);
		else if (commandType == 16)
			message = new UploadClientJarRequest(jobNumber, commandTimestamp);
		else if (commandType == 17)
			message = new PingCommand(jobNumber, commandTimestamp);
		else if (commandType == 18)
			message = new FileSyncRequest(jobNumber, commandTimestamp);
		else if (commandType == 19) 
			message = new SignatureRequest (jobNumber, commandTimestamp);
		else if (commandType == 20) 
			message = new FileInfoRequest (jobNumber, commandTimestamp);
		else if (commandType == 21)
			message = new FileInfoResponse(jobNumber, commandTimestamp);
		else if (commandType == 22) 
			message = new JobInfoNotification(jobNumber);
		else if (commandType == 23)
			message = new MonitorNotification(jobNumber, commandTimestamp);
		else if (commandType == 24)
			message = new FileCountRequest(jobNumber, commandTimestamp);
		else if (commandType == 25)
			message = new DirectChangeDownload(jobNumber, commandTimestamp);	
		else if (commandType == 26)
			message = new DbDirectChangeDownload(jobNumber, commandTimestamp);	
		else if (commandType == 27)
			message = new ClientInfoRequest(jobNumber);	
		else if (commandType == 28)
			message = new FileSizeInfoRequest(jobNumber);	
		
		return message;
	}
	
	/**
	 * Write the instance of this class to the stream provided.
	 * 
	 * @param oStream
	 */
	public final void writeHeader (final OutputStream oStream){
		
		int temp = 0;
		
		// Check if client is using old protocol than do the thing old way
		if (this.protocolVersion < 541){
							
			temp = getProtocolId();

		} else { 
			// . . . Client is using new protocol: prefix the protocol number with the 
			// build number of the server
			final String header = String.valueOf(VersionManager.getInstance().getBuildNumber()) + GenericUtils.padLeft( String.valueOf( getProtocolId()), 4, '0');
			
			LoggingFW.log(10000, this , "Build and Protocol number: " + header );
			temp = Integer.parseInt( header );
		}	
		ProtocolMessage.writeInt(oStream, temp);
		ProtocolMessage.writeInt(oStream, jobNumber);
		ProtocolMessage.writeLong(oStream, timestamp);
		
		ProtocolMessage.writeString(oStream, getPayload());
		writeBody(oStream);
	}

	/**
	 * Throws StringIndexOutOfBoundsException if position is beyond the end of input.
	 */
	public static boolean isFlagSet (final String input, final int position){
		if (input.charAt(position) == '1')
			return true;
		return false;
	}
	/**
	 * Converts the separators found in path from one separator to another. 
	 * Direction 1 means convert from "client" separator to Server separator.
	 * Any other direction means convert from "Server" separator to Client separator.
	 * 
	 * @param input
	 * @param direction
	 * @return converted input.
	 */
	public static String convertSeparators(final String input, final int direction) {

		if (input == null) 
			return null;
		
		final char serverSeparator = GenericUtils.fileSeparator.charAt(0);
		char secondSeparator;
		
		if (serverSeparator == '\\') 
			secondSeparator = '/';
		else 
			secondSeparator = '\\';
		
		final char[] temp = input.toCharArray();
		
		for (int cc=0; cc < temp.length;cc++){
			// if direction is 1 than this is coming from client into the server. Means it needs to be
			// converted from second separator to server separator  
			if (direction == 1){
				if (temp[cc] == secondSeparator)
					temp[cc] = serverSeparator;
			// . . . means we are taking the path from server to client. Need to convert from server 
			// separator to second separator	
			} else {
				if (temp[cc] == serverSeparator)
					temp[cc] = secondSeparator;
			}					
		}
		return new String (temp);
	}
	protected static int readInt (final InputStream iStream) throws IOException{
		return (new RsyncDelta()).readInt(iStream);
	}

	protected static long readLong (final InputStream iStream) throws VelroniaException, IOException{
		return (new RsyncDelta()).readLong(iStream);
	}

	/**
	 * Reads a length prefixed UTF-16 string.
	 */
	protected static String readString (final InputStream iStream) throws VelroniaException, IOException{
		// The length counts bytes, not characters. A negative length is rejected before any
		// allocation.
		final int length = readInt(iStream);
		if (length < 0)
			throw new VelroniaException("Invalid string length: " + length);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		for (int cc = 0; cc < length; cc++){
			final int value;
			if ((value = iStream.read()) == -1)
				throw new VelroniaException("Unexpected EOF occurred. Total expected bytes: " + length + ", actual bytes: " + (cc + 1));
			bytes.write(value);
		}
		// Java's UTF-16 decoder reads the byte order mark that writeString emits.
		return new String(bytes.toByteArray(), "UTF-16");
	}

	@SneakyThrows
	protected static void writeInt (final OutputStream oStream, final int value){
		oStream.write(RegexUtil.intToBytes(value));
	}

	@SneakyThrows
	protected static void writeLong (final OutputStream oStream, final long value){
		oStream.write(RegexUtil.longToBytes(value));
	}

	/**
	 * Writes the string as UTF-16 bytes prefixed with their length.
	 */
	@SneakyThrows
	protected static void writeString (final OutputStream oStream, final String value){
		// Java's UTF-16 encoding writes a two byte order mark first, so "ab" is sent as length 6
		// followed by 6 bytes.
		final byte[] bytes = value.getBytes("UTF-16");
		writeInt(oStream, bytes.length);
		oStream.write(bytes);
	}
	/*************************************************************************************************************
	 * 									Subclass should implement							
	 *************************************************************************************************************/
	/**
	 * This method is expected to read the body of the request.
	 * 
	 * @param iStream
	 * @throws VelroniaException
	 * @throws IOException
	 */
	abstract protected void readBody (final InputStream iStream) throws VelroniaException, IOException;

	/**
	 * This method is expected to write the body of the request into the provided OUtputStream.
	 * @param oStream
	 */
	abstract protected void  writeBody (OutputStream oStream);
	
	/**
	 * Set the payload. 
	 * 
	 * @param payload
	 */
	abstract protected void setPayload (final String payload);
	/**
	 * Returns String Payload. This is the row of data that will appear immediately after
	 * Protocol Header. The subsequent rows of data will make up the body of the request.
	 * 
	 * @return String - String Payload 
	 */
	abstract protected String getPayload ();

	
	/**
	 * Copies up to totalBytes in chunks of at most 4096 and stops early at end of stream. A
	 * shortfall is logged, not thrown, so callers must check the returned count. For example,
	 * 10000 bytes are read as 4096, 4096 and 1808.
	 */
	public final long copyStream (
			final InputStream iStream, 
			final OutputStream oStream, 
			final int totalBytes,
			final int jobId
		) throws IOException {
		
		final byte[] tempBytes = new byte[4096];
	
		int bytesReadThisTime;
		long bytesReadSoFar = 0;
		
		int bytesToRead;
		
		final long startTime = System.currentTimeMillis(); 
		do {
			// The max number of bytes to read may not be 4096 if the current block is less 
			// than 4k. So check for this. 
			if ((bytesReadSoFar + 4096) < totalBytes)
				bytesToRead = 4096;
			else
				bytesToRead = (int)(totalBytes - bytesReadSoFar);
			
			if (bytesToRead == 0)
				break;
			else if (bytesToRead < 0) {
				LoggingFW.log(30000, this, "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = "
						+ bytesReadSoFar
						+ ", byte left to be read = " + bytesToRead);
			}
			// read may return fewer bytes than asked. The next pass recomputes the remainder from
			// bytesReadSoFar.
			if ((bytesReadThisTime = iStream.read( tempBytes, 0, bytesToRead)) == -1)
				break;
			oStream.write( tempBytes, 0, bytesReadThisTime);
			bytesReadSoFar += bytesReadThisTime;
			
			// Report progress:
			// 		<jobId> - is the job id
			//		<bytesReadSoFar> - is the number of bytes received so far
			//		<startTime> - is the time the copy started
			if (jobId > 0){
				ActiveFileHolders.getInstance().touchJob(jobId);
				Job progressJob = ActiveFileHolders.getInstance().getJob(jobId);
				if (progressJob != null && progressJob.getBandwidthLimit() > 0)
					RegexUtil.throttleBandwidth(progressJob.getBandwidthLimit(), bytesReadSoFar, startTime);
			}
			
		} while (true);
		
		if (bytesReadSoFar != totalBytes){
			LoggingFW.log(30000, this , "Unable to read entire block of data. Wanted to read " + totalBytes + ", actually read " + bytesReadSoFar);
		}	
		return bytesReadSoFar;
	}
	
	@SneakyThrows
	protected final void checkDiskSpace(final File inputFile, final boolean checkJobQuota) {
				
		final AppConfig appConfig = AppConfig.getInstance();
		// Default threshold is 25 * 1024 * 1024 = 26214400 bytes when the config key is absent.
		final long minThresholdBytes = appConfig.getLongValue("MinDiskThreshold", 25*1024*1024);
		long freeBytes;

		final ActiveFileHolders afh = ActiveFileHolders.getInstance();
		
		//
		// 1. Check if we have enough room left on the disk per what's provided in the AppConfig settings
		// 2. If job quote needs to be checked, make sure it's okay    
		//
		
		// Let's do Check 2 first
		final Job job;
			
		// Does the server need to check if the job has exceeded it's disk quota? 
		if (checkJobQuota && (job = afh.getJob(jobNumber)) != null && job.getQuota() > 0){
			// Check if the job has exceeded it's quota
			if (job.getQuota() < (job.getUsedSpace() + job.getTotalSize()))
				throw new VelroniaException(getQuotaMessage(), 2);
		}

		// Nothing to check if neither the <inputFile> nor its folder exists yet
		final File spaceFile = inputFile.exists() ? inputFile : inputFile.getParentFile();
		if (spaceFile == null || !spaceFile.exists()){
			return;
		} else {

			// The server needs check to make sure file free space on this current disk is large enough
			
			freeBytes = spaceFile.getFreeSpace();

			// File.getFreeSpace returns 0 when the path names no partition. Such tiny values are
			// logged and let through rather than rejected.
			if (freeBytes < 10) {
				LoggingFW.log(40000, this, "Free bytes for: " + inputFile.getAbsolutePath() + " is " + freeBytes);
				 return;
				
			} else if (freeBytes < minThresholdBytes){
				
				LoggingFW.log(40000, this, "Free bytes for: " + inputFile.getAbsolutePath() + " is " + freeBytes);
				// The file is aborted in the session registry before throwing code 1, so the
				// transfer stops being tracked.
				SessionRegistry.getInstance().abortFile ( inputFile );
				
				throw new VelroniaException("Server is out of disk space or quota assigned to your account.", 1);
			}
		}
	}

	/**
	 * Throws if the job of this message is not known to the server.
	 */
	protected final void checkJob() throws VelroniaException {
		final Job job;
		
		if ((job = ActiveFileHolders.getInstance().getJob(jobNumber)) == null)
			throw new VelroniaException("Invalid job number provided. ", 3);
	}
	
	/**
	 * The size change is recorded only when both files exist.
	 */
	protected final void checkFileChange(final File currentFile, final File newFile){
		
		if (!currentFile.exists() || !newFile.exists()) 
			return;
		
		recordSizeChange( currentFile.length(), newFile.length());
	}
	
	/**
	 * Based on the change in the file size, this method adjusts the total size of the job. 
	 * At this level it uses Job.adjustSize() method.
	 * 
	 * @param oldLength - Prior to change
	 * @param newLength - Newer length of the same file where the change is occurring.
	 */
	protected final void recordSizeChange(final long oldLength, final long newLength){
		final ActiveFileHolders afh = ActiveFileHolders.getInstance();
		final Job job;
		
		if ((job = afh.getJob(jobNumber)) == null)
			return;
		
		job.adjustSize(newLength - oldLength);
		LoggingFW.log(10000, "ProtcolHeader", "Change in file size: " + job.getTotalSize());
	}
	
	/**
	 * Returns the first "|" separated field of the payload, or the default value when it is empty.
	 * Only the first field is looked at.
	 */
	protected final String getPayloadField(final int fieldIndex, final String defaultValue){
		final String payload;
		
		if ((payload = getPayload()) != null && payload.length() != 0){
			final DelimitedString fields;
			if ((fields = new DelimitedString(payload, "|")).getToken(0).length() > 0)
				return fields.getToken(0);
			return defaultValue;
		}
		return defaultValue;
	}
	
	/**
	 * Returns a quote message that should be displayed to the user anytime that event occurs on the server
	 * @return A string message
	 */
	static protected String getQuotaMessage(){
		return "Your have reached your disk quota on the server. Please contact " + AppConfig.getInstance().getStringValue("adminEmail") + " to increase this limit.";
	}
	
	public boolean acceptsRequest (final int protocolVersion, final String versionNumber){
		// Accepts every request by default
		return true;
	}
	
	public abstract int getProtocolId();

	public abstract void writeResponse(OutputStream oStream, int erorCode, String errorMessage);
	
	public abstract void handle(HttpServletRequest request, InputStream iStream, OutputStream oStream) throws IOException;
	
	/**
	 * Value 1 subtracts the job's time zone offset. Any other value adds it.
	 */
	public final long adjustForQuota (final long inputTime, final int value){
		
		if (value == 1)
			return inputTime - ActiveFileHolders.getInstance().getTimeZoneOffset(jobNumber);
		else 
			return inputTime + ActiveFileHolders.getInstance().getTimeZoneOffset(jobNumber);
	}
	
	/**
	 * Names that VersionFile rejects count as version 0, so they never raise the maximum.
	 */
	private int parseFileNumber (final String input){
		
		VersionFile vf;
		try {
			vf = new VersionFile ( input );
			return vf.getVersionNo();
			
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return 0;
		}
	}
	
	
	/**
	 * Returns the file one past the highest version found beside inputFile. If there are none, or
	 * the folder cannot be listed, the number is 1.
	 */
	protected final File nextVersionFile( final File inputFile, final int keepVersionCount){
		//
		// <inputFile> - The file for which we need to find the next number in the series
		//
		int 	fileNumberX,
					maxFileNumber = 0;
		
		final FilenameFilter filter = VersionFilter.createNameFilter( inputFile.getName() ); 
		final File directory = inputFile.getParentFile();
		
		final File[] fileList = directory.listFiles( filter );
		
		if (fileList != null){
		
			for (int a=0;a<fileList.length;a++){
			
				// Get the file number from the extension. 
				fileNumberX = parseFileNumber( fileList[a].getName());
				if (fileNumberX > maxFileNumber)
					maxFileNumber = fileNumberX;
			}
		}
		// The new file encodes the number one higher than the highest one found
		return VersionFile.buildVersionFile( inputFile, maxFileNumber + 1, keepVersionCount);
	}
}
