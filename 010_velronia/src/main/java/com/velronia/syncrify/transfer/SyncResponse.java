/*
 * The server's reply to a FirstSyncRequest, carrying a state, a mode holding the rsync block size,
 * the server file size and a signature. writeBody writes these four fields. readBody reads them
 * back and, for state 3, also consumes the checksum blocks that writeChecksumBlocks streams after
 * them. State 1 means a matching MD5, 2 means the whole file is sent, and 3 means blocks follow.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.RsyncDelta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public final class SyncResponse extends ProtocolMessage {

	// Status
	private int state = 0;
	// Rsync Mode
	private int mode;
	/**
	 * An unset signature is written as an empty string.
	 */
	private String signature = "";
	// Server actual file size
	private long fileSize;
	
	public final void writeResponse( OutputStream os, int serverCode, String statusMessage) {}
	public final void handle( HttpServletRequest req, InputStream is, OutputStream os) {}
	protected final String getPayload() {
		return "";
	}
	protected final void setPayload(String payload) {
	}

	public SyncResponse(int j, long t) {
		super( j,t);
	}
	public final int getProtocolId() {
		return 3;
	}
	protected final void readBody(InputStream is) throws VelroniaException, IOException {
		state = readInt(is);
		mode = readInt(is);
		fileSize = readLong(is);
		signature = readString(is);
		// The checksums are read through a local RsyncDelta, so they are taken off the stream but
		// not kept on this object.
		if ( state == 3) {
			RsyncDelta rd = new RsyncDelta();
			rd.readChecksums( is);
		}
	}
	public final int getState() {
		return state;
	}
	/** Sets the file signature **/
	public final void parseFileNumber(String mySignature) {
		signature = mySignature;
	}

	public final void setState( int state) {
		this.state = state;
	}
	public final void setMode(int mode) {
		this.mode = mode;
	}
	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * The field order matches readBody.
	 */
	protected final void writeBody(OutputStream os) {
		// Body
		writeInt( os, state);
		writeInt( os, mode);
		writeLong( os, fileSize); 
		writeString( os, signature);
	}

}
