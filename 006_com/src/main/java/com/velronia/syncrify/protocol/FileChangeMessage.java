package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries a file change as protocol number 14: action, a timestamp, and a byte stream of the given
 * length.
 */
public final class FileChangeMessage extends ProtocolMessage
{
	private int action = 0;
	private long fileTimestamp;
	private long length;
	private File tempFile; // Client code will write temp file from the server on this variable

	/**
	 * constructor
	 */
	public FileChangeMessage(int number, long syncToken)
	{
		super(number, syncToken);
	}

	/**
	 * @return tempFile value
	 */
	public final File getTempFile()
	{
		return this.tempFile;
	}

	/**
	 * @return length value
	 */
	public final long getLength()
	{
		return this.length;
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
	 * @return fileTimestamp value
	 */
	public final long getFileTimestamp()
	{
		return this.fileTimestamp;
	}

	/**
	 * returns protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 14;
	}

	public final void setTempFile(File xTempfile)
	{
		this.tempFile = xTempfile;
	}

	public final void setTimestamp(long timestamp)
	{
		this.fileTimestamp = adjustByTimeZoneOffset(timestamp, 2);
	}

	public final void setAction(int xAction)
	{
		this.action = xAction;
	}

	/**
	 * @return action value
	 */
	public final int getAction()
	{
		return this.action;
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// Order is action, timestamp, length, then exactly length bytes of content; writePayload
		// produces the same layout.
		this.action = ProtocolMessage.readInt(is);
		this.fileTimestamp = ProtocolMessage.readLong(is);
		this.length = ProtocolMessage.readLong(is);

		// Read the changes from the server.
		if (this.length > 0)
		{
			// Content is only saved when length is positive; zero or negative length leaves
			// tempFile null.
			this.tempFile = File.createTempFile("sync", ".tmp");
			if (CommonUtils.writeLimitedStream(this.tempFile, this.length, is) == false)
			{
				Logger2.log(Logger2.ERROR, this, "Unable to download file changes from the server to the local machine.");
				this.tempFile.delete();
			}
			else if (this.tempFile.length() != this.length)
			{
				Logger2.log(Logger2.ERROR, this, "Restoration ended prematurely.");
				this.tempFile.delete();
			}
			else
			{
				// Operation was performed fine.
				return; // Jump out of this routine...
			}
		}

		// No usable data was received. Mark tempFile as null, so that no further processing is performed on this file.
		this.tempFile = null;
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

		// Send the changes from the server.
		if (this.tempFile != null && this.tempFile.exists())
		{
			ProtocolMessage.writeLong(os, this.tempFile.length());
			CommonUtils.copyFileBytes(this.tempFile, os);
		}
		else
		{
			ProtocolMessage.writeLong(os, 0L);
		}
	}
}
