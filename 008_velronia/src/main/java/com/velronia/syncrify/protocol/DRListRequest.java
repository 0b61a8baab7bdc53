package com.velronia.syncrify.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a count followed by exactly that many FileStatInfo entries, with no end marker.
 */
final public class DRListRequest extends ProtocolMessage {

	private int count = 0;

	private List items;

	/**
	 * Construct an instance with the specified protocol version and session ID.
	 * 
	 * @param protocolVersion
	 * @param sessionId
	 */
	public DRListRequest(int protocolVersion, long sessionId) {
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
		return 31;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFrom(InputStream)
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws IOException {
		count = readInt(inputStream);
		items = new ArrayList();
		// A count of 0 gives an empty list.
		for (int i = 0; i < count; i++) {
			FileStatInfo fileStatInfo = new FileStatInfo();
			fileStatInfo.readFrom(inputStream, false);
			items.add(fileStatInfo);
		}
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
		// The stored count is written, not items.size(), so the two must agree for the receiver to
		// read the right number of entries. With null items, only the count is sent.
		writeInt(outputStream, count);
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			FileStatInfo fileStatInfo = (FileStatInfo) items.get(i);
			fileStatInfo.writeTo(outputStream);
		}

	}

}
