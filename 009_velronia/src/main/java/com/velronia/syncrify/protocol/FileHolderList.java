package com.velronia.syncrify.protocol;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.cache.DeleteManager;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.db.ExACTIVEFILES;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Holder for list of files and the actions to take on them.
 */

public final class FileHolderList extends ProtocolMessage {
	/**
	 * Shared across all instances. Together with the job number, it gives each list its own
	 * database rows.
	 */
	private static int instanceCount = 0;
	private List entries = new ArrayList(1000);
	private Connection dbConnection = null;
	private int sequenceNumber = 0;
	private File listFile = null;
	private int receivedCount = 0; // How many files were sent by the client. Mainly for debugging

	public FileHolderList(int jobNumber) {
		super(jobNumber, 0);
		
		// The number increments by 1 every time an instance is created
		// This sequence number is stored with each entry in the database.
		synchronized ("FileHolderList") {
			instanceCount++;	
			this.sequenceNumber = instanceCount;
		}
	}

	/** The file that holds the entries read from the stream, one "status|path" line each. */
	public final File getTempFile() {
		return this.listFile;
	}

	/** The number of entries read from the stream. */
	public final int getFileCount() {
		return this.receivedCount;
	}

	private void storeEntries(List entries) {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			for (int i = 0; i < entries.size(); i++) {
				addEntry((FileAction) entries.get(i));
			}
			return;
		} 
		
