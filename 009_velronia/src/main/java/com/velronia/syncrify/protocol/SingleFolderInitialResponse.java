package com.velronia.syncrify.protocol;

import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.cache.DeleteManager;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.ServerSideFolderCache;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Response for a single folder. Holds the list of entries sent by the client
 * and the actions computed on the server for files that exist only on the
 * server, and sends the results of the selected entries back to the client.
 */
public final class SingleFolderInitialResponse extends ProtocolMessage {
	
	private List entries = new ArrayList(1000);
	private int folderStatus = 0;
	private File tempFile = null;
	private boolean dirty = false; // will be true if file on the server had to be deleted
	
	private long retentionExpiry = 0; // time in millis at which deleted files from the server can be deleted permanently
	
	/**
	 * Main constructor used by the server side to build the response message before sending back to the client.
	 * 
	 * @param jobNumber number of the job this message belongs to
	 */
	public SingleFolderInitialResponse(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}
	
	public final void addEntry(FileAction fa) {
		entries.add(fa);
	}
	
	/**
	 * Determines the status of the given folder on the server, which is later
	 * sent back to the client.
	 */
	public final void updateFolderStatus(JobDataHolder job, String userID, 
			String profileName, String subDirectory, boolean emptyOnly) {
		File subDir = null;
		
		//
		// Determine if the subdirectory exists in the user's profile directory
		//
		if ( (subDir = RegexUtil.createSyncManager().getAbsoluteFile(userID, profileName, subDirectory, "") ) == null) {
			folderStatus = 2;
			return;
		}
		
		if ( job.getClientBuild() >= 744) { // builds 744 and later understand the deleted folder status
			if (subDir.exists()) {
				folderStatus = 1;
			} else {
				folderStatus = 2;
			}
		} else {
			if (subDir.exists() || emptyOnly) {
				folderStatus = -1;
			} else {
				LoggingFW.log(LoggingFW.WARN, this, "A directory is removed from the server, but exists on client. " +
						"Client is using an older build (" + job.getClientBuild() +
						") and therefore, this folder won't be deleted from the client's end. UserID: " + 
						userID + ", profile: " + profileName);
				folderStatus = -1;
			}
		}
	}

