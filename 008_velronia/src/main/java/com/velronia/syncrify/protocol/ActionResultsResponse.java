package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.logging.ActivityLog;
import com.velronia.config.StaticConfig;
import com.velronia.syncrify.support2.ActiveJobs;
import com.velronia.syncrify.support2.JobDataHolder;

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

/**
 * This message is constructed after the actions for the files have been found
 * and are ready to be sent back to the client.
 */
public final class ActionResultsResponse extends ProtocolMessage {

	/**
	 * Shared across all instances; each response takes the next value as its SEQNUM, keeping its
	 * rows in ACTIVEFILES apart from other responses of the same job.
	 */
	private static int instanceCount = 0;

	private List pendingActions = new ArrayList( 1000);

	private Connection connection = null;

	private int sequenceNumber = 0;

	private File tempFile = null;

	private int actionCount = 0;

	public ActionResultsResponse( int id) {
		super( id, 0L);
		// Locks on an interned string literal, so every instance uses the same lock. The sequence
		// number is read while the lock is held.
		synchronized("FileHolderList"){
			instanceCount++;
			sequenceNumber = instanceCount;
		}
	}

	/*
	 * Try to get the connection to the database
	 */
	private Connection getConnection() {
		if ( connection != null) {
			return connection;
		}
		try {
			ConnectionPool db = ConnectionPool.getInstance();
			connection = db.borrowConnection( null);
			return connection;
		} catch ( SQLException SQLException) {
			ActivityLog.log( ActivityLog.ERROR, this, SQLException.getMessage(), SQLException);
			return null;
		}
	}

	/**
	 * @return int returns the number of actions read from the stream.
	 */
	public final int getActionCount() {
		return actionCount;
	}

	/**
	 * <p>
	 * Returns the number of active files that are pending action. These are
	 * files that will be sent back from server to the client. This method is
	 * called from the method <code>writeFields</code> in order to send the
	 * information about the actual number of files that will be sent back to
	 * the client
	 * </p>
	 * 
	 * @return int total number of files to be processed and sent to the client
	 */
	private int countActiveFiles() {

		// Only actions greater than 1 are counted, matching the rows sent by writeFields. If the
		// query fails, the in-memory list size is used instead.
		if ( StaticConfig.getInstance().isRdbmsEnabled()) {

			String sql = "select count(*) from ACTIVEFILES where JOBNUMBER = " + jobNumber + " and " + "SEQNUM = " + sequenceNumber
					+ " and ACTION > 1";

			try {
				ResultSet rs;
				Statement st = getConnection().createStatement();
				rs = st.executeQuery( sql);
				rs.next();
				int count = rs.getInt( 1);
				rs.close();
				st.close();

				return count;

			} catch ( Exception e) {
				ActivityLog.log( ActivityLog.ERROR, this, "Unable to get file count from DB. " + e.getMessage(), e);
			}

			return pendingActions.size();

		} else {
			return pendingActions.size();
		}
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getHeaderText()
	 */
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getOperationCode()
	 */
	@Override
	public final int getOperationCode() {
		return 10;
	}

	/**
	 * @return File Returns the temporary file where the received entries are stored.
	 */
	public final File getTempFile() {
		return tempFile;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFields(java.io.InputStream)
	 */
	@Override
	protected final void readPayload( InputStream i) throws IOException {

		// Entry count sent by the peer; entries are stored in a temp file instead of memory so
		// large lists do not need to fit on the heap.
		int entryCount = readInt( i);

		tempFile = TempFileManager.getInstance().newTempFile( "flist");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream( new FileOutputStream( tempFile)));

		for ( int j = 0; j < entryCount; j++) {

			// Get each file status entry and write it to the data stream
			FileStatusEntry fse = new FileStatusEntry();
			fse.readFrom( i);
			actionCount++;

			fse.writeUtfTo( out);
		}

		out.flush();
		out.close();
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readText(java.lang.String)
	 */
	@Override
	protected final void setPayload( String s) {
		return;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeFields(java.io.OutputStream)
	 */
	@Override
	protected final void writePayload( OutputStream out) throws IOException {
		try {

		// Get count of active files for a particular job from the DB and send
		// that as the count back to the client
		writeInt( out, countActiveFiles());

		// Tell each entry whether the client uses a different file separator
		String clientSeparator = ActiveJobs.getInstance().getFileSeparator( jobNumber);
		boolean differenctSeparator = !CommonUtils.FILE_SEPARATOR.equals( clientSeparator);

		// The job is removed from ActiveJobs here; the status text is then set on the returned
		// holder.
		JobDataHolder job = ActiveJobs.getInstance().removeJob( jobNumber);
		int fileCount = 0;
		job.setStatus( "Preparing to send action results back to client");

		if ( !StaticConfig.getInstance().isRdbmsEnabled()) {
			FileStatusEntry fse = null;
			for ( int i = 0; i < pendingActions.size(); i++) {

				fse = ( FileStatusEntry) pendingActions.get( i);
				fse.writeTo( out, differenctSeparator);

			}

		} else {

			String sql = "select FILENAME, ACTION from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND " + "SEQNUM = " + sequenceNumber
					+ " AND " + "ACTION > 1";

			try {
				ActivityLog.log( ActivityLog.DEBUG, "InitialFolderResponseFromServer", "Run SQL query to fetch files. job#: " + jobNumber);
				Statement st = getConnection().createStatement();

				ResultSet i = st.executeQuery( sql);
				// A single entry object is reused for every row; each row sets its status and path
				// before it is written.
				FileStatusEntry fse = new FileStatusEntry();

				while ( i.next()) {

					String fn = i.getString( 1);
					fse.setStatus( i.getInt( 2));
					fse.setPath( fn);

					// if this operation fails, quit the entire response
					if ( !fse.writeTo( out, differenctSeparator)){
						ActivityLog.log( ActivityLog.ERROR, this, "Breaking response loop. IO Error occurred while sending file list back to client.");
						break;
					}
					fileCount++;

					// Report progress every 2000 files
					if ( (fileCount % 2000) == 0) {
						job.setStatus( "Action results sent for " + fileCount + " files from server to client");
						ActivityLog.log( ActivityLog.DEBUG, "InitialFolderResponseFromServer", "Total files sent to client: " + fileCount + ". " + "job#: " + jobNumber);
					}
				}
				i.close();
				st.close();

			} catch ( SQLException SQLException) {
				ActivityLog.log( ActivityLog.ERROR, this, SQLException.getMessage(), SQLException);
			}

		}

		ActivityLog.log( ActivityLog.DEBUG, "InitialFolderResponseFromServer", fileCount + " files sent back to client. job#: " + jobNumber);

		/*
		 * Records are only kept in the DB when it is enabled
		 */
		if ( !StaticConfig.getInstance().isRdbmsEnabled()) {
			return;
		}

		// Delete records
		Statement st = null;

		String sql = "delete from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND SEQNUM = " + sequenceNumber;

		try {
			long start = System.currentTimeMillis();
			st = getConnection().createStatement();
			int z = st.executeUpdate( sql);
			long end = System.currentTimeMillis();
			ActivityLog.log( ActivityLog.DEBUG, "InitialFolderResponseFromServer", "Removed " + z + " records in " + CommonUtils.formatDuration( end - start)
					+ " ms.");
			st.close();

		} catch ( Exception e) {
			ActivityLog.log( ActivityLog.ERROR, this, e.getMessage(), e);

		}
		} finally {
			// The cached connection goes back to the pool even when the delete fails.
			if ( connection != null) {
				ConnectionPool.getInstance().releaseConnection( connection);
			}
		}
	}

}
