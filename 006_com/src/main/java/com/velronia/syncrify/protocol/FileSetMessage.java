package com.velronia.syncrify.protocol;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Action, timestamp and length sent as protocol number 19, with block signatures following on
 * read.
 */
public final class FileSetMessage extends ProtocolMessage
{
	private int action;
	private BlockSignature[] entries;
	private long fileTimestamp;
	private long length;

	public FileSetMessage(int number, long syncToken)
	{
		super(number, syncToken);
	}
	
	/**
	 * @return entries value
	 */
	public final BlockSignature[] getEntries()
	{
		return this.entries;
	}

	/**
	 * @return action value
	 */
	public final int getAction()
	{
		return this.action;
	}

	/**
	 * @return fileTimestamp value
	 */
	public final long getFileTimestamp()
	{
		return this.fileTimestamp;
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
	 * @return length value
	 */
	public final long getLength()
	{
		return this.length;
	}

	/**
	 * returns protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 19;
	}

	/**
	 * Reads the action, timestamp, length and a list of block signatures.
	 * 
	 * Plays the protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		this.action = ProtocolMessage.readInt(is);
		this.fileTimestamp = ProtocolMessage.readLong(is);
		this.length = ProtocolMessage.readLong(is);
		// The signatures are read after the three fixed fields; writePayload never writes them, so
		// the sender must write them separately or the reader will block or misparse.
		this.entries = new RsyncEngine().readChecksums(is);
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
	protected final void writePayload(OutputStream os) throws IOException
	{
		ProtocolMessage.writeInt(os, this.action);
		ProtocolMessage.writeLong(os, this.fileTimestamp);
		ProtocolMessage.writeLong(os, this.length);
	}
}
