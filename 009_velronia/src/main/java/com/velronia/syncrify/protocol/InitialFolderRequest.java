/*
 * Handles the initial folder message in both directions. On the server, readPayload reads the
 * header fields, then process checks the job and repository path and has readFileList stream
 * FileEntry records from the client, computing a FileAction for each into a FileHolderList.
 * processFolderRequest then runs the optional delete and download passes and sends the list back,
 * either directly or from a FileListBuilder thread when reading was slow. On the sending side,
 * writePayload writes the same header fields and lets collectFiles walk rootFolder, ending with
 * the marker entry that readFileList stops on.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FilterBuilder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.common.ReportLine;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

//Data on the wire from client
//+-------------------+
// Flags
// User ID
// unused
// Profile name
// IP address
// Exclude filter
//+-------------------+

public final class InitialFolderRequest extends ProtocolMessage {
	/**
	 * Bit set read from the wire: bit 1 enables the stale-file deletion pass, bit 2 enables the
	 * download pass and is also passed to computeAction.
	 */
	private int flags;
	/**
	 * Used only by writePayload, which dereferences it, so setRootFolder must be called before
	 * sending.
	 */
	private File rootFolder;
	private String userId ;
	private String unusedValue;
	private String profileName ;
	private String clientIp ;
	private List excludedPaths = new ArrayList();
	/**
	 * One error ReportLine per directory whose listing returned null during collectFiles.
	 */
	private List errorEntries = new ArrayList();
	private String excludeFilterPath;
	private long fileCount = 0;
	

	public InitialFolderRequest(int jobNumber) {
		super(jobNumber, 0);
	}

	protected final String getExtraInfo() {
		return "";
	}

	public final int getOperationCode(){
		return 9;
	}

	public final void writeStatus(OutputStream out, int status, String statusMessage) {
		// No need to display status.
	}

	/*
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#process(javax.servlet.http.HttpServletRequest, java.io.InputStream, java.io.OutputStream)
	 */
	public final void process(HttpServletRequest arg0, InputStream arg1, OutputStream out) throws IOException {
		// Get job data from job registry to verify whether the job is valid or not
		JobDataHolder data = JobRegistry.getInstance().getJob(jobNumber);
		// An unknown job gets error code 3 before any of the file list is read from the stream.
		if (data == null) {
			ErrorResponse resp = new ErrorResponse(jobNumber, 0);
			resp.setCodeAndMessage(3, "Invalid Job ID");
			resp.send(out);
			return; // Do not continue
		}

		// Verify that the user's repository path on the server is valid
		SyncManager sm = RegexUtil.getSyncManager();
		// The file name only probes path resolution; a null result means the user's repository
		// cannot be resolved, so nothing is read.
		File file = sm.getAbsoluteFile(userId, profileName, clientIp, "testFile.dat");
		
		if (file == null) {
			ErrorResponse resp = new ErrorResponse(jobNumber, 0);
			resp.setCodeAndMessage(3, "User respository path on the server is invalid. Refer to server log for details.");
			resp.send(out);
			return; // Do not continue
		}
		
		long startTime = System.currentTimeMillis();
		FileHolderList fileHolderList = readFileList(arg1, data);
		JobRegistry.getInstance().markActive(jobNumber);
		
		long endTime =  System.currentTimeMillis();
		
		// Switch to asynchronous mode if reading the file list took at least a minute and the client build supports it
		if ((endTime - startTime ) < 60*1000 || data.getClientBuild() < 424 || AppConfig.getInstance().getBooleanValue("disableAsyncFileListing")) {
			processFolderRequest(out, data, fileHolderList);
			return;
		}
		
		LoggingFW.log(10000, this, "Handling file list asynchronously. Client build number: " + data.getClientBuild());
		data.setScanning(false);
		File listFile = TempFileManager.getInstance().createTempFile("flist");
		// The temp file's path is stored on the job, and scanning stays false until
		// FileListBuilder finishes writing the response into it.
		data.setSourceDir(listFile.getAbsolutePath());
		data.setScanning(false);
		AsyncPollingResponse resp = new AsyncPollingResponse(jobNumber, 0);
		resp.setProtocol(10);		
		resp.resetDone(false);
		resp.parseSequenceNumber("Analyzing files that needs to be deleted on the server.");
		resp.send(out);
		
		// The builder thread reuses this instance, so the flags and user fields read by
		// readPayload apply to the background pass too.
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
		String repositoryPath = data.getRepositoryPath();
		int protocolVersion = data.getTimeZoneOffset();
		data.resetChangedFiles();
		boolean appendTheExtraFileSep = !GenericUtils.FILE_SEPARATOR.equals(repositoryPath);
		int analyzedCount = 0;
		long sTime = System.currentTimeMillis();
		LoggingFW.log(10000, "InitialFolderRequestFromClient", "File handling started. job#: " + jobNumber);
		data.setFileListReceived(false);
		data.setLastStatus("Reading file list from client");
		File userRootDir = RegexUtil.getSyncManager().getAbsoluteFile(userId, profileName, clientIp, "");
		while (true) {
			FileEntry entry = new FileEntry();
			entry.readFrom(in, appendTheExtraFileSep);
			// An entry with size -1 and last modified time 0 marks the end of the list
			if (entry.getSize() == -1 && entry.getLastModified() == 0) {
				break;
			}
			
			FileAction fa = new FileAction();
			// May sleep when the throttling system property is set and the name ends with one of
			// the test suffixes.
			parseSequenceNumber(entry.getName());
			fa.setFileName(entry.getName());
			SyncManager sm = RegexUtil.getSyncManager();
			File serverFile = sm.getAbsoluteFile(userId, profileName, clientIp, entry.getName());
			// Entries whose canonical server path falls outside the user's root are skipped and
			// never reach the list; if the root cannot be resolved the check is skipped.
			if (userRootDir != null && !isWithinDirectory(userRootDir, serverFile)) {
				LoggingFW.log(30000, this, "Ignoring file outside of the user repository: " + entry.getName() + ". job#: " + jobNumber);
				continue;
			}
			// The size is taken before computeAction because that call may remove the server file.
			// For example, if a 500-byte file exists before and is gone after,
			// recordSizeChange(500, 0) is recorded.
			long oldSize = serverFile.exists() ? serverFile.length() : 0;
			fa.computeAction(serverFile, entry, protocolVersion, hasFlag(2), data.getCompareMode(), data.getCompareOptions(), data.getCompareFlags(), false, false);
			if (oldSize > 0 && !serverFile.exists()) {
				recordSizeChange(oldSize, 0);
			}
			if (LoggingFW.isDebugEnabled("FileHolderList")) {
				LoggingFW.log(10000, "FileHolderList", "Action for: " + serverFile.getAbsolutePath() + " (" + fa.getActionName() + "). PR = " + profileName + ", IP = " + clientIp + ", FN = " + entry.getName());
			}
			analyzedCount++;
			if (analyzedCount % 2000 == 0) {
				if (data != null) {
					data.setLastStatus("Reading file list from client. " + analyzedCount + " files analyzed so far.");
				}
				LoggingFW.log(10000, "InitialFolderRequestFromClient", analyzedCount + " files analyzed so far. job#: " + jobNumber);
			}
			// Actions 0, 2, 3 and 5 count as changed files on the job; all other actions are still
			// added to the list.
			if (fa.getAction() == 3 || fa.getAction() == 5 || fa.getAction() == 2 || fa.getAction() == 0) {
				data.incrementChangedFiles();
			}
			fileHolderList.addEntry(fa);
		}
		// Set only after the end marker is seen; an IOException while reading leaves it false.
		data.setFileListReceived(true);
		long eTime = System.currentTimeMillis();
		LoggingFW.log(10000, "InitialFolderRequestFromClient", "File handling completed in " + (eTime - sTime) + " ms. job#: " + jobNumber);
		return fileHolderList;
	}
	
	/**
	 * Called either with the client stream or, from FileListBuilder, with a file stream;
	 * markActive is repeated between the long steps so the job keeps being marked active.
	 */
	void processFolderRequest(OutputStream out, JobDataHolder data, FileHolderList fileHolderList) throws IOException {
		JobRegistry.getInstance().markActive(jobNumber);
		if(data.isCancelled() && hasFlag (1)) {
			data.setLastStatus("Deleting older files from the server.");
			LoggingFW.log(10000, "InitialFolderRequestFromClient", "About to delete older files... job#: " + jobNumber );
			fileHolderList.deleteStaleFiles(userId, profileName, clientIp, data, true);
		}
		
		JobRegistry.getInstance().markActive(jobNumber);
		if (!data.isCancelled()) {
			LoggingFW.log(30000, this, "Server was not able to receive the entire file list. Skipping deletion as a result.");
		}
		
		// The download pass runs after the deletion pass and adds entries for server files missing
		// from the client's list.
		if(hasFlag (2)) {
			data.setLastStatus("Synchronizing folder files from the server.");
			LoggingFW.log(10000, "InitialFolderRequestFromClient", "About to synchronize folders... job#: " + jobNumber );
			fileHolderList.deleteStaleFiles(userId, profileName, clientIp, data, false);
		}
		
		JobRegistry.getInstance().markActive(jobNumber);
		LoggingFW.log(10000, "InitialFolderRequestFromClient", "Sending data back to client... job#: " + jobNumber );
		// Sent after both passes so the response includes the entries those passes added.
		fileHolderList.send(out);
		
		JobRegistry.getInstance().markActive(jobNumber);
	
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		// The separator is appended so that a base of /data/u1 does not accept /data/u10/x, while
		// /data/u1/x is accepted.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private boolean hasFlag (int flag) {
		// Every bit in the mask must be set; with flags = 3, both hasFlag(1) and hasFlag(2) are
		// true, while with flags = 2 only hasFlag(2) is.
		if ((flags & flag) == flag) {
			return true;
		} 
		return false;
	} 

	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// Field order must match writePayload and the wire layout above; each string is read with
		// a limit of 0x100000.
		flags = readInt(in);
		userId = readString(in, 0x100000);
		unusedValue = readString(in, 0x100000);
		profileName = readString(in, 0x100000);
		clientIp = readString(in, 0x100000);
		excludeFilterPath = readString(in, 0x100000);
	}

	/**
	 * Delays processing of specially named test files when the system property "velronia.apply.throttling" is set.
	 * @param filename
	 */
	private static void parseSequenceNumber(String filename) {
		if (filename == null) return;
		// Returns at once unless the throttling system property is set, so normal runs never
		// sleep.
		if (System.getProperty("velronia.apply.throttling") == null) return;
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

	protected final void setPayload(String payload) {
		// The server does not send this message back to client
	}

	public final void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}

	protected final void writePayload(OutputStream out) throws IOException {
		writeInt(out, flags);
		writeString(out, userId);
		writeString(out, unusedValue);
		writeString(out, profileName);
		writeString(out, clientIp);
		writeString(out, excludeFilterPath);
		
		File root = rootFolder;
		int rootLength = 0;
		// rootLength is the number of leading characters that collectFiles strips before its +1
		// for the separator. For /home/a (length 7), substring(8) turns /home/a/x into x; for the
		// root / (length 1, reduced to 0), substring(1) turns /x into x.
		if (GenericUtils.isRootDirectory(root)) {
			rootLength = root.getAbsolutePath().length() - 1;
		} else {
			rootLength = root.getAbsolutePath().length();
		}
		
		FileNameFilter excludeFilter = null;
		// A filter is built only for a non-empty path; otherwise every entry is listed.
		if (this.excludeFilterPath != null  && this.excludeFilterPath.length() > 0) {
			FilterBuilder fb = new FilterBuilder();
			excludeFilter = fb.buildFilter(this.excludeFilterPath, 3);					
		}
		
		collectFiles(rootLength, out, root, excludeFilter);
		// The end marker readFileList stops on: empty name, size -1, modified time 0.
		FileEntry sendFile = new FileEntry();
		sendFile.setName("");
		sendFile.setSize(-1);
		sendFile.setLastModified(0);
		sendFile.writeTo(out, jobNumber);
	}

	/**
	 * Performs recursive call on the directories
	 * 
	 * @param rootLength Length of the root directory
	 * @param out Output stream
	 * @param fileOrDir File or a directory
	 * @param filter Optional filter for the listed files
	 */
	private void collectFiles(int rootLength, OutputStream out, File fileOrDir, FileNameFilter filter) {
		LoggingFW.log(10000, "InitialFolderRequestFromClient", "Handling " + fileOrDir.getAbsolutePath()); 

		File[] files = null;
		if (filter == null) {
			files = fileOrDir.listFiles();
		} else {
			files = fileOrDir.listFiles(filter);
		}
		
		// A directory that cannot be listed is logged, recorded as an error entry and skipped,
		// along with everything beneath it.
		if (files == null) {
			String message = "Unable to get sub folders for " + fileOrDir.getAbsolutePath() + ". This path will be ignored."; 
			LoggingFW.log(20000, this, message);
			
			ReportLine rl = new ReportLine();
			rl.setLabel(message);
			rl.markError(6);
			rl.resetBytes(0);
			errorEntries.add(rl);
			
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			// Matching is done on exact absolute paths, so an excluded directory is never
			// descended into.
			if (this.excludedPaths.contains(files[i].getAbsolutePath())) {
				LoggingFW.log(10000, "InitialFolderRequestFromClient", "Excluding " + files[i].getAbsolutePath());
			} else if (files[i].isDirectory()) {
				collectFiles(rootLength, out, files[i], filter);
			} else { // It is a file
				String tmp = files[i].getAbsolutePath();
				FileEntry sendFile = new FileEntry();
				// Names are sent relative to the root folder, with the separator after the root
				// removed.
				sendFile.setName(tmp.substring(rootLength + 1));
				sendFile.setSize(files[i].length());
				long lmt = files[i].lastModified();
				// A negative modification time is replaced with the current time, both in the
				// entry sent and on the local file itself.
				if (lmt < 0) {
					lmt = System.currentTimeMillis();
					files[i].setLastModified(lmt); // Update the file as well
					LoggingFW.log(30000, this, "File: " + files[i].getAbsolutePath()  + " had an invalid last modified date."); 
				}
				sendFile.setLastModified(lmt);
				sendFile.writeTo(out, jobNumber);
				fileCount++;
			}
		}
	}
}
