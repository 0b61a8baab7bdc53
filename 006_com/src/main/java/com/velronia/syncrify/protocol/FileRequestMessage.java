/*
 * Requests one file from the other side under operation code 20, using the same eight-field layout
 * as the file record message: five strings, date, size and MD5 signature. readPayload reads those
 * fields and converts relativePath when the client's separator differs from this platform's.
 * writePayload replaces each null string field with "invalid" and logs it before writing. No
 * options string is carried, and, unlike the record message, reading neither substitutes a missing
 * signature nor checks the job.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileRequestMessage extends FileMetadataMessage
{
	/**
	 * Sets the inherited job number and sync token directly, as the other metadata messages do.
	 */
	public FileRequestMessage(int number, long syncToken)
	{
		this.jobNumber = number;
		this.syncToken = syncToken;
	}

	/**
	 * returns options string
	 */
	@Override
	protected final String getExtraInfo()
	{
		return "";
	}

	/**
	 * @return protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 20;
	}

	/**
	 * Handles read protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// Field order matches writePayload: user, password, relative path, key, profile name,
		// date, size, signature.
		this.userId = ProtocolMessage.readString(is);
		this.password = ProtocolMessage.readString(is);
		this.relativePath = ProtocolMessage.readString(is);
		this.key = ProtocolMessage.readString(is);
		this.profileName = ProtocolMessage.readString(is);
		this.lastModified = ProtocolMessage.readLong(is);
		this.fileSize = ProtocolMessage.readLong(is);
		this.md5Signature = ProtocolMessage.readString(is);

		// Looked up by job number, so the job must already be registered for the separator
		// comparison to use the client's value.
		String separator = JobRegistry.getInstance().getFileSeparator(this.jobNumber);

		if (CommonUtils.FILE_SEPARATOR.equals(separator) == false)
		{
			// This platform is different from the client platform. Convert the separators accordingly
			this.relativePath = convertPathSeparators(this.relativePath, 1);
		}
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
		// Substituting "invalid" keeps every string present on the wire, so the reader sees all
		// eight fields in order; the substitution stays on the object.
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
		
		// Order must stay identical to readPayload: five strings, date, size, signature.
		ProtocolMessage.writeString(os, this.userId);
		ProtocolMessage.writeString(os, this.password);
		ProtocolMessage.writeString(os, this.relativePath);
		ProtocolMessage.writeString(os, this.key);
		ProtocolMessage.writeString(os, this.profileName);
		ProtocolMessage.writeLong(os, this.lastModified);
		ProtocolMessage.writeLong(os, this.fileSize);
		// The signature is the last field; nothing follows it in this message.
		ProtocolMessage.writeString(os, this.md5Signature);
	}
}
