package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.ClientBackupLogger;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Carries summary log files together with the user id and profile name; received files are archived.
 */
public final class SummaryMessage extends BackupSummaryMessage
{
	private String userId;
	private String profileName;
	private long startTime;

	public SummaryMessage(int number, long syncToken)
	{
		super(number, syncToken);
	}

	@Override
	public final int getOperationCode()
	{
		return 26;
	}

	/**
	 * Archives the received summary logs and deletes them afterwards
	 * 
	 * @see com.velronia.syncrify.protocol.BackupSummaryMessage#processSummaryFiles(java.util.List)
	 */
	@Override
	protected final void processSummaryFiles(List files)
	{
		if (files.size() != 1)
		{
			Logger2.log(Logger2.WARN, this, "Summary file is not one. Total files: " + files.size());
		}

		String s;
		File f;
		for (int i = 0; i < files.size(); i++)
		{
			s = (String) files.get(i);
			f = new File(s);
			// The elapsed time is measured from the received startTime to now, so it depends on
			// both machines' clocks.
			ClientBackupLogger.getInstance().archiveLog(f, this.userId, this.profileName, System.currentTimeMillis() - this.startTime);
			// Each file is deleted after archiving, whether or not archiving worked.
			f.delete();
		}
	}

	/**
	 * Handles read protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws VelroniaException, IOException
	{
		// reserved field, ignored
		ProtocolMessage.readString(is);
		this.userId = ProtocolMessage.readString(is);
		this.profileName = ProtocolMessage.readString(is);
		this.startTime = ProtocolMessage.readLong(is);

		super.readPayload(is);
	}

	public final void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public final void setProfileName(String s)
	{
		this.profileName = s;
	}
	
	public final void setUserId(String s)
	{
		this.userId = s;
	}
	
	/**
	 * Writes the summary data
	 */
	@Override
	protected final void writePayload(OutputStream os) throws IOException
	{
		// The first string is a placeholder that readers skip; it must stay so the remaining
		// fields line up.
		ProtocolMessage.writeString(os, "Furture data");
		ProtocolMessage.writeString(os, this.userId);
		ProtocolMessage.writeString(os, this.profileName);
		ProtocolMessage.writeLong(os, this.startTime);
		
		// The parent's body follows this message's own fields, in the same order readPayload reads
		// them.
		super.writePayload(os);
	}
}
