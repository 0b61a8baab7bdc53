/*
 * Sends file metadata followed by a sequence number under operation code 13. readPayload reads the
 * eight metadata fields and then the int sequence number, converting relativePath separators when
 * the client platform differs. writePayload writes the same nine fields in the same order. Block
 * checksums of a file are written separately through writeFileRecords, which hands the work to an
 * RsyncEngine.
 */
package com.velronia.syncrify.protocol;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSignatureMessage extends FileMetadataMessage
{
	/**
	 * Written last by writePayload and read last by readPayload; set by setSequenceNumber before
	 * sending.
	 */
	private int sequenceNumber;

	/**
	 * Sets the inherited job number and sync token directly instead of going through a superclass
	 * constructor.
	 */
	public FileSignatureMessage(int number, long syncToken)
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
		return "";
	}

	/**
	 * @return protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 13;
	}

	/**
	 * Handles read protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		this.userId = ProtocolMessage.readString(is);
		this.password = ProtocolMessage.readString(is);
		this.relativePath = ProtocolMessage.readString(is);
		this.key = ProtocolMessage.readString(is);
		this.profileName = ProtocolMessage.readString(is);
		this.lastModified = ProtocolMessage.readLong(is);
		this.fileSize = ProtocolMessage.readLong(is);
		this.md5Signature = ProtocolMessage.readString(is);
		// The sequence number is the last field read, after the signature, matching writePayload.
		this.sequenceNumber = ProtocolMessage.readInt(is);

		// Conversion happens after all nine fields are read, so the stream is fully consumed
		// before the job lookup.
		String separator = JobRegistry.getInstance().getFileSeparator(this.jobNumber);
		if (CommonUtils.FILE_SEPARATOR.equals(separator) == false)
		{
			// This platform is different from the client platform. Convert the separators accordingly
			this.relativePath = convertPathSeparators(this.relativePath, 1);
		}
	}

	/**
	 * Writes the file's block checksums straight to the stream through the given engine and
	 * returns the signatures it produced.
	 */
	public final BlockSignature[] writeFileRecords(OutputStream os, File file, RsyncEngine engine, int bytesReadFromSignatureFile)
	{
		BlockSignature[] signatures = null;

		try
		{
			signatures = engine.writeChecksums(os, file, bytesReadFromSignatureFile);
		}
		catch (IOException e)
		{
			// The IOException is only logged, not rethrown, so callers see a null result instead
			// of an exception.
			Logger2.log(Logger2.ERROR, this, e.getMessage());
		}

		// Null when writing failed; otherwise the array returned by the engine.
		return signatures;
	}

	public final void setSequenceNumber(int number)
	{
		this.sequenceNumber = number;
	}

	/**
	 * Sets options specific to this message
	 */
	@Override
	protected final void setPayload(String options)
	{
		// Do nothing
	}

	/**
	 * Plays the protocol
	 */
	@Override
	protected final void writePayload(OutputStream os) throws IOException
	{
		ProtocolMessage.writeString(os, this.userId);
		ProtocolMessage.writeString(os, this.password);
		ProtocolMessage.writeString(os, this.relativePath);
		ProtocolMessage.writeString(os, this.key);
		ProtocolMessage.writeString(os, this.profileName);
		ProtocolMessage.writeLong(os, this.lastModified);
		ProtocolMessage.writeLong(os, this.fileSize);
		ProtocolMessage.writeString(os, this.md5Signature);
		ProtocolMessage.writeInt(os, this.sequenceNumber);
	}
}
