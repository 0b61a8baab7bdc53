package com.velronia.syncrify.transfer;

import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.RepositoryUtil;
import com.velronia.syncrify.core.VersionCollector;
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
 * Used by Server to keeptrack of files that needs to be sent to client, deleted or downloaded, etc.
 * <p>Files are kept in a list in memory or, when RDBMS is enabled, in the ACTIVEFILES table.
 */
public final class FileHolderList extends ProtocolMessage {
	

	private static int jobCounter = 0;			// Used to create sequence numbers. Incremented in a synchronized block.
	private List activeFiles = new ArrayList(1000);
	private Connection connection2 = null;		// Obtained from the connection pool on first use.
	/**
	 * Together with jobNumber this scopes every ACTIVEFILES query and delete, so two lists for one
	 * job keep their rows apart only while the numbers differ.
	 */
	private int sequenceNumber = 0;				// Identifies the records of this instance in ACTIVEFILES.
	private File fileListFile = null;			// Temporary file holding the list of files coming from client.
	private int receivedCount = 0;
	
	public FileHolderList(int jobNumber) {
		super(jobNumber, 0L);
		// The lock is an interned string literal, so every FileHolderList instance shares it; the
		// sequence number is read inside the block.
		synchronized ("FileHolderList") {
			jobCounter++;
			sequenceNumber = jobCounter;
		}
	}
	
