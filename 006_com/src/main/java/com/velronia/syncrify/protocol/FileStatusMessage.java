package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Status of one file: modified time, size and checksum, sent as protocol number 21.
 */
public final class FileStatusMessage extends ProtocolMessage
{
	private long modifiedTime;
	private long size;
	private String checksum;

	public FileStatusMessage(int number, long syncToken)
	{
		this.jobNumber = number;
		this.syncToken = syncToken;
	}

	/**
	 * @return modifiedTime value
	 */
	public final long getModifiedTime()
	{
		return modifiedTime;
	}

	/**
	 * @return size value
	 */
	public final long getSize()
	{
		return size;
	}

	/**
	 * @return options string
	 */
	@Override
	protected final String getExtraInfo()
	{
		return "";
	}

	/**
	 * returns protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 21;
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// Fields are read in the same order writePayload writes them; changing one side alone breaks
		// the wire format.
		this.modifiedTime = ProtocolMessage.readLong(is);
		this.size = ProtocolMessage.readLong(is);
		this.checksum = ProtocolMessage.readString(is);
	}

	/**
	 * Sets options specific to this message
	 */
	@Override
	protected final void setPayload(String options)
	{
		// do nothing
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void writePayload(OutputStream is) throws IOException
	{
		ProtocolMessage.writeLong(is, this.modifiedTime);
		ProtocolMessage.writeLong(is, this.size);
		// A null checksum is sent as an empty string, so the reader gets "" rather than null.
		ProtocolMessage.writeString(is, this.checksum == null ? "" : this.checksum);
	}
}
