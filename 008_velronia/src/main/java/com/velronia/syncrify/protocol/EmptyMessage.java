package com.velronia.syncrify.protocol;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A message without any fields or header text.
 * </p>
 */
public final class EmptyMessage extends ProtocolMessage {

	/**
	 * Used when only the message type, job number and sync token matter; no body is read or
	 * written.
	 */
	public EmptyMessage(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getHeaderText()
	 */
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getOperationCode()
	 */
	@Override
	public final int getOperationCode() {
		// The receiver tells this message apart by type 17 alone, since it has no fields.
		return 17;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFields(java.io.InputStream)
	 */
	@Override
	protected final void readPayload(InputStream i) {
		// NO OP
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readText(java.lang.String)
	 */
	@Override
	protected final void setPayload(String s) {
		// NO OP
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeFields(java.io.OutputStream)
	 */
	@Override
	protected final void writePayload(OutputStream o) {
		// NO OP
	}

}
