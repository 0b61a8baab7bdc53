package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;

/**
 * Reply carrying the type, count, timestamp and name of a file's block
 * signatures. The blocks themselves are only read for type 3.
 */
public final class BlockSignatureResponse extends ProtocolMessage {

	private long timestamp;
	private int count;
	private BlockSignature[] blocks;
	private String name = "";
	private int type = 0;

	public BlockSignatureResponse(int jobId, long syncToken) {
		super(jobId, syncToken);
	}

	/**
	 * Returns the array of blocks. It is null unless the type is 3.
	 */
	public BlockSignature[] getBlocks() {
		return this.blocks;
	}

	/**
	 * Returns the block count
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * Returns the timestamp carried by this message
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Returns the file name carried by this message. May be an empty string.
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public final int getOperationCode() {
		return 3;
	}

	/**
	 * Returns the type of the signatures.
	 */
	public int getType() {
		return this.type;
	}

	public final long getSyncToken() {
		return this.syncToken;
	}

	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// The fields are read as type, count, timestamp, name. Signature blocks follow only when
		// the type is 3.
		this.type = readInt(inputStream);
		this.count = readInt(inputStream);
		this.timestamp = readLong(inputStream);
		this.name = readString(inputStream);

		if (this.type == 3) {
			this.blocks = new RsyncEngine().readChecksums(inputStream);
		}
	}

	@Override
	protected final void setPayload(String source) {
	}

	/**
	 * Sets the sync token.
	 */
	public final void setSyncToken(long token) {
		this.syncToken = token;
	}

	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		// Only the header fields are written, in the same order readFrom reads them.
		writeInt(outputStream, this.type);
		writeInt(outputStream, this.count);
		writeLong(outputStream, this.timestamp);
		writeString(outputStream, this.name);
	}
}
