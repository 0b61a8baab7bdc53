package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends the signature of an existing file on the server to the client. The server checks
 * that the request is acceptable, locates the target file and writes a signature
 * request followed by the checksums of the file.
 */

public final class FileSyncRequest extends ProtocolMessage {

	private String userId;
	private String profileId;
	private String fileName;
	private long signatureBlockSize;
	private long clientFileSize;
	private String path;
	private String profileName; 

	/**
	 * Constructor
	 * @param syncToken A valid sync token
	 */
	public FileSyncRequest(final int jobNumber, final long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getPayload()
	 */
	@Override
	protected final String getPayload() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getProtocolId()
	 */
	@Override
	public final int getProtocolId() {
		// Fixed wire identifier of this message type. Changing it breaks peers that use the
		// current value.
		return 18;
	}

	/**
	 * Not supported
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeResponse(java.io.OutputStream, int,
	 *      java.lang.String)
	 */
	@Override
	public final void writeResponse(final OutputStream os, final int status, final String thr) {
		// This request does not need to pick-up partial data
		throw new RuntimeException("This class does not expect partial data");
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#handle(HttpServletRequest, InputStream, OutputStream)
	 */
	@Override
	public final void handle(final HttpServletRequest hsr, final InputStream is, final OutputStream os) throws IOException {
		if (hsr == null || is == null || os == null) {
			LoggingFW.log(40000, this, "Either request, input or output is null.");
		}

		// Make sure that the user has access to the specified path 
		StringBuffer failureReason = new StringBuffer();
		SyncManager sm = RegexUtil.createSyncManager();
		
		boolean accept = sm.isAcceptable(userId, profileId, profileName, path, fileName, failureReason);

		if (!accept) {
			StatusResponse sr = new StatusResponse(super.jobNumber, timestamp);
			sr.setStatus(3, failureReason.toString());
			sr.writeHeader(os);
			return;
		}

		File target = sm.getAbsoluteFile(userId, profileName, path, fileName);
		// A missing target is answered with status 3 instead of a signature, so no checksums
		// follow on the stream.
		if (target == null || !target.exists()) {
			
			LoggingFW.log(40000, this, "Sync Manager returned a null for the target file. User ID: " + userId + ", profileName = " + profileName + ", path = " + path + ", fileName = " + fileName);

			StatusResponse sr = new StatusResponse(super.jobNumber, timestamp);
			sr.setStatus(3, "Internal server error occurred. Check the logs on the server for more details.");
			sr.writeHeader(os);
			return;
		}

		// The header carries the server file's size, time and block size. The checksums are
		// written right after it on the same stream, so the header must go first.
		SignatureRequest sreq = new SignatureRequest(super.jobNumber,  timestamp);
		sreq.setSize(target.length());
		sreq.setLastModified(target.lastModified());

		RsyncDelta cs = new RsyncDelta();

		// The block size depends on both the client's and the server's file sizes. The same value
		// must go into the header and into writeChecksums, or the client cannot split the checksum
		// stream.
		int blockSize = RsyncDelta.computeBlockSize(clientFileSize, target.length());
		sreq.setBlockSize(blockSize);
		sreq.writeHeader(os);

		cs.writeChecksums(os, target, blockSize);

	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#readBody(InputStream)
	 */
	@Override
	protected final void readBody(final InputStream is) throws VelroniaException, IOException {
		// Field order must match writeBody exactly; any change has to be made on both sides.
		userId = readString(is);
		profileId = readString(is);
		fileName = readString(is);
		path = readString(is);
		profileName = readString(is);
		signatureBlockSize = readLong(is);
		clientFileSize = readLong(is);
	}

	/**
	 * Does nothing
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(final String thr) {
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeBody(java.io.OutputStream)
	 */
	@Override
	protected final void writeBody(final OutputStream os) {
		writeString(os, userId);
		writeString(os, profileId);
		writeString(os, fileName);
		writeString(os, path);
		writeString(os, profileName);
		writeLong(os, signatureBlockSize);
		writeLong(os, clientFileSize);
	}
}