	/**
	 * Compares the files on the server folder with the entries sent by the
	 * client and adds an action for every file found only on the server.
	 *
	 * @throws IOException
	 */
	public final void buildSyncList(String userName, 
			String profileName, 
			String remainingPath,
			JobDataHolder job,
			boolean deleteMode) throws IOException {
		
		//
		// rootDir is the complete path to the file belonging to userid.
		//
		SyncManager sm = RegexUtil.createSyncManager();
		File rootDir = sm.getAbsoluteFile(userName, profileName, remainingPath, "");
		DefaultUserHolder dUser = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
		
		//
		// See whether the base directory exists
		//
		if (rootDir == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "User manager returned a null for: " + 
					"User ID: " + userName + ", profileName: " + 
					profileName + ", initialPath: " + remainingPath);
			return;
		}
		else {
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", 
					"Total files when deleting: " + entries.size());
		}
		
		//
		// At this point, we have complete path to the root directory in the
		// server and we are given a list of relative paths that represent what
		// user wants to synchronize. Now, we need to: 1. Gather complete list
		// of files from the root directory 2. Remove elements from this list
		// that were given to us 3. That will be left with a list of files that
		// exist in the root but not in the list given to us. Mark those files
		// for deletions. OK, let's get started.
		//
		
		//
		// Create a sorted list of files specified by client so we can narrow
		// the list of files from the server directory
		//
		Collections.sort(entries);
		
		if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "-----------------------------------------------------");
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "| Job number: " + jobNumber);
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "| Total files: " + countSelected() );
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "-----------------------------------------------------");
		}
		
		job.setLastStatus("Collecting file list on server for " + (deleteMode ? "deletion." : "synchronization"));
		
		//
		// Get the directory listing and write it to a temporary file
		//
		File tempFile = File.createTempFile("dof", null);
		DataOutputStream dos = new DataOutputStream (new BufferedOutputStream(new FileOutputStream(tempFile)));
		int total = writeTree(rootDir, VersionManager2.deletedFileFilter(""), dos);
		dos.close();
		
		//
		// Open the file for read
		//
		DataInputStream dis = new DataInputStream( new BufferedInputStream(new FileInputStream(tempFile)));
		LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "Total files on server tree: " + total);
		
		// One reusable search key. entries was sorted above, and binarySearch below needs that
		// sort order to stay valid during the loop.
		FileAction targetFile = new FileAction();
		
		// Root path length plus one separator. For a root "/data/u" (7 chars) this is 8, so
		// "/data/u/a.txt" yields "a.txt". Paths shorter than this are skipped.
		int length =  rootDir.getAbsolutePath().length() + 1;
		String fullPathName;
		int count = 0;
		List deleted = new ArrayList(10);
		long start =System.currentTimeMillis();
		
		//
		// Keep track of new deletions
		//
		DeleteManager deleteManager = new DeleteManager(jobNumber);
		
		//
		// Read the listing back and compare each entry with the client's list
		//
		while (true) {
			try {
				// The loop ends only when readUTF throws EOFException at the end of the listing.
				fullPathName = dis.readUTF();
				
				if (fullPathName == null || fullPathName.length() < length)
					continue;
				
				count++;
				
				//
				// Let the GUI know the progress
				//
				if ( (count % 300) == 0) {
					// Progress is updated every 300 entries. For 900 files that is three updates,
					// at 300, 600 and 900. The activity time is refreshed as well, so a long scan
					// keeps the job active.
					job.setLastStatus("Analyzed " + count + " of " + total + " files on the server.");
					job.setLastActivityTime( System.currentTimeMillis());
				}
	
				// Only the file name is compared, because writeTree lists the direct children of
				// rootDir.
				String rp = new File(fullPathName).getName();
				targetFile.setRelPath(rp);
				
				//
				// Is this file even listed in the directory listing we got from the Client?
				//
				int retval = Collections.binarySearch(entries, targetFile);
				if(retval == -12345678) {
					LoggingFW.log(LoggingFW.DEBUG, this, entriesAsText());
				}
				
				// A negative result means the client did not list this entry.
				if (retval < 0) {
					
					File file = new File(fullPathName);
					String relativePath = file.getAbsolutePath().substring(length);
					
					//
					// If we are here, there is no match
					//
					if (file.isFile()) {
						
						//
						// The file exists only on the server: mark it for deletion
						// in deletion mode, otherwise for download to the client
						//
						FileAction fa = new FileAction();
						fa.setRelPath(targetFile.getRelPath());
						if (deleteMode) {
							fa.setStatus(4);
							if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
								LoggingFW.log(LoggingFW.DEBUG, 
										"SingleFolderInitialResponseS2C", "Will delete " + targetFile.getRelPath() + " (" + retval + ")");
							}
						} 
						else {
							fa.setStatus(5);
							if (LoggingFW.isDebugEnabled("SingleFolderInitialResponseS2C")) {
								LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "Will download to client: " + targetFile.getRelPath());
							}
						}
						// Server-only actions are collected apart and added to entries after the
						// loop, so the list stays sorted while it is being searched.
						deleted.add(fa);
						
						//
						// Delete the file, honoring the retention period
						//
						if (deleteMode) {
							deleteRetained(dUser, deleteManager, file, profileName, remainingPath, relativePath);
						}
					} 
					
					else if (file.isDirectory()) {
						
						// Directory in the server that doesn't exist in the client.
						// In deletion mode, delete it and mark it as deleted, otherwise
						// mark it for download to the client.
						if (deleteMode) {
							deleteRetained(dUser, deleteManager, file, profileName, remainingPath, relativePath);
							FileAction fa = new FileAction();
							// Directories get a trailing "/" in their relative path, in both
							// modes.
							fa.setRelPath(file.getName() + "/");
							fa.setStatus(4);
							deleted.add(fa);
						} 
						
						else {
							FileAction fa = new FileAction();
							fa.setRelPath(targetFile.getRelPath() + "/");
							fa.setStatus(5);
							deleted.add(fa);
						}
					}
				}

			} catch (EOFException eof) {
				break;
			}
		}
		
		// The delete manager is closed once, after every deletion has been recorded.
		deleteManager.closeWriter();
		long end = System.currentTimeMillis();
		LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "It took " + (end - start) + " ms. to search and delete.");
		entries.addAll(deleted);
		dis.close();
		tempFile.delete();
	}
	
	/**
	 * Counts entries marked changed. writePayload sends this count first, then exactly those
	 * entries.
	 */
	private int countSelected() {
		int sel = 0;
		for (int i = 0; i < entries.size(); i++) {
			FileAction fa = (FileAction)  entries.get(i); 
			if (fa.isChanged()) {
				sel++;
			}
		}
		return sel;
	}
	
	private String entriesAsText() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			sb.append(((FileAction)entries.get(i)).getRelPath() );
			sb.append("\r\n");
		}
		return sb.toString();
	}

	public final List getEntries() {
		return entries;
	}

	/**
	 * @return The status for the folder sent by the server, or -1 for older protocol versions
	 */
	public final int getFolderStatus() {
		return folderStatus;
	}
	
	/**
	 * Writes the absolute path of every entry in the given directory to the
	 * stream.
	 * 
	 * @return number of paths written
	 */
	private int writeTree(File dir, FilenameFilter filter, DataOutputStream dos) throws IOException{
		// Lists only the direct children, not subfolders' contents. A non-directory or a null
		// listing gives 0.
		File[] fileList;
		int total = 0;
		// List out the children of the directory
		if (dir.isDirectory()) {
			
			if (filter == null) {
				fileList = dir.listFiles();
			} else {
				fileList = dir.listFiles(filter);
			}
			
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					String path = fileList[i].getAbsolutePath();
					LoggingFW.log(LoggingFW.DEBUG, this, "Child[" + i + "] " + path);
					dos.writeUTF(path);
					total++;
				}
				return total;
			}
		}
		
		return total;
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 23;
	}
	
	/**
	 * Server does not expect any status, don't do anything
	 */
	@Override
	public final void writeStatus(OutputStream os, int status, String message) {}
	
	/**
	 * Client does not expect any request to be received from the server, do nothing.
	 */
	@Override
	public final void process(HttpServletRequest httpReq, InputStream is, OutputStream os) {}

	/**
	 * Returns true of the file in the profile tree on
	 * the server needed to be deleted because client
	 * deleted them.
	 */
	public final boolean isDirty() {
		return dirty;
	}
	
	@Override
	protected final void readPayload(InputStream is) throws IOException {
		// Wire order is entry count, then folder status only for client version 744 and later,
		// then the entries. For older clients the status is fixed at -1.
		int size = readInt(is);
		if (clientVersion >= 744) {
			folderStatus = readInt(is);
			LoggingFW.log(LoggingFW.DEBUG, "SingleFolderInitialResponseS2C", "Just read: " + folderStatus + " for folderStatus");
		} else {
			folderStatus = -1;
		}
		// Each entry is also copied to a temp file, which is deleted right after. The in-memory
		// list is what remains.
		tempFile = TempFileManager.getInstance().createTempFile("flist");
		DataOutputStream dos = new DataOutputStream (new BufferedOutputStream(new FileOutputStream(tempFile)));
		
		//
		// Read the entries and copy each of them to the temporary file
		//
		for (int i = 0; i < size; i++) {
			FileAction fa = new FileAction();
			fa.readFrom(is);	
			entries.add(fa);
			fa.writeStatusUtf(dos);
		}
		
		dos.flush();
		dos.close();
		
		if ( !tempFile.delete() )
			LoggingFW.log(LoggingFW.WARN, this, "Unable to delete a temporary file: " + tempFile.getAbsolutePath());
	}
	
	public final void markDirty(boolean value) {
		dirty = true;
	}

	@Override
	protected final void setPayload(String prop){}
	
	@Override
	protected final void writePayload (OutputStream os) throws IOException {
		
		//
		// Total number of selected files
		//
		int selected = countSelected();
		
		// The folder status follows only when it is 1 or 2. An unset status of 0 is logged, and -1
		// from older builds is not written, so those clients read the count followed directly by
		// the entries.
		writeInt(os, selected);
		
		//
		// Instruct the client what should be done with this folder
		// (1 = exists, 2 = deleted)
		//
		if (folderStatus == 0) {
			LoggingFW.log(LoggingFW.ERROR, this, "folderStatus is set to FSTAT_UNKNOWN");
		} else if (folderStatus == 2 || folderStatus == 1) {
			writeInt(os, folderStatus);
		}
		
		//
		// Find separator for the job to be used on the client
		//
		boolean useServerSep  = !GenericUtils.FILE_SEPARATOR.equals( JobRegistry.getInstance().getClientPathSeparator(jobNumber));
		
		//
		// Find the job so we can locate the characteristics of the job and
		// display its status
		//
		JobDataHolder jobDH = null;
		
		if ((jobDH = JobRegistry.getInstance().getJobIfNotExpired(jobNumber)) == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Job number: " + jobNumber + ", not found in server's memory. " +
					JobRegistry.getInstance().getActiveJobList());
		}
		if (jobDH != null) {
			jobDH.setLastStatus("Preparing to send action results back to client. Total files: " + entries.size() );
		}
		
		//
		// Send the result of every selected entry back to the client
		//
		
		for (int i = 0; i < entries.size(); i++) {
			
			// Only changed entries are written, matching the count sent first.
			if ( ((FileAction)entries.get(i)).isChanged()) {
				((FileAction)entries.get(i)).writeWithEncoding(os, useServerSep);
			}
			
			// Progress is updated every 500 entries starting at index 0. With 1200 entries the
			// updates read 1, 501 and 1001 of 1200 sent.
			if (i % 500 == 0 && jobDH != null) {
				jobDH.setLastStatus("Sending action results to client. " + (i+1) + " of " + entries.size() + " sent.");
			}
		}
		
		LoggingFW.log(LoggingFW.DEBUG,
				"SingleFolderInitialResponseS2C",  "0" + " files sent back to client. " +
				"job#: " + jobNumber);
	}
	
	public final long getRetentionExpiry() {
		return retentionExpiry;
	}

	/**
	 * The retention used is the smaller of the user's days and the global "deleteRetentionPeriod"
	 * (default 100).
	 */
	private void deleteRetained(DefaultUserHolder dUser, DeleteManager deleteManager,
			File file, String profileName, String remainingPath, String relativePath) {
		
		AppConfig ac = AppConfig.getInstance();
		int retentionPeriodGlobal = ac.getIntValue("deleteRetentionPeriod", 100);
		int retentionPeriod;
		
		if (dUser.getDaysForDeleteRetention() < retentionPeriodGlobal) {
			retentionPeriod = dUser.getDaysForDeleteRetention();
		} else {
			retentionPeriod = retentionPeriodGlobal;
		}
		
		// At zero or below, the file or folder is removed now and the response marked dirty.
		// Otherwise the deletion is recorded and the expiry moves out by retention + 1 days. For
		// 30 days that is 31 × 86,400,000 = 2,678,400,000 ms, more than an int holds, hence the
		// 1000L.
		if (retentionPeriod <= 0) {
			if (file.isFile()) {
				
				// The size is read before deletion, and the change is recorded as going to 0.
				recordSizeChange(file.length(), 0);
				
				VersionManager2.deleteVersions(file);
				file.delete();
			} else if (file.isDirectory()) {
				
				recordSizeChange(FileCipher.directorySize(file, null), 0);
				
				GenericUtils.deleteRecursively(file);
				// Only removed directories are added to the folder cache.
				ServerSideFolderCache.getInstance().addEntry(jobNumber, dUser.getLogin(), profileName, remainingPath, relativePath);
			}
			dirty = true;
		} 
		
		else {
			///  1000 milliseconds in a second
			////// 60 seconds in a minute
			/////// 60 minutes in an hour
			//////24 hours in a day
			retentionExpiry = System.currentTimeMillis() + 
					(1000L * 60 * 60 * 24 * (retentionPeriod + 1));

			deleteManager.recordDeletion(file, retentionPeriod);
		}
	}

}