	/**
	 * With RDBMS enabled, each entry becomes its own insert and lands in the in-memory list only
	 * if that insert fails.
	 */
	private void addFiles(List list) {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			for ( int i=0; i<list.size(); i++)
				addFile(((ServerToClientFileInfo) list.get(i)));
		} else
			activeFiles.addAll(list);
	}
	
	/**
	 * Adds a file.
	 * @param sftfi
	 */
	public final void addFile(ServerToClientFileInfo sftfi) {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			try {
				ExACTIVEFILES rs = new ExACTIVEFILES(getConnection());
				rs.setAction(sftfi.getStatus());
				rs.setFileName(sftfi.getRelativePath());
				rs.setJobNumber(Integer.valueOf(jobNumber));
				rs.setSeqNum(this.sequenceNumber);
				rs.insert();
			}
			catch (Exception e) {
				// When the insert fails, the entry falls back to the in-memory list, so in RDBMS
				// mode a file can be held in either store.
				LoggingFW.log(40000, this, "Unable to insert an active file in DB. " + e.getMessage() + ". File name = "+ sftfi.getRelativePath() + ", job#: " +jobNumber, e);
				activeFiles.add(sftfi);
			}
		} else
			activeFiles.add(sftfi);
	}

	
	/**
	 * Walks through the folder on the server and compares the files with the files previously received from the client.
	 * For every file that exists on the server, but doesn't exist in the list of files
	 * sent by the client, an entry is added to the list that goes back to the client.
	 * <p>If deletion is requested, the files are marked for deletion on the client and removed on the server
	 * (or kept for the retention period). Otherwise, they are marked to be downloaded to the client.
	 * @param userId
	 * @param profileName
	 * @param repoPath
	 * @param j
	 * @param performDeletion 
	 * @throws IOException 
	 */
	public final void collectFileList(String userId, String profileName, String repoPath, Job j, boolean performDeletion) throws IOException {
		
		SyncManager syncManager = RegexUtil.createSyncManager();
		
		// Find the absolute location of the base location of files on the server
		File absoluteFile = syncManager.getAbsoluteFile(userId, profileName, repoPath, "" );
		
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, null);
		if (absoluteFile == null) {
			LoggingFW.log(40000, this, "User manager returned a null for: User ID: " + userId + ", profileName: " + profileName +", initialPath: "+ repoPath);
			return;
		}
		
		LoggingFW.log(10000, "InitialFolderResponseFromServer", "Total files when deleting: "+ activeFiles.size());
		
		// Sort the files received from client so they can be used with Java's Binary Search (O(log n))
		Collections.sort(activeFiles);
		
		if ( LoggingFW.isDebugEnabled("FileHolderList")) {
			LoggingFW.log(10000, "FileHolderList", "-----------------------------------------------------");
			LoggingFW.log(10000, "FileHolderList", "| Job number: "+ jobNumber);
			LoggingFW.log(10000, "FileHolderList", "| Total files: "+ countActiveFiles());
			LoggingFW.log(10000, "FileHolderList", "-----------------------------------------------------");
		}
		
		
		
		j.setStatusMessage("Collecting file list on server for " + (performDeletion ? "deletion." : "synchronization")); 
		
		// Write the file tree on the server to a temporary file and read it back one path at a time.
		File mirrorFile = FileLocator.getInstance().getTempFile("dof");
		
		DataOutputStream de = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mirrorFile)));
		// The tree goes to disk instead of memory, so a large repository is read back one readUTF
		// path at a time and the scan ends on EOFException.
		int totalFilesInMirrorFile = GenericUtils.writeFileTree(absoluteFile, RepositoryUtil.createBackupFilter(""), de, false);
		de.close();
		
		DataInputStream mirrorStream = new DataInputStream(new BufferedInputStream(new FileInputStream(mirrorFile)));
		
		
		LoggingFW.log(10000, "InitialFolderResponseFromServer", "Total files on server tree: "+ totalFilesInMirrorFile);
		// One instance is reused as the lookup key for every path, so only its relative path
		// matters here.
		ServerToClientFileInfo sftfi = new ServerToClientFileInfo();
		// The extra 1 skips the separator after the base path; with base "/r/u" (length 4),
		// "/r/u/a.txt" gives repoLen 5 and relative path "a.txt".
		int repoLen = absoluteFile.getAbsolutePath().length() + 1;
		
		// List of files to be sent back to client
		List listToClient = new ArrayList(10);
		String fullPath;
		
		/*
		 * "versionCollector" collects the deleted files that are kept for the retention period.
		 */
		long start = System.currentTimeMillis();
		VersionCollector versionCollector = new VersionCollector(jobNumber);
		
		
		int countedFiles = 0;
		while (true) {
			try {
				fullPath = mirrorStream.readUTF();
			} catch (EOFException e) {
				break;
			}
			// This skips paths no longer than the base, such as the base folder itself, that would
			// leave an empty or invalid relative path.
			if (null != fullPath && fullPath.length() >= repoLen) {
				countedFiles++;
				// Updating the status every 300 files keeps the job marked active on a long scan
				// without writing on each file.
				if ((countedFiles % 300) == 0) {
					j.setStatusMessage("Analyzed " + countedFiles + " of "+ totalFilesInMirrorFile +" files on the server.");
					j.setLastActivity(System.currentTimeMillis());
				}
					
				
				String relativePath = fullPath.substring(repoLen);
				sftfi.setRelativePath(relativePath);
				
				// A negative result means the client never listed this path, so the server copy is
				// either deleted or sent down.
				int index = findFileIndex(sftfi);
				if ( index < 0 ) {
					
					File f = new File(fullPath);
					if ( f.isFile()) {
						ServerToClientFileInfo fileInfo = new ServerToClientFileInfo();
						fileInfo.setRelativePath(relativePath);

						if ( performDeletion) {
							fileInfo.setStatus(4);		// delete on client
							if ( LoggingFW.isDebugEnabled("FileHolderList"))
								LoggingFW.log(10000, "FileHolderList", "Will delete " + relativePath + " ("+ index +")");
						} else {
							fileInfo.setStatus(5);		// download to client
							if ( LoggingFW.isDebugEnabled("FileHolderList"))
								LoggingFW.log(10000, "FileHolderList", "Will download to client: "+ relativePath);
						}
						listToClient.add(fileInfo);
						
						if ( performDeletion) {
							
							// Retention period in days
							int daysForDeleteRetention = (int) AppConfig.getInstance().getLongValue("deleteRetentionPeriod", 100);
							
							// The smaller of the global setting (100 days by default) and the
							// user's value wins.
							if ( userHolder.getDaysForDeleteRetention() < daysForDeleteRetention)	// if user's deletion retention is low, use that
								daysForDeleteRetention = userHolder.getDaysForDeleteRetention();
							
							// If there is no retention period, just delete the file.
							if ( daysForDeleteRetention <= 0) {
								recordSizeChange(f.length(), 0L);
								RepositoryUtil.deleteVersionFiles(f);
								f.delete();
							} else {
								versionCollector.add(f, daysForDeleteRetention);
							}
						}
					} else {
						File ifile = new File(fullPath);
						
						// If the file isn't a file, it could be an empty directory. If it is an empty directory, remove it
						if ( ifile.isDirectory()) {	
							// listFiles returns null on an I/O error, and then the folder is left
							// alone.
							File[] listOfFiles = ifile.listFiles();
							if ( listOfFiles != null) {
								if ( listOfFiles.length == 0) {
									ifile.delete();
								}
							}
						}
					}
				}
			}
		}
		
		// Queued retention entries are written only on close, so this must run before the method
		// returns.
		versionCollector.close();		// flush the remaining items
		
		long end = System.currentTimeMillis();
		long timeTakenInReconciliation = end - start; 
		LoggingFW.log(10000, "InitialFolderResponseFromServer", "It took "+ timeTakenInReconciliation + " ms. to search and delete.");
		
		
		// Add the list of new files to the existing list
		addFiles(listToClient);
		
		// Close resources
		mirrorStream.close();
		mirrorFile.delete();
	}

	/**
	 * @return
	 */
	private Connection getConnection() {
		if (connection2 != null)
			return connection2;
		try {
			connection2 = ConnectionPool.getInstance().getConnection();
			return connection2;
		}
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
	}
	
	private int countActiveFiles() {
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			// ACTION > 1 counts only entries that carry an action for the client, and this must
			// match the select in writeBody or the count sent ahead disagrees with the records
			// that follow.
			String sql = "select count(*) from ACTIVEFILES where JOBNUMBER = " + jobNumber + " and SEQNUM = " + this.sequenceNumber + " and ACTION > 1";
			try {
				
				Statement statement = getConnection().createStatement();
				ResultSet rs = statement.executeQuery(sql);
				rs.next();
				int totalFiles = rs.getInt(1);
				rs.close();
				statement.close();
				return totalFiles;
			} catch (Exception e) { 
				LoggingFW.log(40000, this, "Unable to get file count from DB. " + e.getMessage(),e); 
			} 
			
		} 
		return activeFiles.size();
	}	
	
	
	@Override
	protected final String getPayload() {
		return "";
	}
	
	@Override
	public final int getProtocolId() {
		return 10;
	}

	@Override
    public final void writeResponse(OutputStream out, int statusCode, String statusMessage) {
    	// n/a
    }
	
	@Override
	public final void handle(HttpServletRequest req, InputStream in, OutputStream out) {
		// n/a
	}	

	@Override
	protected final void readBody(InputStream in) throws IOException {
		
		// Number of records
		int recsToExpect = readInt(in);

		DataOutputStream d = null;
		
		// Read each record from the client and copy it to a temporary file.
		fileListFile = FileLocator.getInstance().getTempFile("flist");
		d = new DataOutputStream( new BufferedOutputStream(new FileOutputStream(fileListFile)));
		for ( int i=0; i<recsToExpect; i++) {
			ServerToClientFileInfo fileInfo = new ServerToClientFileInfo();
			fileInfo.readFrom(in);
    		receivedCount++;
    		fileInfo.writeTo(d);
    		addFile(fileInfo);
		}
		d.flush();
		d.close();
	}

	private int findFileIndex(ServerToClientFileInfo sftfi) {
	
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			try {
				ExACTIVEFILES rs = new ExACTIVEFILES(getConnection());
				// A positive return only signals "found" and is not a real index.
				if (rs.exists(new Integer(jobNumber), new Integer(this.sequenceNumber), sftfi.getRelativePath()))
					return 1;
				else
					return -1;
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
			// If the DB lookup fails, the file is treated as present so it is not removed.
			return 1;
		} else 
			return Collections.binarySearch(activeFiles, sftfi);

	}

	@Override
	protected final void setPayload(String payload) {
	}
	
	@Override
	protected final void writeBody(OutputStream out) {

		// The count is written before the records; the loop can stop early on an I/O error, which
		// leaves fewer records than announced.
		writeInt(out, countActiveFiles());
		
		String strEncodedFileSeparator = ActiveFileHolders.getInstance().getFileSeparator(jobNumber);
		boolean encoded = !GenericUtils.NONE.equals(strEncodedFileSeparator);
		int entries = 0;
		Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
		job.setStatusMessage("Preparing to send action results back to client");
		
		if (!StaticConfig.getInstance().isRdbmsEnabled()) {
			for ( int i=0; i<activeFiles.size(); i++) {
				((ServerToClientFileInfo) activeFiles.get(i)).writeEncoded(out, encoded);
			}
		} else {
			String sql = "select FILENAME, ACTION from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND SEQNUM = " + sequenceNumber + " AND ACTION > 1";
			try {
				LoggingFW.log(10000, "InitialFolderResponseFromServer", "Run SQL query to fetch files. job#: "+jobNumber);
				Statement statement = getConnection().createStatement();
				ResultSet rs = statement.executeQuery(sql);
				// One instance is reused for every row and written immediately.
				ServerToClientFileInfo fi = new ServerToClientFileInfo();
				while (rs.next()) {
					String fileName = rs.getString(1);
					int action = rs.getInt(2);
					fi.setStatus(action);
					fi.setRelativePath(fileName);
					if (!fi.writeEncoded(out, encoded)) {
						LoggingFW.log(40000, this, "Breaking response loop. IO Error occurred while sending file list back to client.");
						break;
					}
					entries++; 
					if (entries % 2000 ==0) {
						job.setStatusMessage("Action results sent for " + entries +" files from server to client");
						LoggingFW.log(10000, "InitialFolderResponseFromServer", "Total files sent to client: "+entries+". job#: "+jobNumber);
					}
				}
				rs.close();
				statement.close();
			}
			catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

		}
		LoggingFW.log(10000, "InitialFolderResponseFromServer", entries + " files sent back to client. job#: "+ jobNumber);
		
	
		// The rows are deleted once the list has been sent, and the pooled connection is always
		// released here, so this instance cannot be written twice.
		if (StaticConfig.getInstance().isRdbmsEnabled()) {
			String sql = "delete from ACTIVEFILES where JOBNUMBER = " + jobNumber + " AND SEQNUM = " + sequenceNumber;

			Statement statement;
			int count;
			try {
				long timeA = System.currentTimeMillis();
				statement = getConnection().createStatement();
				count = statement.executeUpdate(sql);
				long timeB = System.currentTimeMillis();
				LoggingFW.log(10000, "InitialFolderResponseFromServer", "Removed "+ count + " records in " + GenericUtils.formatDuration(timeB-timeA) +" ms.");
				statement.close();
			}
			catch (Exception e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			} finally {
				// Return to pool
				ConnectionPool.getInstance().releaseConnection(connection2);
			}
		} 
	}
}
