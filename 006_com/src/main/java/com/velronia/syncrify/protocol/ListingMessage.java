package com.velronia.syncrify.protocol;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lists the files of a path. When the type is 3, block signatures are read as well.
 */
public final class ListingMessage extends ProtocolMessage
{
	private int type = 0;
	private int count;	
	private long lastModified;
	private String path = "";
	private BlockSignature[] entries;

	/**
	 * constructor
	 */
	public ListingMessage(int number, long syncToken)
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
	 * @return count value
	 */
	public final int getCount()
	{
		return this.count;
	}

	/**
	 * @return lastModified value
	 */
	public final long getLastModified()
	{
		return this.lastModified;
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
	 * @return path value
	 */
	public final String getPath()
	{
		return this.path;
	}

	/**
	 * @return protocol number
	 */
	@Override
	public final int getOperationCode()
	{
		return 3;
	}

	/**
	 * @return type value
	 */
	public final int getType()
	{
		return this.type;
	}

	@Override
	public final long getTimestamp()
	{
		return this.syncToken;
	}

	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		this.type = ProtocolMessage.readInt(is);
		this.count = ProtocolMessage.readInt(is);
		this.lastModified = ProtocolMessage.readLong(is);
		// Path, type, count and date are read in the same order writePayload writes them.
		this.path = ProtocolMessage.readString(is);
		// Only type 3 carries signatures after the path; for other types entries stays null.
		if (this.type == 3)
		{
			this.entries = new RsyncEngine().readChecksums(is);
		}
	}

	/**
	 * Sets the given options
	 */
	@Override
	protected final void setPayload(String options)
	{
		// do nothing
	}

	@Override
	public final void setTimestamp(long syncToken)
	{
		this.syncToken = syncToken;
	}
	
	/**
	 * Writes type, count, last modified and path; the entries are not written.
	 */
	@Override
	protected final void writePayload(OutputStream os) throws IOException
	{
		// Entries are not written, so a type 3 message read back from this output would find no
		// signatures after the path.
		ProtocolMessage.writeInt(os, this.type);
		ProtocolMessage.writeInt(os, this.count);		
		ProtocolMessage.writeLong(os, this.lastModified);
		ProtocolMessage.writeString(os, this.path);
	}
}
