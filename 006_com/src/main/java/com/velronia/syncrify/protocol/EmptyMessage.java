package com.velronia.syncrify.protocol;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message without a body.
 */
public final class EmptyMessage extends ProtocolMessage
{
	public EmptyMessage(int number, long timestamp)
	{
		super(number, timestamp);
	}

	/**
	 * @return options string
	 */
	@Override
	protected final String getOptions()
	{
		return "";
	}

	/**
	 * @return protocol number
	 */
	@Override
	public final int getProtocolNumber()
	{
		return 17;
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void readBody(InputStream is)
	{		
		// do nothing
	}

	/**
	 * Sets options specific to this message
	 */
	@Override
	protected final void setOptions(String options)
	{
		// do nothing
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void writeBody(OutputStream os)
	{
		// do nothing		
	}
}
