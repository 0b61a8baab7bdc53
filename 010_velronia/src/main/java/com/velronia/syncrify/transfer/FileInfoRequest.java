/*
 * Carries a request for information about one file on the server. writeBody serializes user ID,
 * password, file name, path, profile name, file date, file size and an MD5 signature, and readBody
 * reads them back in that same order. handle asks a SyncManager whether the request is acceptable
 * and resolves the absolute file. It then replies with a FileInfoResponse holding the file's
 * last-modified time, its length and either a computed MD5 or the marker "NO_MD5_REQUIRED". A
 * refusal or an unresolved file produces a StatusResponse with code 3 instead. There is no
 * payload, and writeResponse does nothing.
 */
package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Md5Calculator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

final public class FileInfoRequest extends SyncRequestBase {

	// ------------------------------------------------------------------------------------------------------------------
	public FileInfoRequest(int jobNumber, long timestamp) {
		this.jobNumber	= jobNumber;
		this.timestamp	= timestamp;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    public final int getProtocolId() {
		// Id 20 identifies this request; the reply built in handle, FileInfoResponse, uses 21.
		return 20;
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final String getPayload() {
		return "";
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
	protected final void setPayload (String payload) {
		// Do nothing, there is no payload;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
    public final void writeResponse(OutputStream outputStream, int versionsToKeep, String remoteUserId) {
		// Do nothing, there is no body;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void readBody(InputStream inputStream) throws VelroniaException, IOException {
		// The field order must match writeBody exactly: five strings, then the two longs, then the
		// MD5 string. Reordering either side desynchronizes the stream.
		userId 		= readString(inputStream);
		password 	= readString(inputStream);
		fileName 	= readString(inputStream);
		path 		= readString(inputStream);
		profileName = readString(inputStream);
		fileDate	= readLong(inputStream);
		fileSize	= readLong(inputStream);		
		md5Signature= readString(inputStream);

		// The separator recorded for this job is compared with the server's own. Only when they
		// differ is fileName rewritten through convertSeparators; path and profileName are left as
		// received.
		String fileSeparator = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);

		if (!GenericUtils.FILE_SEPARATOR.equals(fileSeparator)) {
			fileName = convertSeparators(fileName, 1);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	@Override
    protected final void writeBody(OutputStream outputStream) {
		// Each null string is logged and replaced with "invalid", so every writeString call below
		// receives a value. The two longs need no such check.
		if (userId == null) {
			LoggingFW.log(30000, this, "User ID is null. Replaced by: invalid.");						
			userId = "invalid";
		}
		if (password == null) {
			LoggingFW.log(30000, this, "password is null. Replaced by: invalid.");			
			password = "invalid";
		}
		if (fileName == null) {
			LoggingFW.log(30000, this, "fileName is null. Replaced by: invalid.");			
			fileName = "invalid";
		}
		if (path == null) {
			LoggingFW.log(30000, this, "path is null. Replaced by: invalid.");						
			path = "invalid";
		}
		if (profileName == null) {
			LoggingFW.log(30000, this, "profileName is null. Replaced by: invalid.");			
			profileName = "invalid";
		}
		if (md5Signature == null) {
			LoggingFW.log(30000, this, "md5Signature is null. Replaced by: invalid.");			
			md5Signature = "invalid";
		}
		
		writeString(outputStream, userId);
		writeString(outputStream, password);
		writeString(outputStream, fileName);
		writeString(outputStream, path);
		writeString(outputStream, profileName);
		writeLong(outputStream, fileDate);
		writeLong(outputStream, fileSize);		
		writeString(outputStream, md5Signature);
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Send a response back to the client.
	 */
	@Override
	public final void handle(HttpServletRequest req, InputStream inputStream, OutputStream outputStream) {
		if (req == null || inputStream == null || outputStream == null) {
			LoggingFW.log(40000, this, "Either request, input or output is null.");
		}
		
		// A new SyncManager is created for each request. statusMessage collects the reason when
		// isAcceptable refuses.
		final 	SyncManager 		syncManager		= RegexUtil.createSyncManager();
		final	StringBuffer		statusMessage = new StringBuffer();
		
		// First check whether this functionality is permitted to the (authenticated) client or not
		if (!syncManager.isAcceptable(userId, password, profileName, path, fileName, statusMessage)) {
			// Access denied by SyncManager 
			StatusResponse unalbe = new StatusResponse(jobNumber, timestamp);
			// Code 3 carries the SyncManager's own message, and the method returns before any file
			// is looked up.
			unalbe.setStatus(3, statusMessage.toString());
			unalbe.writeHeader(outputStream);
			return;
		}

		// Resolve the file on the server
		final File targetFile = syncManager.getAbsoluteFile(userId, profileName, path, fileName);
		// A null file after a successful check is logged with all identifying fields, but the
		// client only gets a generic code-3 message.
		if (targetFile == null) {
			LoggingFW.log(40000, this, "Sync Manager returned a null for the target file. User ID: " + userId + ", profileName = " + profileName + ", path = " + path + ", fileName = " + fileName);
			StatusResponse unalbe = new StatusResponse(jobNumber, timestamp);
			unalbe.setStatus(3, "Internal server error occurred. Check the logs on the server for more details.");
			unalbe.writeHeader(outputStream);
			return;
		}
		
		FileInfoResponse response = new FileInfoResponse(jobNumber, timestamp);
		// A missing file still gets a FileInfoResponse, with its defaults: lastModified 0, length
		// 0 and a null signature, which FileInfoResponse.writeBody sends as "".
		if (targetFile.exists()) {
			response.setLastModified(targetFile.lastModified());
			response.setLength(targetFile.length());			
			// An empty signature or "NO_MD5_REQUIRED" from the client skips hashing and echoes the
			// marker back. Any other value makes Md5Calculator compute a signature of the target
			// file.
			if (md5Signature.length() <= 0 || md5Signature.equals("NO_MD5_REQUIRED")) {
				response.parseFileNumber("NO_MD5_REQUIRED");				
			} else {
				Md5Calculator md5 = new Md5Calculator();
				response.parseFileNumber(md5.calculate(targetFile));
			}
		}
		response.writeHeader(outputStream);
	}
}// Class ends
