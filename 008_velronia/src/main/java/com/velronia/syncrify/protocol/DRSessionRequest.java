package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries a server name and a mode under operation code 32.
 */
public final class DRSessionRequest extends ProtocolMessage {

	private String serverName;

	private int mode;

	/**
	 * Construct an instance with the specified protocol version and session ID.
	 * 
	 * @param protocolVersion
	 * @param sessionId
	 */
	public DRSessionRequest(int protocolVersion, long sessionId) {
		super(protocolVersion, sessionId);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Returns the request type of this message.
	 */
	@Override
	public final int getOperationCode() {
		return 32;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFrom(InputStream)
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// Read order, string then int, must match writePayload.
		serverName = readString(inputStream);
		mode = readInt(inputStream);
	}

	/**
	 * Does nothing for this request.
	 */
	@Override
	protected final void setPayload(String source) {
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeTo(OutputStream)
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeString(outputStream, serverName);
		writeInt(outputStream, mode);
	}

}
