package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request with operation code 13. The client sends the details and MD5 of its copy, and the server
 * replies with a FileChangeMessage carrying action 1, 2 or 3.
 */
public final class FileDeltaMessage extends SyncRequest {

	private int blockSize;

	public FileDeltaMessage(int jobNumber, long syncToken) {
		this.jobNumber = jobNumber;
		this.syncToken = syncToken;
	}

	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode() {
		return 13;
	}

	public final void writeStatus(OutputStream os, int status, String message) {
	}

	/**
	 * Calculates the checksums based on the signature, and sends the delta.
	 */
	public final void process(HttpServletRequest request, InputStream fromClient, OutputStream toClient) throws IOException {
	
		// Every path writes exactly one reply to toClient: an ErrorResponse, or the
		// FileChangeMessage sent either in the delta branch or at the end.
		SyncManager syncManager = RegexUtil.createSyncManager();
		File file = syncManager.getAbsoluteFile(userId, profileName, path, fileName);
		FileChangeMessage fcm = new FileChangeMessage(jobNumber, syncToken);
		JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		
		String localChecksum = "";
		boolean fileChanged = true;
		
		// ------------------------------------------------------------------------------
		// Check to see if the file really changed or not.
		try {
			// An empty client copy gets a value meant never to equal the client's signature, so an
			// existing server file goes down the changed path.
			if ( fileSize == 0 ) {
				localChecksum = "ItWontMatch";
			} else {
				localChecksum = FileCipher.md5Hash(file);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		// ------------------------------------------------------------------------------
		
		if ( file.exists() == false )  {
			// The file does not exist on the server
			fcm.setAction(1);
			fcm.setTimestamp(0);
			fileChanged = false;
		} else if ( md5Signature.equalsIgnoreCase(localChecksum) == true ) {
			// Nothing needs to be sent because MD5 checksum is the same
			fcm.setAction(3);
			fcm.setTimestamp(file.lastModified());
			fileChanged = false;
		}
		
		// So the file has changed, now what? Read the checksums of the blocks and send the
		// delta
		if (fileChanged) { 
			fcm.setAction(2);
			fcm.setTimestamp(file.lastModified());
			
			File deltaFile = null;
			ChecksumUtils checksumUtils = new ChecksumUtils();
			// The client's block checksums follow the request on the same stream and are read only
			// on this branch. The missing and unchanged replies leave them unread.
			ChecksumBlock[] checksumBlockArr = checksumUtils.readChecksums(fromClient);
			if ( checksumBlockArr == null ) {
				ErrorResponse er = new ErrorResponse(jobNumber, syncToken);
				er.setCodeAndMessage(2, "Unable to read checksum blocks due to some network problem.");
				er.send(toClient);
				return;
			}
			
			// Index the checksum blocks
			Map idx = checksumUtils.indexByAdler(checksumBlockArr);
			
			// The whole file is sent only for a live job from client build 435 or later that
			// reported size 0. Every other changed file gets a delta.
			if ( jdh == null || jdh.getClientBuild() < 435 || fileSize != 0 ) {
				deltaFile = TempFileManager.getInstance().createTempFile("sycr");
						
				// Now generate the delta file
				List sortedList = ChecksumUtils.sortedHolders(idx, (byte) 3);
				checksumUtils.scanForMatches(file, idx, blockSize, null, checksumBlockArr.length, false, true);
				checksumUtils.generateDelta(file, deltaFile, idx, sortedList, blockSize, null);
				fcm.setTempFile(deltaFile);
				fcm.send(toClient);
				// The delta is a temporary file, so it is deleted once sent. The whole-file branch
				// must not delete, because it hands over the real file.
				deltaFile.delete();
				return;
			} else {
				// This file is sent as a whole
				fcm.setTempFile(file);
			}
		}
		
		// Reached for a missing file, an unchanged file or a whole-file reply.
		fcm.send(toClient);
		return;
	}

	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// The field order must stay identical to writePayload, since the peer reads the fields
		// back in this sequence.
		userId          = readString(in, 1048576);
		password       	= readString(in, 1048576);
		fileName        = readString(in, 1048576);
		path        	= readString(in, 1048576);
	    profileName     = readString(in, 1048576);
	    lastModified    = readLong(in);
	    fileSize	= readLong(in);
	    md5Signature  = readString(in, 1048576);
	    blockSize       = readInt(in);
	    
		// Since the separators may be different on the server and client side,
		// we need to convert them to the corresponding one on the client side.
		String pathSeparator = JobRegistry.getInstance().getClientPathSeparator(jobNumber);
		// Only fileName is converted; path is used as received.
		if ( GenericUtils.FILE_SEPARATOR.equals(pathSeparator) == false ) {
			fileName = convertPathSeparators(fileName, 1);
		}

	}

	protected final void setPayload(String xExtraInfo) {
	}

	protected final void writePayload(OutputStream os) throws IOException {
		writeString(os, userId);
		writeString(os, password);
		writeString(os, fileName);
		writeString(os, path  );
		writeString(os, profileName);
		writeLong  (os, lastModified);
		writeLong  (os, fileSize);
		writeString(os, md5Signature);			
		writeInt   (os, blockSize);
	}

}
