package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File metadata sent as protocol number 18, with the name relative to a base directory.
 */
public final class FileMetadataMessage2 extends ProtocolMessage
{
	private long modifiedTime;
	private long fileSize;
	private String fileName;
	private String userId;
	private String password;
	private String serverPath;
	private String profileName;

	public FileMetadataMessage2(int number, long syncToken)
	{
		super(number, syncToken);
	}

	/**
	 * Fills in the file name, server path, date and size of the given file.
	 * If serverPath is null, a display name of the file is used as the server path.
	 */
	public final void setFileInfo(String serverPath, File baseDir, File f, File contentFile)
	{
		if (baseDir == null)
		{
			// this is a single file
			this.fileName = f.getName();
		}
		else if (CommonUtils.isRootDirectory(baseDir))
		{
			// A root directory's path already ends with a separator
			this.fileName = f.getAbsolutePath().substring(baseDir.getAbsolutePath().length());
		}
		else if (baseDir.equals(f))
		{
			// The file itself was passed as the base directory
			this.fileName = f.getName(); 
		}
		else
		{
			// The + 1 skips the separator, e.g. base "/data" and file "/data/x/y.txt" give
			// "x/y.txt". The file is expected to lie below baseDir.
			this.fileName = f.getAbsolutePath().substring(baseDir.getAbsolutePath().length() + 1);
		}

		// Backslashes become forward slashes so the name is platform neutral on the wire.
		this.fileName = CommonUtils.replaceAllRecursive(this.fileName, "\\", "/", true);
		
		if (serverPath == null)
		{
			this.serverPath = getDisplayName(baseDir, f);
		}
		else
		{
			this.serverPath = serverPath;
		}

		if (f.exists())
		{
			this.modifiedTime = f.lastModified();
		}
		else
		{
			// Current time is taken
			this.modifiedTime = System.currentTimeMillis();
		}

		// Fix files having a zero or negative last modified date
		if (this.modifiedTime <= 0)
		{
			this.modifiedTime = System.currentTimeMillis();
			f.setLastModified(this.modifiedTime);
			
			Logger2.log(Logger2.WARN, this, "File: " + f.getAbsolutePath() + " had an invalid date. Will assign the current date to the file.");
		}
		
		// The size comes from contentFile, which may differ from f.
		this.fileSize = contentFile.length();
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
		return 18;
	}

	/**
	 * Handles read protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// Order must match writePayload: five strings, then date and size.
		this.userId = ProtocolMessage.readString(is);
		this.password = ProtocolMessage.readString(is);
		this.fileName = ProtocolMessage.readString(is);
		this.serverPath = ProtocolMessage.readString(is);
		this.profileName = ProtocolMessage.readString(is);

		this.modifiedTime = ProtocolMessage.readLong(is);
		this.fileSize = ProtocolMessage.readLong(is);
	}

	/**
	 * @param time The modified time to set.
	 */
	public final void setModifiedTime(long time)
	{
		this.modifiedTime = time;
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
	 * Sets the password
	 * 
	 * @param s
	 */
	public final void setPassword(String s)
	{
		this.password = s;
	}

	/**
	 * @param profileName The profile name to set.
	 */
	public final void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}

	/**
	 * @param userId The user id to set.
	 */
	public final void setUserId(String userId)
	{
		this.userId = userId;
	}

	/**
	 * Writes the meta data of a file
	 */
	@Override
	protected final void writePayload(OutputStream os) throws IOException
	{
		ProtocolMessage.writeString(os, this.userId);
		ProtocolMessage.writeString(os, this.password);
		ProtocolMessage.writeString(os, this.fileName);
		ProtocolMessage.writeString(os, this.serverPath);
		ProtocolMessage.writeString(os, this.profileName);
		
		ProtocolMessage.writeLong(os, this.modifiedTime);
		ProtocolMessage.writeLong(os, this.fileSize);
	}
}