		// In memory the entries are only appended. deleteStaleFiles sorts them before it runs any
		// binary search.
		this.entries.addAll(entries);
		
	}
	
	/**
	 * Adds one entry to the list.
	 * @param fileAction
	 */
	public final void addEntry (FileAction fileAction) {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			try {
				ExACTIVEFILES ar = new ExACTIVEFILES(this.getConnection());
				ar.setAction(fileAction.getStatus());
				ar.setFileName(fileAction.getRelPath());
				ar.setJobNumber(Integer.valueOf(this.jobNumber));
				ar.setSequenceNumber(this.sequenceNumber);
				ar.insert();
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to insert an active file in DB. " + e.getMessage() + ". File name = " + fileAction.getRelPath() + ", job#: " + this.jobNumber, e); 
				// If the insert fails, the entry is kept in memory, so a single list can hold both
				// database rows and memory entries.
				this.entries.add(fileAction); // Save it in memory
			}
			
			
		} else {
			this.entries.add(fileAction);
		}
	}

	/*
	 * Function that deletes files and folders that are NOT in the list, but ARE on the server OR sets an appropriate action.  
	 */
	public final void deleteStaleFiles(String userId, String profileName, String clientIp, JobDataHolder job, boolean delete) throws IOException {
		SyncManager sm = RegexUtil.createSyncManager();
		File rootDir = sm.getAbsoluteFile(userId, profileName, clientIp, "");
		DefaultUserHolder user = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
		if (rootDir == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "User manager returned a null for: User ID: " + userId + ", profileName: " + profileName + ", initialPath: " + clientIp);
			return;
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "Total files when deleting: " + entries.size());
		// The sort is required because findEntry uses binarySearch on the in-memory list.
		Collections.sort(this.entries);

		if (LoggingFW.isDebugEnabled("FileHolderList")) {
			LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "-----------------------------------------------------");
			LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "| Job number: " + this.jobNumber);
			LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "| Total files: " + countEntries());
			LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "-----------------------------------------------------");
		}
		job.setLastStatus("Collecting file list on server for " + (delete ? "deletion." : "synchronization"));
		
		File fl = TempFileManager.getInstance().createTempFile("dof");
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fl)));
		// The server tree, minus deleted-version files, is written to a temporary file so that
		// memory use does not grow with the tree. The file is read back with readUTF until EOF.
		int totalOnServer = GenericUtils.writeFileList(rootDir, VersionManager2.deletedFileFilter(""), dos, false);
		dos.close();
		
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fl)));
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "Total files on server tree: " + totalOnServer);

		FileAction fa = new FileAction();
		// For example, the root "/repo/u" gives 8, so "/repo/u/a.txt" becomes "a.txt".
		int rootLength = rootDir.getAbsolutePath().length() + 1; // Plus one for the file separator after the root

		boolean scanning = true;
		int scannedCount = 0;
		
		List predefinedList = new ArrayList(10);

		long sTime = System.currentTimeMillis();
		DeleteManager dm = new DeleteManager(this.jobNumber);
		while(scanning) {
			String filePath = null;
			try {
				filePath = dis.readUTF();
			} catch (EOFException e) {
				break;
			}
			
			// The root itself and any shorter paths have no relative name and are skipped.
			if (filePath == null || filePath.length() < rootLength ) {
				continue;
			}
	
			scannedCount++;
			if (scannedCount % 300 == 0) {
				job.setLastStatus("Analyzed " + scannedCount + " of " +  totalOnServer + " files on the server." );
				job.setLastActivityTime(System.currentTimeMillis());
			}
			
			String shortName = filePath.substring(rootLength);
			fa.setRelPath(shortName);
	
			// A negative result means the client did not list this path. Paths the client did send
			// are left alone.
			int pos = findEntry(fa);
			if (pos < 0) {
				File file = new File(filePath);
				if (file.isFile()) {
					FileAction fac = new FileAction();
					fac.setRelPath(shortName);
					
					if (delete) {
						fac.setStatus(4);
						if (LoggingFW.isDebugEnabled("FileHolderList")) {
							LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "Will delete "  + shortName + " (" + pos + ")");
						}
					} else {
						fac.setStatus(5);
						if (LoggingFW.isDebugEnabled("FileHolderList")) {
							LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "Will download to client: " + shortName);
						}
					}
					predefinedList.add(fac);
					
					if (delete) {
						// Retention is the smaller of the configured value (default 100) and the
						// user's own setting. Zero or less deletes the file and its versions at
						// once. Otherwise the deletion is deferred through DeleteManager.
						int daysToRetainVersions = AppConfig.getInstance().getIntValue("deleteRetentionPeriod", 100);
						if (user.getDaysForDeleteRetention() < daysToRetainVersions) {
							daysToRetainVersions = user.getDaysForDeleteRetention();
						}

						
						if (daysToRetainVersions <= 0) {
							// Delete the file. Make sure to remove the entry from the version file
							
							recordSizeChange(file.length(), 0); // Record the size change for this folder
							VersionManager2.deleteVersions(file);
							file.delete();
						} else {
							dm.recordDeletion(file, daysToRetainVersions);
						}
					}
					
				} else if (file.isDirectory()){
					File[] files = file.listFiles();
					// A null listing, which means unreadable, leaves the folder in place.
					if (files != null && files.length == 0) { // Only an empty folder is deleted
						file.delete(); // Delete the folder
					}
				} 
			}
	
		}
		
		dm.closeWriter();
		long eTime = System.currentTimeMillis();
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "It took " + (eTime - sTime) + " ms. to search and delete.");
		
		// Actions for server-only files are added only after the scan, so the binary search never
		// sees an unsorted list while it runs.
		storeEntries(predefinedList);
		
		dis.close();
		fl.delete();

	}

	/**
	 * All operations to the database will be performed on this connection. The connection will be obtained from the Connection Pool. 
	 * <br>
	 * The connection is cached inside the instance and is released at the end of the operation. 
	 * @return
	 */
	private Connection getConnection() {
		// One connection is borrowed lazily and reused for every query. It is released only at the
		// end of writePayload.
		if (this.dbConnection != null) {
			return this.dbConnection ;
		}
		try {
			ConnectionPool cp = ConnectionPool.getInstance();
			this.dbConnection = cp.borrowConnection(null);
			return this.dbConnection;
			
		} catch (SQLException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e); 
		}
		return null;
	}

	/**
	 * Function that returns the number of files for which an action will be taken.
	 * @return
	 */
	private int countEntries() {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			// ACTION > 1 leaves out actions 0 and 1, so the count sent matches the rows that
			// writePayload streams.
			String qry = "select count(*) from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " and SEQNUM = " + this.sequenceNumber + " and ACTION > 1" ;
			try {
				Statement stmt = getConnection().createStatement();

				ResultSet rs = stmt.executeQuery(qry);
				rs.next();
				int ret = rs.getInt(1);
				rs.close();
				stmt.close();
				return ret;
				
				
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to get file count from DB. " + e.getMessage(), e); 
				
				// Return the size of the in memory array
				return this.entries.size(); // This could be 0 if the entries were indeed saved in DB or if no entries were to be saved
			}
		}
		return this.entries.size();
	}
	
	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode() {
		return 10;
	}

	public final void writeStatus(OutputStream out, int status, String statusMessage) {

	}

	public final void process(HttpServletRequest request, InputStream fromClient, OutputStream toClient) {
		// Not being used here.
	}

	/*
	 * Incoming data from client: the number of files followed by the file entries.
	 * The entries are written to a temporary file.
	 */
	protected final void readPayload(InputStream in) throws IOException {
		int totalFiles = readInt(in);
		this.listFile = TempFileManager.getInstance().createTempFile("flist");
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.listFile)));
		
		// Entries are stored on disk and are never added to the in-memory list here.
		for (int i = 0; i < totalFiles; i++) {
			FileAction fa = new FileAction();
			fa.readFrom(in);
			this.receivedCount++;
			fa.writeStatusUtf(dos);
		}
		dos.flush();
		dos.close();
	}

	/**
	 * Function that returns a negative value if the entry does not exist.
	 * @param predicate
	 * @return a negative value if the entry was not found
	 */
	private int findEntry(FileAction predicate) {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			try {
				ExACTIVEFILES ar = new ExACTIVEFILES(this.getConnection());
				// Any value zero or above counts as found, so 1 only means the entry exists.
				if(ar.exists(new Integer(this.jobNumber), new Integer(this.sequenceNumber), predicate.getRelPath())) {
					return 1;
				}
				return -1;
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e );

				// There was an exception. Treat the entry as present so the file is kept
				return 0;
			}
		} 

		return Collections.binarySearch(this.entries, predicate);
	}

	/**
	 * The server does not receive/set payload. This method is left to satisfy the pre-requisite to implement an abstract method.
	 * @param payload
	 */
	protected final void setPayload(String payload) {
		
	}

	/**
	 * This method writes the payload to the output stream. Only entries with an action greater than 1 are sent when the
	 * entries are stored in the database.
	 * @param out Stream to which the data (list of files) is written
	 */
	protected final void writePayload(OutputStream out) throws IOException {
		try {
		// Note that it is possible that the number of FileAction objects are less than those received. 
		// As a result send correct number of file actions
		int count = countEntries();
		// The count is written before the entries. The database loop can stop early on a write
		// error, leaving fewer entries than announced.
		writeInt(out, count); // Number of files

		String expectedRootFolder = JobRegistry.getInstance().getClientPathSeparator(this.jobNumber);
		String fileSepChar = GenericUtils.FILE_SEPARATOR;
		boolean appendTheExtraFileSep = !fileSepChar.equals(expectedRootFolder);
		
		int totalFiles = 0;
		JobDataHolder data = JobRegistry.getInstance().getJobIfNotExpired(this.jobNumber);
		data.setLastStatus("Preparing to send action results back to client");
		
		// Send the data from memory or from the database
		if (!StaticConfig.getInstance().isRdbmsEnabled()) {
			for (int i = 0; i < entries.size(); i++) {
				FileAction fa = (FileAction) entries.get(i);
				fa.writeWithEncoding(out, appendTheExtraFileSep);
			}
		} else {
			String qry = "select FILENAME, ACTION from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " AND SEQNUM = " + this.sequenceNumber + " AND ACTION > 1";
			try {
				LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "Run SQL query to fetch files. job#: " + this.jobNumber );
				Statement stmt = getConnection().createStatement();
				
				ResultSet rs = stmt.executeQuery(qry);
	
				FileAction fa = new FileAction();
				boolean success = true;
				while (rs.next()) {
					String fileName = rs.getString(1);
					int action = rs.getInt(2);
					
					fa.setStatus(action);
					fa.setRelPath(fileName);
					success = fa.writeWithEncoding(out, appendTheExtraFileSep);
					if (!success) {
						LoggingFW.log(LoggingFW.ERROR, this, "Breaking response loop. IO Error occurred while sending file list back to client."); 
						break;
					}
					totalFiles++;

					if (totalFiles % 2000 == 0) {
						data.setLastStatus("Action results sent for " + totalFiles + " files from server to client");
						LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "Total files sent to client: " + totalFiles + ". job#: " + this.jobNumber);
					}
					
					
				}
	
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e); 
			}
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", totalFiles + " files sent back to client. job#: " + this.jobNumber);
		
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			// The rows for this job and sequence are removed after sending, and the finally block
			// returns the cached connection whatever happens.
			String qry = "delete from ACTIVEFILES where JOBNUMBER = " + this.jobNumber + " AND SEQNUM = " + this.sequenceNumber ;
			try {
				long sTime = System.currentTimeMillis(); 
				Statement stmt = getConnection().createStatement();
				int del = stmt.executeUpdate(qry);
				long eTime = System.currentTimeMillis();
				LoggingFW.log(LoggingFW.DEBUG, "InitialFolderResponseFromServer", "Removed " + del + " records in " + GenericUtils.formatDuration(eTime - sTime) + " ms.");
				stmt.close();
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}
		} finally {
			if (this.dbConnection != null) {
				ConnectionPool.getInstance().releaseConnection(this.dbConnection);
			}
		}
	}

}
