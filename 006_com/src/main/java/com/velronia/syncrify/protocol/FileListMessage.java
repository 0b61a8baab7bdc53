/*
 * Carries a list of file entries between client and server. On read it takes an entry count and
 * then that many FileEntry records from the stream, copying each into a temp file and counting it
 * in sentCount. On write it sends a pending count and then the entries, taken from the in-memory
 * list when the database is off, or else from ACTIVEFILES rows matching this job, this instance's
 * sequence and ACTION > 1. It then deletes all of that instance's rows. One pooled connection is
 * fetched lazily and shared by the count, select and delete queries, and the finally block of
 * writePayload returns it to the pool.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.logging.Logger2;
import app.config.StaticConfig;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class FileListMessage extends ProtocolMessage
{
	/**
	 * Shared by every instance and only changed inside the constructor's lock, so the first
	 * message gets sequence 1, the next 2, and so on.
	 */
	private static int instanceCount = 0;
	private List entries = new ArrayList(1000);
	
	/**
	 * Null until getConnection is first called; it then holds one pooled connection for every
	 * query this message runs.
	 */
	private Connection connection = null;
	
	/**
	 * Keeps the rows of this message apart from those of other messages for the same job in
	 * ACTIVEFILES.
	 */
	private int sequence = 0;
	private File tempFile = null;
	/**
	 * Counts entries received in readPayload; writePayload keeps its own local count instead.
	 */
	private int sentCount = 0;

	public FileListMessage(int number)
	{
		// The sync token is fixed at 0 for this message.
		super(number, 0L);

		// Each instance gets its own sequence number, used as SEQNUM in the ACTIVEFILES table.
		synchronized ("FileHolderList")
		{
			FileListMessage.instanceCount++;
			this.sequence = instanceCount; // Use key to easily identify the records in the database
		}
	}

	/**
	 * @return Database connection
	 */
	private Connection getConnection()
	{
		// The connection is kept for the life of the message and only released at the end of
		// writePayload.
		if (this.connection != null)
		{
			return this.connection;
		}
		
		try
		{
			this.connection = ConnectionPool.getInstance().getConnection();
			return this.connection;
		}
		catch (SQLException e)
		{
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			// On failure null is returned and the error is logged; countPendingFiles catches the
			// resulting exception and falls back to the list size.
			return null;
		}
	}
	
	/**
	 * @return sent value
	 */
	public final int getSentCount()
	{
		return this.sentCount;
	}
	
	/**
	 * @return number of files having an action greater than 1
	 */
	private int countPendingFiles()
	{
		// Without a database the pending count is the size of the in-memory list, the same list
		// that writePayload then writes in full.
		if (StaticConfig.getInstance().isRdbmsEnabled() == false)
		{
			return this.entries.size();
		}

		// Uses the same job, sequence and ACTION > 1 filter as the select in writePayload, so the
		// count sent first matches the rows that follow it.
		String sql = "select count(*) from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " and SEQNUM = " + this.sequence + " and ACTION > 1";
		
		try
		{
			Statement stmt = getConnection().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// A count(*) query always returns exactly one row, so next() is called once without
			// checking its result.
			rs.next();

			int size = rs.getInt(1); 

			rs.close();
			stmt.close();

			return size; 
		}
		catch (Exception e)
		{
			Logger2.log(Logger2.ERROR, this, "Unable to get file count from DB. " + e.getMessage(), e);
			// Any failure, including a null connection, falls back to the list size.
			return this.entries.size();
		}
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
	 * returns protocol number of this message
	 */
	@Override
	public final int getOperationCode()
	{
		return 10;
	}

	/**
	 * @return temp file holding the received file entries
	 */
	public final File getTempFile()
	{
		return this.tempFile;
	}
	
	/**
	 * Plays the protocol
	 */
	@Override
	protected final void readPayload(InputStream is) throws IOException
	{
		// The sender's entry count; with 0 the loop is skipped but an empty temp file is still
		// created.
		int count = ProtocolMessage.readInt(is);

		// Create a temp file and then parse that to read the file entries
		this.tempFile = File.createTempFile("flist", null);

		// Entries are stored in the FileEntry.writeTo format rather than as raw wire bytes, so the
		// temp file is later parsed with FileEntry's own reader.
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.tempFile)));

		FileEntry entry;
		for (int i = 0; i < count; i++)
		{
			entry = new FileEntry();
			entry.readFrom(is);
			this.sentCount++;

			entry.writeTo(dos);
		}
		// Flushing and closing here leaves the temp file complete before getTempFile is used.
		dos.flush();
		dos.close();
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
		try
		{
		// The count goes first because the receiving readPayload loops exactly that many times
		// over FileEntry records.
		ProtocolMessage.writeInt(os, countPendingFiles());
		
		// The separator of the client platform
		String separator = JobRegistry.getInstance().getFileSeparator(this.jobNumber);
		
		// When the client's separator differs from this platform's, each path is converted as it
		// is written.
		boolean convert = CommonUtils.FILE_SEPARATOR.equals(separator) == false;

		JobStatistics jobStats = JobRegistry.getInstance().getJob(this.jobNumber);		
		int sent = 0;
		
		jobStats.setStatus("Preparing to send action results back to client");
		if (StaticConfig.getInstance().isRdbmsEnabled() == false)
		{
			for (int i = 0; i < this.entries.size(); i++)
			{
				((FileEntry) this.entries.get(i)).writeEntry(os, convert);
			}
		}
		else
		{
			String sql = "select FILENAME, ACTION from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " AND SEQNUM = " + this.sequence + " AND ACTION > 1";
			try
			{
				Logger2.log(Logger2.DEBUG, "InitialFolderResponseFromServer", "Run SQL query to fetch files. job#: " + this.jobNumber);
				
				Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql);

				// A single FileEntry is reused for every row; its action and path are overwritten
				// on each pass.
				FileEntry entry = new FileEntry();
				String fileName;
				while (rs.next())
				{
					fileName = rs.getString(1);
					entry.setAction(rs.getInt(2));
					entry.setPath(fileName);

					// writeEntry reports an I/O error by returning false, which stops the loop;
					// sent then holds the number of entries already written.
					if (entry.writeEntry(os, convert) == false)
					{
						Logger2.log(Logger2.ERROR, this, "Breaking response loop. IO Error occurred while sending file list back to client.");
						break;
					}
					sent++;
					
					// Progress is reported every 2000 rows, e.g. after 2000, 4000 and 6000
					// entries.
					if (sent % 2000 == 0)
					{
						jobStats.setStatus("Action results sent for " + sent + " files from server to client");
	
						Logger2.log(Logger2.DEBUG, "InitialFolderResponseFromServer", "Total files sent to client: " + sent + ". job#: " + this.jobNumber);
					}
				}
				
				rs.close();
				stmt.close();
			}
			catch (SQLException e)
			{
				Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			}
		}
		
		Logger2.log(Logger2.DEBUG, "InitialFolderResponseFromServer", sent + " files sent back to client. job#: " + this.jobNumber);

		// remove all records from the database
		if (StaticConfig.getInstance().isRdbmsEnabled() == false)
		{
			// This return still runs the finally block below, which releases the connection if one
			// was taken.
			return;
		}
		
		// Removes every row of this job and sequence, including rows with ACTION 0 or 1 that were
		// never sent.
		String sql = "delete from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " AND SEQNUM = " + this.sequence;
		try
		{
			long t1 = System.currentTimeMillis();
			Statement stmt = getConnection().createStatement();
			int rowsModified = stmt.executeUpdate(sql);			
			long t2 = System.currentTimeMillis();
			
			Logger2.log(Logger2.DEBUG, "InitialFolderResponseFromServer", 
					"Removed " + rowsModified + " records in " + CommonUtils.formatDuration(t2 - t1) + " ms.");
			
			stmt.close();
		}
		catch (Exception e)
		{
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
		}
		}
		finally
		{
			if (this.connection != null)
			{
				ConnectionPool.getInstance().releaseConnection(this.connection);
			}
		}
	}
}
