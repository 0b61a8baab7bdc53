package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This class downloads a file from the server. It returns file attributes, followed
 * by the checksums, to the client.
 */
public final class FileDownloadRequest extends ProtocolMessage {
	private String userId;
	private String password;
	private String fileName;
	private String path;
	private String profileName;
	private long   remoteLastModified;
	private long   remoteFileSize;

	public FileDownloadRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {		
		return "";
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getOperationCode()
	 */
	@Override
	public final int getOperationCode() {
		return 18;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public final void writeStatus(OutputStream outputStream, int statusType, String statusMessage) {
		throw new RuntimeException("This class does not expect partial data");
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#process(javax.servlet.http.HttpServletRequest, java.io.InputStream, java.io.OutputStream)
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream,
			OutputStream outputStream) throws IOException {
		
		if (request == null || inputStream == null || outputStream == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Either request, input or output is null.");
		}
		File f;
		SyncManager sm = RegexUtil.createSyncManager();
		
		StringBuffer errors = new StringBuffer();
		// Request fields are checked against the sync manager before any file is resolved; a
		// rejection returns its reason text with error code 3.
		if (!sm.isAcceptable(userId, password, profileName, path, fileName, errors)) {
			ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
			response.setCodeAndMessage(3, errors.toString());
			response.send(outputStream);
			return;
		}
		
		f = sm.getAbsoluteFile(userId, profileName, path, fileName);
		
		// A missing file is reported to the client only as a generic error, and the details go to
		// the server log.
		if (f == null || !f.exists()) {
			LoggingFW.log(LoggingFW.ERROR, this, 
					"Sync Manager returned a null for the target file. "
					+ "User ID: " 	  + userId
					+ ", profileName = "  + profileName
					+ ", path = " 	  + path 
					+ ", fileName = " + fileName);
			
			ErrorResponse response = new ErrorResponse(jobNumber, syncToken);
			response.setCodeAndMessage(3, "Internal server error occurred. Check the logs on the server for more details.");
			response.send(outputStream);
			return;
		}
		
		FileTransferInfo response = new FileTransferInfo(jobNumber, syncToken);
		response.setFileSize(f.length());
		response.setLastModified(f.lastModified());
		
		ChecksumUtils cu = new ChecksumUtils();
		// The block size depends on both the client's file size and the server copy's size, and
		// the client needs it to read the checksums that follow.
		int blockSize = ChecksumUtils.computeBlockSize(remoteFileSize, f.length());		
		response.setBlockSize(blockSize);
		// The header goes out before the checksums, since checksums are written straight to the
		// stream after it.
		response.send(outputStream);
		
		cu.writeChecksums(outputStream, f, blockSize);
	}

	/**For file download, the information sent by the client in the payload is (in this order):
	 * 
	 * <ol>
	 * <li>User ID</li>
	 * <li>Password</li>
	 * <li>File Name</li>
	 * <li>Path</li>
	 * <li>Profile Name</li>
	 * <li>Last modified time of the remote file</li>
	 * <li>Remote file size</li>
	 * </ol>
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		userId   	  = readString(inputStream, 1048576);
		password 	  = readString(inputStream, 1048576);
		fileName 	  = readString(inputStream, 1048576);
		path		  = readString(inputStream, 1048576);
		profileName   = readString(inputStream, 1048576);
		// The remote last modified time is read and written back out, but process() never uses it.
		remoteLastModified= readLong(inputStream);
		remoteFileSize= readLong(inputStream);
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(String payload) {
		//Does nothing at this point.
	}
	

	/**
	 * Writes the payload in the order that readPayload() reads it.
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeString(outputStream, userId);
		writeString(outputStream, password);
		writeString(outputStream, fileName);
		writeString(outputStream, path);
		writeString(outputStream, profileName);
		writeLong(outputStream, remoteLastModified);
		writeLong(outputStream, remoteFileSize);
	}
}
