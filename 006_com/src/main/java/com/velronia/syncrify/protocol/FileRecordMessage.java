/*
 * Describes one file record: user, password, relative path, key, profile name, date, size and MD5
 * signature, sent under operation code 2. readPayload reads these in a fixed order, converts path
 * separators when the client platform differs, logs negative dates, substitutes a placeholder for
 * a missing signature and finally calls checkJobExists. writePayload replaces each null string
 * field with "invalid" before writing the same layout. getExtraInfo and setPayload carry a thread
 * name in the options string.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.client.ClientConfig;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileRecordMessage extends FileMetadataMessage
{
	/**
	 * Set from the received options string; getExtraInfo only returns it when fewer than two
	 * client threads are configured.
	 */
	private String threadName;

	/**
	 * Sets the inherited job number and sync token directly instead of calling a superclass
	 * constructor with them.
	 */
	public FileRecordMessage(int number, long syncToken)
	{
		this.jobNumber = number;
		this.syncToken = syncToken;
	}

	/**
	 * @return options string
	 */
	@Override
	protected final String getExtraInfo()
	{
		String s;
		
		// With two or more client threads the current thread's name is sent; otherwise the name received
		// through setPayload, or "" if none was set.
		if (ClientConfig.getInstance().getThreadCount() >= 2)
		{
			s = Thread.currentThread().getName();
		}
		else
		{
			if (this.threadName == null)
			{
				s = "";
			}
			else
			{
				s = this.threadName;
			}
		}
		return s;
	}

	/**
	 * returns protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 2;
	}

	
	/**
	 * Plays the protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// Reads five strings, two longs and one more string; writePayload writes the same
		// sequence.
		this.userId = ProtocolMessage.readString(is);
		this.password = ProtocolMessage.readString(is);
		this.relativePath = ProtocolMessage.readString(is);
		this.key = ProtocolMessage.readString(is);
		
		this.profileName = ProtocolMessage.readString(is);
		this.lastModified = ProtocolMessage.readLong(is);
		this.fileSize = ProtocolMessage.readLong(is);
		this.md5Signature = ProtocolMessage.readString(is);
		
		// The separator registered for this job's client, compared with this platform's to decide
		// whether relativePath needs converting.
		String separator = JobRegistry.getInstance().getFileSeparator(this.jobNumber);
		if (CommonUtils.FILE_SEPARATOR.equals(separator) == false)
		{
			// This platform is different from the client platform. Convert the separators accordingly
			this.relativePath = convertPathSeparators(this.relativePath, 1);
		}
		
		// A negative date is only logged; the value is kept and passed on unchanged.
		if (this.lastModified < 0)
		{
			Logger2.log(Logger2.WARN, this, "Invalid file date: " + this.lastModified + ", file size: " + this.fileSize + ", path: " + this.key + ", fileName: " + this.relativePath);
		}
		
		// A null signature is replaced by a fixed placeholder so later code receives a non-null
		// value.
		if (this.md5Signature == null)
		{
			// Log to keep track of files having no signature.
			this.md5Signature = "0000000000000000000";
			Logger2.log(Logger2.WARN, this, "MD5 signature was null. File date: " + this.lastModified + ", file size: " + this.fileSize + ", path: " + this.key + ", fileName: " + this.relativePath);			
		}

		// Called only after every field has been read and the path converted.
		checkJobExists();
	}

	/**
	 * Sets options specific to this message
	 */
	@Override
	protected final void setPayload(String options)
	{
		this.threadName = options;
	}

	/**
	 * Plays the protocol
	 */
	@Override
	public final void writePayload(OutputStream os) throws IOException
	{
		// Each null field is replaced on the object itself, not just on the wire, so the "invalid"
		// values stay after writing.
		if (this.userId == null)
		{
			Logger2.log(Logger2.WARN, this, "User ID is null. Replaced by: invalid.");
			this.userId = "invalid";
		}

		if (this.password == null)
		{
			Logger2.log(Logger2.WARN, this, "password is null. Replaced by: invalid.");
			this.password = "invalid";
		}

		if (this.relativePath == null)
		{
			Logger2.log(Logger2.WARN, this, "fileName is null. Replaced by: invalid.");
			this.relativePath = "invalid";
		}

		if (this.key == null)
		{
			Logger2.log(Logger2.WARN, this, "path is null. Replaced by: invalid.");
			this.key = "invalid";
		}

		if (this.profileName == null)
		{
			Logger2.log(Logger2.WARN, this, "profileName is null. Replaced by: invalid.");
			this.profileName = "invalid";
		}
		
		if (this.md5Signature == null)
		{
			Logger2.log(Logger2.WARN, this, "md5Signature is null. Replaced by: invalid.");
			this.md5Signature = "invalid";
		}
		
		
		// Field order must match readPayload: five strings, date, size, then signature.
		ProtocolMessage.writeString(os, this.userId);
		ProtocolMessage.writeString(os, this.password);
		ProtocolMessage.writeString(os, this.relativePath);
		ProtocolMessage.writeString(os, this.key);
		ProtocolMessage.writeString(os, this.profileName);
		ProtocolMessage.writeLong(os, this.lastModified);
		ProtocolMessage.writeLong(os, this.fileSize);
		ProtocolMessage.writeString(os, this.md5Signature);

		// The date is written even when negative; the warning is logged only after all fields have
		// gone out.
		if (this.lastModified < 0)
		{
			Logger2.log(Logger2.WARN, this, "Invalid file date: " + this.lastModified + ", file size: " + this.fileSize + ", path: " + this.key + ", fileName: " + this.relativePath);			
		}
	}
}
