/*
 * Carries a full folder listing from client to server and drives the server's sync decisions. On
 * the client, writePayload sends flags and account fields, then walks rootFolder recursively,
 * writing one entry per file and a closing entry. On the server, readPayload takes the same header
 * fields. process then checks the job and the repository path, and readFileList turns each
 * incoming entry into a FileAction inside a FileHolderList. If reading took under a minute, the
 * client build is older than 424, or async listing is disabled, processFolderRequest deletes stale
 * files and sends the list back on this call. Otherwise a polling response goes out and a
 * FileListBuilder thread does the rest.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.FilterParser;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ReportLine;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class InitialFolderRequest extends ProtocolMessage {

	/**
	 * Bit mask: value 1 turns on deletion of stale server files and value 2 a second pass with
	 * delete off, both in processFolderRequest.
	 */
	private int flags;
	private File rootFolder; 
	private String userId;
	private String displayName;
	private String password;
	private String profileName;
	private String filterSpec;
	/**
	 * Holds absolute path strings; writeEntries skips a child only when its getAbsolutePath equals
	 * an entry exactly, and a skipped directory is not descended.
	 */
	private List excludedPaths = new ArrayList();

	/**
	 * Gathers a ReportLine with status 6 for each folder writeEntries could not list; the walk
	 * goes on after each one.
	 */
	private List errors = new ArrayList();
	
	public InitialFolderRequest(int jobNumber) {
		super(jobNumber, 0);
	}

	/**
	 * Bits only accumulate here; readPayload replaces the whole value.
	 */
	public final void addFlags(int newFlags) {
		this.flags = this.flags | newFlags;
	}
	
	// Paths to leave out of the file list
	public final void addExcludedPaths(Collection theExcludes) {
		if (theExcludes != null) {
			this.excludedPaths.addAll(theExcludes);
		}
	}	

	/**
	 * A null or empty title falls back to getDisplayName(null, root).
	 */
	public final void setDisplayName(File root, String title) {

		if (title == null || title.length() == 0) {
			displayName = getDisplayName(null, root);			
		} else {
			displayName = title;
		}
	}

	public final List getErrors() {
		return this.errors;	
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 9;
	}
	

	/*
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#process(javax.servlet.http.HttpServletRequest, java.io.InputStream, java.io.OutputStream)
	 */
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) throws IOException {
		// Get job data from job registry to verify whether the job is valid or not
		JobDataHolder data = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		// An unknown or expired job gets an ErrorResponse with code 3, and no file entries are
		// read from the stream.
		if (data == null) {
			ErrorResponse resp = new ErrorResponse(jobNumber, 0);
			resp.setCodeAndMessage(3, "Invalid Job ID");
			resp.send(out);
			return; // Do not continue
		}

		// Verify that the user's repository path on the server is valid
		SyncManager sm = RegexUtil.createSyncManager();
		// The probe name only tests that the path resolves; a null result means the user's
		// repository cannot be located.
		File file = sm.getAbsoluteFile(userId, profileName, displayName, "testFile.dat");
		
		if (file == null) {
			ErrorResponse resp = new ErrorResponse(jobNumber, 0);
			resp.setCodeAndMessage(3, "User respository path on the server is invalid. Refer to server log for details.");
			resp.send(out);
			return; // Do not continue
		}
		
		long startTime = System.currentTimeMillis();
		// The read is timed, and its duration decides below between the synchronous and
		// asynchronous paths.
		FileHolderList fileHolderList = readFileList(in, data);
		JobRegistry.getInstance().touchJob(jobNumber);
		
		long endTime =  System.currentTimeMillis();
		
		// Switch to asynchronous mode if reading the file list took at least a minute and the client build supports it
		if ((endTime - startTime ) < 60*1000 || data.getClientBuild() < 424 || AppConfig.getInstance().getBooleanValue("disableAsyncFileListing")) {
			processFolderRequest(out, data, fileHolderList);
			return;
		}
		
		LoggingFW.log(LoggingFW.DEBUG, this, "Handling file list asynchronously. Client build number: " + data.getClientBuild());
		data.setScanning(false);
		File listFile = TempFileManager.getInstance().createTempFile("flist");
		data.setSourceDir(listFile.getAbsolutePath());
		data.setScanning(false);
		// The polling response with protocol 10 is sent before the builder thread starts, so the
		// client is answered at once and this method returns while FileListBuilder works on
		// listFile and the list read above.
		AsyncPollingResponse resp = new AsyncPollingResponse(jobNumber, 0);
		resp.setProtocol(10);		
		resp.resetDone(false);
		resp.setFileName("Analyzing files that needs to be deleted on the server.");
		resp.send(out);
		
		FileListBuilder filesBuilder = new FileListBuilder(this, listFile, data, fileHolderList) ;
		Thread th = new Thread(filesBuilder);
		th.start();
		
	}

	/**
	 * Reads the file list sent by the client and determines the action for each file.
	 * 
	 * @param in Stream from which the file list is read
	 * @param data Job data
	 * @return List of actions for the received files
	 */
	private FileHolderList readFileList(InputStream in, JobDataHolder data) throws IOException {
		FileHolderList fileHolderList = new FileHolderList(jobNumber);
		String clientFileSeparator = data.getClientFileSeparator();
		int timeZoneOffset = data.getTimeZoneOffset();
		// The changed-file counter restarts for each list and is raised below for each entry whose
		// action status is 0, 2, 3 or 5.
		data.resetChangedFiles();
		// Path separators are converted only when the client's file separator differs from the
		// server's.
		boolean convertSeparators = !GenericUtils.FILE_SEPARATOR.equals(clientFileSeparator);
		int analyzedCount = 0;
		long sTime = System.currentTimeMillis();
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", "File handling started. job#: " + jobNumber);
		// Set to true only after the end marker is read; an exception from readFrom leaves it
		// false.
		data.setFileListReceived(false);
		data.setLastStatus("Reading file list from client");
		// Root of the user's repository; when it is null the containment check below is skipped.
		File userRootDir = RegexUtil.createSyncManager().getAbsoluteFile(userId, profileName, displayName, "");
		while (true) {
			FileEntry entry = new FileEntry();
			entry.readFrom(in, convertSeparators);
			// An entry with size -1 and last modified time 0 marks the end of the list
			if (entry.getSize() == -1 && entry.getLastModified() == 0) {
				break;
			}
			
			FileAction fa = new FileAction();
			applyThrottling(entry.getPath());
			fa.setRelPath(entry.getPath());
			SyncManager sm = RegexUtil.createSyncManager();
			File serverFile = sm.getAbsoluteFile(userId, profileName, displayName, entry.getPath());
			// e.g. an entry "../other/a.txt" that resolves outside the root is logged and dropped,
			// so it gets no action, no count and no list entry.
			if (userRootDir != null && !isWithinDirectory(userRootDir, serverFile)) {
				LoggingFW.log(LoggingFW.WARN, this, "Ignoring file outside of the user repository: " + entry.getPath() + ". job#: " + jobNumber);
				continue;
			}
			// The size is taken before determineSyncAction because that call may remove the server file.
			// A file that had content and is now gone is recorded as a drop to 0.
			long oldSize = serverFile.exists() ? serverFile.length() : 0;
			fa.determineSyncAction(serverFile, entry, timeZoneOffset, hasFlag(2), data.getCompareMode(), data.getCompareOptions(), data.getCompareFlags(), false, false);
			if (oldSize > 0 && !serverFile.exists()) {
				recordSizeChange(oldSize, 0);
			}
			if (LoggingFW.isDebugEnabled("FileHolderList")) {
				LoggingFW.log(LoggingFW.DEBUG, "FileHolderList", "Action for: " + serverFile.getAbsolutePath() + " (" + fa.describeStatus() + "). PR = " + profileName + ", IP = " + displayName + ", FN = " + entry.getPath());
			}
			analyzedCount++;
			// Status and log are updated every 2000 entries, e.g. at 2000, 4000 and 6000.
			if (analyzedCount % 2000 == 0) {
				if (data != null) {
					data.setLastStatus("Reading file list from client. " + analyzedCount + " files analyzed so far.");
				}
				LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", analyzedCount + " files analyzed so far. job#: " + jobNumber);
			}
			if (fa.getStatus() == 3 || fa.getStatus() == 5 || fa.getStatus() == 2 || fa.getStatus() == 0) {
				data.incrementChangedFiles();
			}
			fileHolderList.addEntry(fa);
		}
		data.setFileListReceived(true);
		long eTime = System.currentTimeMillis();
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", "File handling completed in " + (eTime - sTime) + " ms. job#: " + jobNumber);
		return fileHolderList;
	}
	
	void processFolderRequest(OutputStream out, JobDataHolder data, FileHolderList fileHolderList) throws IOException {
		JobRegistry.getInstance().touchJob(jobNumber);
		// Deletion runs only when the whole file list arrived (setFileListReceived, read through
		// isCancelled) and flag 1 is set. Flag 2 runs its own
		// pass after this one, with delete set to false.
		if(data.isCancelled() && hasFlag (1)) {
			data.setLastStatus("Deleting older files from the server.");
			LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", "About to delete older files... job#: " + jobNumber );
			fileHolderList.deleteStaleFiles(userId, profileName, displayName, data, true);
		}
		
		JobRegistry.getInstance().touchJob(jobNumber);
		if (!data.isCancelled()) {
			LoggingFW.log(LoggingFW.WARN, this, "Server was not able to receive the entire file list. Skipping deletion as a result.");
		}
		
		if(hasFlag (2)) {
			data.setLastStatus("Synchronizing folder files from the server.");
			LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", "About to synchronize folders... job#: " + jobNumber );
			fileHolderList.deleteStaleFiles(userId, profileName, displayName, data, false);
		}
		
		JobRegistry.getInstance().touchJob(jobNumber);
		LoggingFW.log(LoggingFW.DEBUG, "InitialFolderRequestFromClient", "Sending data back to client... job#: " + jobNumber );
		// Each touchJob call between the long steps keeps the job alive while deletion and
		// sending run.
		fileHolderList.send(out);
		
		JobRegistry.getInstance().touchJob(jobNumber);
	
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first; the added separator keeps
	 * "/data/u" from matching "/data/u2/x", while "/data/u/x" and "/data/u" itself pass. An
	 * IOException from getCanonicalPath reaches the caller.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * True only when every bit of flag is set in flags; e.g. flags 3 passes both hasFlag(1) and
	 * hasFlag(2), flags 2 only the second.
	 */
	private boolean hasFlag (int flag) {
		if ((flags & flag) == flag) {
			return true;
		} 
		return false;
	}

	/**
	 * Delays processing of specially named test files when the system property "velronia.apply.throttling" is set.
	 * @param filename
	 */
	private static void applyThrottling(String filename) {
		if (filename == null) return;
		if (System.getProperty("velronia.apply.throttling") == null) return;
		// An interrupt ends the wait early and processing goes on without error.
		try {
			if (filename.endsWith("SleepingBeautyFor1Min.dat")) {
				Thread.sleep(1000*60);
			} else if (filename.endsWith("SleepingBeautyFor1Sec.dat")) {
				Thread.sleep(1000);
			} else if (filename.endsWith("SleepingBeautyFor10Sec.dat")) {
				Thread.sleep(10 * 1000);
			} else if (filename.endsWith("SleepingBeautyFor10Min.dat")) {
				Thread.sleep(10*1000*60);
			}
		} catch (InterruptedException e) {
			//
		}
	}

	/**
	 * Reads the six header fields in the same order writePayload writes them; the file entries
	 * that follow are not read here but by readFileList from the stream given to process.
	 */
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		
		this.flags = readInt(in);
		this.userId = readString(in);
		this.password = readString(in);
		this.profileName = readString(in);
		this.displayName = readString(in);
		this.filterSpec = readString(in);
	}

	/**
	 * Options are ignored for this message.
	 */
	@Override
	protected final void setPayload(String options) {}
	
	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setFilterSpec(String filterSpec) {
		this.filterSpec = filterSpec;
	}

	public final void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Writes the header fields, then one entry per file under rootFolder, then a closing entry
	 * with an empty name, sequence -1 and date 0; rootFolder must be set before this runs.
	 */
	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		writeInt(out, this.flags);
		writeString(out, this.userId);
		writeString(out, this.password);
		writeString(out, this.profileName);		
		writeString(out, this.displayName);		
		writeString(out, this.filterSpec);
		
		
		// At this point, we want to send back the list of all the files and folders
		// in the specified directory. That is recursively
		
		int offSet;
		// A root directory's path already ends in a separator, so the offset is one shorter; with
		// "/home/u" (length 7) a child "/home/u/a.txt" becomes "a.txt" via substring(8), and with
		// "C:\" (length 3, offset 2) "C:\a.txt" becomes "a.txt" via substring(3).
		if (CommonUtils.isRootDirectory(rootFolder)) {
			offSet = this.rootFolder.getAbsolutePath().length() - 1;
		} else {
			offSet = this.rootFolder.getAbsolutePath().length();
		}
	
		PatternFilenameFilter filter = null; 
		if (filterSpec != null && filterSpec.length() > 0) {
			// The filter is applied to every listing, directories included, so a folder it rejects
			// is not descended.
			filter = new FilterParser().buildFilter(filterSpec, 3);
		}

		writeEntries(offSet, out, this.rootFolder, filter);

		if (progressListener != null) {
			progressListener.onMessage("File list is ready to be sent to the server.");
		}

		ResponseHeader header;
		header = new ResponseHeader();
		header.setFileName("");
		header.setSequence(-1);
		header.setDate(0);
		header.writeTo(out);
	}

	/**
	 * Counts file entries across the whole recursive walk and drives the progress updates every
	 * 500 entries.
	 */
	private long entriesSent = 0;
	
	private void writeEntries(int offSet, OutputStream out, File folder, PatternFilenameFilter filter) throws IOException {
		Logger2.log(Logger2.DEBUG, "InitialFolderRequestFromClient", "Handling " + folder.getAbsolutePath());
	    
		// A null from listFiles (unreadable folder or I/O error) is recorded in errors and that
		// folder is skipped.
		File[] children = (filter == null) ? folder.listFiles() : folder.listFiles(filter);
		if (children == null) {
			String msg = "Unable to get sub folders for " + folder.getAbsolutePath() + ". This path will be ignored."; 
			Logger2.log(Logger2.INFO, this, msg);
			
			ReportLine line = new ReportLine();
			line.setPath(msg);
			line.setStatus(6);
			line.setSize(0);
			errors.add(line);
			return;
		}
		for (int i = 0; i < children.length; i++) {
			if (excludedPaths.contains(children[i].getAbsolutePath())) {
				Logger2.log(Logger2.DEBUG, "InitialFolderRequestFromClient", "Excluding " + children[i].getAbsolutePath());				
				continue;
			}
			// Directories themselves produce no entry, so an empty folder sends nothing.
			if (children[i].isDirectory()) {
				writeEntries(offSet, out, children[i], filter);
			} else {
				String th = children[i].getAbsolutePath(); 
				ResponseHeader header;
				header = new ResponseHeader();
				// Strips the root prefix and its separator to leave the relative path.
				header.setFileName(th.substring(offSet+1));
				
				header.setSequence(children[i].length());

				long lastModified = children[i].lastModified();
				// A negative timestamp is replaced by the current time, which is also written back
				// to the file.
				if (lastModified < 0) {
					lastModified = System.currentTimeMillis();
					children[i].setLastModified(lastModified);
					Logger2.log(Logger2.WARN, this, "File: " + children[i].getAbsolutePath() + " had an invalid last modified date.");
				}
				header.setDate(lastModified);
				header.writeTo(out);
				
				++entriesSent;
				// Only when a progress listener is set does each 500th entry flush the stream and
				// report the count; a flush failure is logged and the walk continues.
				if (entriesSent % 500 == 0) {
					if (progressListener != null) {
						
						// Tell the socket that we are sending data
						try {out.flush(); } 
						catch(IOException e) {
							Logger2.log(Logger2.ERROR, this, "Wanted to flush file list. Error: " + e.getMessage()); 
						}
						
						String msg = Messages.getInstance().getFormatted("STS_GATHERING_FILE_LIST_FOUND", Long.valueOf(entriesSent));
						progressListener.onMessage(msg);
					}
				}
			}
		}
	}
}
