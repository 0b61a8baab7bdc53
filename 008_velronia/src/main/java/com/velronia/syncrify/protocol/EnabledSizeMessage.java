package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * Generic message that has fields:
 *      boolean enabled
 *      long size
 */
public final class EnabledSizeMessage extends ProtocolMessage {

	private long size;
	private boolean enabled;

	public EnabledSizeMessage(int jobId) {
		super(jobId, 0);// there is no Sync Token for this msg.
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Returns the size carried by this message.
	 */
	public long getSize() {
		return this.size;
	}

	@Override
	public final int getOperationCode() {
		return 28;
	}

	/**
	 * Returns the enabled flag carried by this message.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// Enabled is encoded as an int. Only 1 reads as true, and any other value reads as false.
		this.enabled = (readInt(inputStream) == 1);
		this.size = readLong(inputStream);
	}

	@Override
	protected final void setPayload(String source) {
	}

	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		// The boolean is written as 1 or 0 to match the int read in readFrom.
		writeInt(outputStream, (this.enabled)
			? 1
			: 0);
		writeLong(outputStream, this.size);
	}
}
