package com.velronia.syncrify.protocol;

import com.velronia.logging.Logger2;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a sequence, a date and a file name to a stream.
 */
public final class ResponseHeader
{
	private long sequence, date;
	private String fileName;

	/**
	 * @param fileName The fileName to set.
	 */
	public final void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	/**
	 * @param sequence The sequence to set.
	 */
	public final void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * @param date The date to set.
	 */
	public final void setDate(long date)
	{
		this.date = date;
	}

	/**
	 * Play the protocol
	 */
	public final void writeTo(OutputStream os) throws IOException
	{
		try
		{
			ProtocolMessage.writeLong(os, this.sequence);
			ProtocolMessage.writeLong(os, this.date);
			ProtocolMessage.writeString(os, this.fileName);
		}
		catch (IOException e)
		{
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			throw e;
		}
	}
}
