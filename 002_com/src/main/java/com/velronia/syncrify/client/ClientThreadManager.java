/*
 * Backs up a folder tree in two stages that run side by side: one thread writes folder entries
 * into a temporary binary file, and the calling thread reads them back and sends each folder to
 * the server. backup() picks the listing source, which is a user-selected folder, the server-side
 * cache, or a background walk of the tree. processFolderList() consumes the entries and
 * coordinates with the writer through the shared done flag and folderCount counter. Files the
 * server returns go through processOneFile to onFileProcessed, inline or on the pool. The prefixes
 * from the constructor map virtual paths to actual paths and back.
 */
package com.velronia.syncrify.client;

import com.velronia.a.error.ConfigException;
import errors.SyncException;
import events.DataHandler2;
import events.ViewerHandle;
import fileops.FileAccessChecker;
import fileops.FileOperations;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import app.lifecycle.VersionInfo;
import com.velronia.logging.Logger2;
import platform.FileNameUtil;
import protocol.BackupRequest;
import protocol.DeleteOldFilesResponse;
import protocol.DrAckResponse;
import protocol.FileEntryInfo;
import com.velronia.syncrify.protocol.SingleFolderInitialResponse;
import protocol.FileUploadRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;
import util.CommonUtils;
import app.util.DataHolder;
import com.velronia.crypto.FileUtils;
import app.crypt.FilterParser;
import util.Platform2;
import com.velronia.commons.b.ProgressCallback;
import app.crypt.TempFileManager;
import app.util.ThreadPool;

/**
 * - A lister thread walks the folder tree and writes one entry per folder into a temporary file. <br>
 * - The calling thread reads the folder names from that file and sends each folder to the server. <br>
 * - Files returned by the server are processed either in the calling thread or in a thread pool.
 */

public final class ClientThreadManager implements DataHandler2, PathMapper {
	/**
	 * Created in backup(), filled with folder entries by the listing code, read back by
	 * processFolderList(), and deleted when backup() ends.
	 */
	private File tempListFile;
	/**
	 * Does the per-file work. It also reports cancel and stop requests, error counts and the
	 * thread-count bookkeeping that this class relies on.
	 */
	BackupListener2 backupProcessor;
	/**
	 * Set to true once no more entries will be written to the temp file. The reader loop and
	 * waitForFolderCount check it, so they can stop waiting for a lister thread that has finished.
	 */
	boolean done  = false;
	private List<String> excludeList;
	private ThreadPool threadPool;
	private String selectionFilter;
	private String virtualPathPrefix;
	private String actualPathPrefix;
	/**
	 * Reset at the start of each server file list in processFolder. onFileProcessed raises it for
	 * every file whose processing reports a status above zero.
	 */
	private int errorCount = 0;
	/**
	 * Running total of files seen by listFolderTree and sendFolderListing across the whole backup.
	 */
	int fileCount = 0;
	/**
	 * Counts both the entries written to the temp file and the new folders the server reports. The
	 * reader compares its own read count against this to decide whether more work is already
	 * waiting.
	 */
	int folderCount = 0;
	File rootFolder;
	BackupJob2 config;
	/**
	 * Set when a stop is requested. processFolder and the reader loop check it so that no further
	 * folders are sent.
	 */
	private boolean aborted = false;
	/**
	 * Used only by listFolderTree, to skip symbolic links and junction points when the client is
	 * not configured to back them up.
	 */
	private FileOperations junctionChecker = FileNameUtil.getFileOperations();
	private ViewerHandle listener;

	/**
	 *
	 * @param myParams2 The backup job to process
	 * @param listener Pass any object capable of receiving events.
	 * @param backupProcessor Receives the status and processes the individual files
	 */
	public ClientThreadManager (BackupJob2 myParams2, ViewerHandle listener, BackupListener2 backupProcessor) {
		rootFolder    = myParams2.getRootFolder();
		excludeList   = myParams2.getExcludeList();
		config 		  = myParams2;
		this.listener = listener;
		this.backupProcessor = backupProcessor;
		selectionFilter = myParams2.getSelectionFilter();

		// If the pool cannot be created, threadPool stays null and processOneFile then handles
		// every file in the calling thread.
		try {
			threadPool = new ThreadPool (this, ClientConfig.getInstance().getThreadCount());
		} catch (ConfigException e) {
			Logger2.log(40000, this, "Unable to start client threader. " + e.getMessage());
			threadPool = null;
		}
		// Done here so that every later toActualPath or toVirtualPath call already has the
		// prefixes.
		computePathPrefixes(myParams2.getRootFolder(), myParams2.getActualRootFolder());
		Logger2.log(10000, "ClientThreadManager", "Starting folder: " + rootFolder.getAbsolutePath());
	}

	/**
	 * Carries one server file entry together with the job to onFileProcessed. A new holder is
	 * built for each file, so files running on pool threads never share one. The thread name it
	 * inherits from DataHolder tells onFileProcessed whether it is running on another thread.
	 */
	final class ThreadDataHolder extends DataHolder {
		private FileEntryInfo fileEntry;
		private BackupJob2 job;

		public final BackupJob2 getJob() {
			return job;
		}

		public final FileEntryInfo getFileEntry() {
			return fileEntry;
		}

		public final void setJob(BackupJob2 bdDataHolderFor1Thread) {
			this.job = bdDataHolderFor1Thread;
		}

		public final void setFileEntry(FileEntryInfo oneFileHolderS2C) {
			this.fileEntry = oneFileHolderS2C;
		}
	}

	/** Lists all folders of the backup into a temporary file and then sends the folders
	 * one at a time to the server.
	 *
	 * @throws IOException
	 * @throws SyncException 
	 */
	public final void backup() throws IOException, SyncException {
		// Cleared so that a stop from an earlier run does not end this run at once.
		aborted = false;
		this.tempListFile = TempFileManager.getInstance().createTempFile("dlist");
		Logger2.log(10000, "ClientThreadManager", "Temporary folder names: " + this.tempListFile.getAbsolutePath());
		boolean singleFileMode =false; // Set to true when the folder selected by the user has been listed directly
		SsCacheManager cacheHolder = null;

		// The server-side cache is used only when the server version is at least 754, the backup
		// mode is 2 and no folder was selected. A loaded cache whose status is 2 is dropped.
		if (this.config.getServerVersion() >= 754 &&
			this.config.getBackupMode() == 2 &&
			this.config.getSelectedFolder() == null	) {
			cacheHolder = new SsCacheManager ();
			cacheHolder.load(config.getServerAddress(), config.getUserId(), config.getPassword(), config.getProfileName(), config.getServerPath(), config.getSettings().getCacheLocation());
			if (cacheHolder.getStatus() == 2) {
				cacheHolder = null;
			}
			Logger2.log(10000, "ClientThreadManager", "Using server-side cache.");
		}

		// Every listing path writes its entries through this one stream. The reader opens the same
		// file separately in processFolderList.
		final DataOutputStream dos = new DataOutputStream (new FileOutputStream (this.tempListFile));

		// The selected folder is listed in this thread before any reading starts. Its path is
		// turned into a virtual path, and processFolderList maps it back because entries read from
		// the file count as mapped.
		if (config.getSelectedFolder() != null && !config.getSelectedFolder().isFile()) { // The folder selected by user != NULL and not a file
			String selectedPath = config.getSelectedFolder().getAbsolutePath();
			if (!backupProcessor.isCancelled()) {
				if (this.excludeList == null) {
					Logger2.log(30000, this, "Exclude list is NULL.");
				} else if (this.excludeList.contains(selectedPath)) {
					throw new SyncException("Selected folder for backup also exists in exclude list. Ignoring the request");
				}
				sendFolderListing(dos, new File(toVirtualPath(selectedPath)), config.isRecursive(), 0);
				singleFileMode = true;
			}
		}
		// The whole listing is already in the file, so done is set and the reader never waits for
		// more entries.
		if (singleFileMode) {
			try{
				dos.close();
			} catch (IOException e) {
				Logger2.logException(40000, this, e.getMessage(), e);
			}
			done = true;
		} else {
			boolean listedFromCache = false;
			if (cacheHolder != null && !cacheHolder.isInvalid()) {
				// When nothing changed on the server, no entries are written and the total is
				// zero; the check at the end of the method then skips processFolderList entirely.
				if (cacheHolder.isUnchanged()) {
					done = true;
					try {
						dos.close();
					} catch (IOException e) {
						Logger2.logException(40000, this, e.getMessage(), e);
					}
					this.backupProcessor.setTotalFiles(this.config, 0);
					listedFromCache = true;
				} else if (cacheHolder.hasFolders()) {
					long totalFiles = sendServerCachedFolders(dos, cacheHolder);
					try{
						dos.close();
					} catch (IOException e) {
						Logger2.logException(40000, this, e.getMessage(), e);
					}
					this.backupProcessor.setTotalFiles(this.config, (int)totalFiles);
					done = true;
					listedFromCache = true;
				}
			}

			// Otherwise a background thread walks the whole tree from rootFolder. The processor's
			// thread count goes up before the thread starts and comes down when the walk ends;
			// done is set last, so the reader sees it only after the final entry has been written.
			if (!listedFromCache) {
				Runnable lister = new Runnable () {
					@Override
					public void run() {
						listFolderTree (dos, rootFolder, true);
						backupProcessor.decrementThreadCount();
						done = true;
					}
				};
				backupProcessor.incrementThreadCount();
				Thread t = new Thread (lister);
				t.start();
			}
		}

		// The processor's error count is read before and after the folder list is processed. The
		// server-side cache is saved only when the count did not change.
		int temp = (backupProcessor == null)?0:backupProcessor.getErrorCount();

		if (cacheHolder != null && cacheHolder.isUnchanged()) {
			Logger2.log(10000, "ClientThreadManager", "No file has been modified on the server according to SSCache.");
		} else {
			processFolderList();
		}

		int temp2 = (backupProcessor == null)?0:backupProcessor.getErrorCount();

		if (cacheHolder != null && temp2== temp) { // i.e no errors occurred during backup
			cacheHolder.save(this.config.getSettings().getCacheLocation());
		}

		// The temporary list is removed once the reader has finished with it.
		tempListFile.delete();
		Logger2.log(10000, "ClientThreadManager", "Work completed");
	}

	/**
	 * Finds the leading parts of the virtual and actual root paths that differ, by walking both
	 * paths back from their last characters. Example: vPath "V:\data\docs" (12 chars) and aPath
	 * "C:\share\data\docs" (18 chars) share the 10-char tail "\data\docs". At i=11 the characters
	 * ':' and 'e' differ, giving virtualPathPrefix "V:" and actualPathPrefix "C:\share".
	 */
	private void computePathPrefixes (File vFolder, File aFolder) {
		String vPath = vFolder.getAbsolutePath();
		String aPath = aFolder.getAbsolutePath();

		// With identical paths both prefixes are empty, and toActualPath and toVirtualPath then
		// return their input unchanged.
		if (vPath.equals (aPath)) {// The user specified a folder as root that is NOT mapped
			virtualPathPrefix = "";
			actualPathPrefix  = "";
			return;
		}

		// Walks both paths from the end while they share characters; i counts characters from the
		// end of each path and stops at the shorter one.
		for (int i=1; i <= Math.min(aPath.length(), vPath.length()); i++) {
			char aChar = aPath.charAt (aPath.length() - i);
			char vChar = vPath.charAt(vPath.length() - i);
			if (aChar != vChar) {
				// For a mapped drive, the prefix is the whole virtual root, so toActualPath can
				// recognise the root itself by comparing with it.
				if (config.isMappedDrive()) {// When backing up a mapped drive, the whole virtual path is the prefix
					virtualPathPrefix = vPath;
				} else {
					// The prefixes keep the leading part that differs; e.g. with a longer common
					// tail i grows and the prefix shrinks.
					virtualPathPrefix = vPath.substring(0, vPath.length() - i + 1);
				}
				actualPathPrefix = aPath.substring (0, aPath.length() - i + 1);
				break;
			}
		}

		Logger2.log(10000, "ClientThreadManager", "VPath = " + virtualPathPrefix);
		Logger2.log(10000, "ClientThreadManager", "APath = " + actualPathPrefix);
	}

	/**
	 * Reports whether the folder's local cache should be dropped. A folder without a cache is
	 * never stale. It is stale when the server's list is blank, a local file differs from its
	 * server entry under the job's comparison mode, the server lists fewer valid entries than
	 * there are local files, or the list cannot be fetched.
	 */
	private boolean isLocalCacheStale (FolderCache lfStatus, String folderName) {
		UrlBuilder utils = new UrlBuilder();

		if (lfStatus.hasCache() == false) {
			return false;
		}

		try {
			String cannedList = utils.fetchFileList(config.getServerAddress(),
					config.getProfileName(),
					config.getUserId(),
					config.getPassword(),
					config.getPassPhrase(),
					config.getServerPath() + "/" + folderName,
					false,
					true);

			// A list that contains only whitespace means the server holds nothing for this folder,
			// so any local cache would be wrong.
			if (cannedList != null && cannedList.trim().length() == 0) {
				Logger2.log(10000, this, "File list is empty - meaning the server does not have any file in " +
						config.getServerPath() + "/" + folderName);
				return true;
			}

			File clientFolder = new File (config.getActualRootFolder(), folderName );
			LineNumberReader lnr = new LineNumberReader (new StringReader(cannedList));
			String oneLine;
			ServerFileEntry oneFileProp;
			File f;
			int totalFiles = 0;

			while ((oneLine = lnr.readLine()) != null) {
				if (oneLine.trim().length() == 0) {
					continue; // Empty line. Don't process
				}
				try {
					oneFileProp = new ServerFileEntry (oneLine);
					f = new File (clientFolder, oneFileProp.getName());
					// Only server entries that exist locally as files are compared. Entries with
					// no local file are still counted in totalFiles.
					if (f.exists() && f.isFile()) {
						if (!oneFileProp.matches(f, this.config.getSettings().getComparisonMode())) {
							Logger2.log(10000, this, f.getAbsolutePath() + " does not match with server. Removing cache.");
							return true; // The local cache does not match with what is on the server
						}
					}
					totalFiles++;
				} catch (SyncException e) {
					Logger2.log(40000, this, "ONE line from server is invalid: " + oneLine + " - ERROR: " + e.getMessage());
					// Lines that cannot be parsed are left out of totalFiles, which can push the
					// count below the local file count and so mark the cache stale.
					continue; // Invalid lines are not counted
				}
			}

			// The local files are counted through the job's selection filter, so the count covers
			// the same set of files the server was asked about.
			ProgressCallback filFilter = new FilterParser().createFilter (config.getSelectionFilter(), 3);
			File [] allFiles = clientFolder.listFiles(filFilter);

			// Example: 4 valid server entries against 5 local files that pass the filter gives
			// true.
			if (totalFiles < allFiles.length) { // Server has fewer files than client
				Logger2.log(10000, "ClientThreadManager", "Total files on the server: " + totalFiles + ", file count on client is "
						+ allFiles.length + ". Removing local cache.");
				return true;
			}

			return false;
		} catch (IOException e) {
			String debugStr = "Remote server: " + config.getServerAddress() + ", Profile: " + config.getProfileName() + ", Path = " +
			config.getServerPath() + "/" +folderName;

			Logger2.log(40000, this, "Unable to fetch file list from server. " + debugStr + ". Error: " + e.getMessage());
			// A failed fetch is treated as stale, so the cache is removed rather than relied on.
			return true;
		}
	}

	@Override
	public final String toActualPath (String currentFolder) {
		// An empty prefix means no mapping is in use, so the path is already an actual path.
		if (virtualPathPrefix.length() == 0) {
			return currentFolder;
		}

		try {
			if (this.config.isMappedDrive() && currentFolder.equalsIgnoreCase (virtualPathPrefix)) {
				// When backing up a mapped drive, the virtual root itself maps to the actual prefix followed by a separator
				return actualPathPrefix + "\\";
			} else {
				// Only the prefix length is cut off; the text of the prefix is not checked. With
				// the prefixes "V:" and "C:\share", "V:\data\docs\a" becomes
				// "C:\share\data\docs\a". If the cut fails, the exception is logged and null is
				// returned; listFolderTree checks for that null.
				return actualPathPrefix + currentFolder.substring (virtualPathPrefix.length());
			}
		} catch (Exception e) {
			Logger2.logException(40000, this, "Unable to get actual path from version path. " +
					"Actual path prefix: " + actualPathPrefix +
					", absolute path: " + currentFolder +
					", virtual path prefix: " + virtualPathPrefix +  ". ERROR: " + e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Returns currentFolder's actual path relative to the given root, with "/" as separator on
	 * Windows. A path no longer than the root gives "". Example: "C:\r\docs\sub" against root
	 * "C:\r\docs" gives "sub". The extra +1 skips the separator, unless the root already ends with
	 * one.
	 */
	private String relativePath (String currentFolder, String rootFolder2CompareWith) {
		String actPath = toActualPath(currentFolder);

		if (actPath.length() <= rootFolder2CompareWith.length()) {
			return "";
		} else {
			String relPath = null;
			if (rootFolder2CompareWith.endsWith("\\") || rootFolder2CompareWith.endsWith("/")) {
				relPath = actPath.substring(rootFolder2CompareWith.length());
			} else {
				relPath = actPath.substring(rootFolder2CompareWith.length() + 1);
			}
			if (Platform2.isWindows()) {
				relPath = CommonUtils.replaceAll (relPath, "\\", "/");
			}
			return relPath;
		}
	}

	@Override
	public final String toVirtualPath (String currentFolder) {
		// Does the reverse of toActualPath. On failure it returns the input unchanged instead of
		// null.
		if (virtualPathPrefix.length() == 0) { // No mapped folders
			return currentFolder;
		}

		try {
			// Example: with the prefixes "V:" and "C:\share", "C:\share\data\a" becomes
			// "V:\data\a".
			return virtualPathPrefix + currentFolder.substring (actualPathPrefix.length());
		} catch (Exception e) {
			Logger2.logException(40000, this, "Unable to get virtual path from actual path. " +
					"Actual path prefix: " + actualPathPrefix +
					", actual path: " + currentFolder +
					", virtual path prefix: " + virtualPathPrefix +  ". ERROR: " + e.getMessage(), e);
		}

		return currentFolder;

	}

	/** Invoked from the main reader thread while iterating through server provided file list.
	 *
	 * @param oneHolder
	 */
	private final void processOneFile (FileEntryInfo oneHolder, boolean useMainThread) {
		// The holder carries this manager's job, so the file is handled against the same backup
		// settings in any thread.
		ThreadDataHolder tdh = new ThreadDataHolder ();
		tdh.setFileEntry(oneHolder);
		tdh.setJob(config);

		if (useMainThread && ClientConfig.getInstance().getThreadCount() > 1) {
			Logger2.log(10000, "ClientThreadManager", "Forcing single thread processing for " + oneHolder.getName());
		}

		// A file is processed inline when the caller forces it, when there is no pool, or when
		// fewer than two threads are configured. Otherwise it is queued, and processFolder later
		// waits for the pool before it draws conclusions about the folder.
		if (useMainThread || threadPool == null ||  ClientConfig.getInstance().getThreadCount() < 2) {
			// Without a thread pool the file is processed directly in this thread
			onFileProcessed (tdh);
		} else {
			Logger2.log(10000, "ClientThreadManager", "Handing file in a different thread");
			threadPool.submit (tdh);
		}
	}

	/** Sends one folder to the server and processes the file list the server returns.
	 *
	 * @param ogFolderPath Folder to process
	 * @param isVirtual true when the folder name may be a virtual path
	 * @param foldersToProcess New folders reported by the server are pushed here
	 * @param doLocalCacheCheck true when the local folder cache may be used
	 * @param recentlyDeletedFolderFromClient Folders whose old files were deleted on the client
	 * @param useMainThread true to process the files in the calling thread
	 * @throws IOException
	 * @throws SyncException
	 */
	private void processFolder (String ogFolderPath, boolean isVirtual, LinkedList<String> foldersToProcess , boolean doLocalCacheCheck, Set<String> recentlyDeletedFolderFromClient, boolean useMainThread) throws IOException, SyncException {
		// The Client has been aborted
		if (aborted) {
			// Once aborted, any folders still queued or listed are dropped without contacting the
			// server.
			return;
		}

		// Names from the temp file may be virtual. The folder counts as really virtual only when
		// mapping changed the string; with empty prefixes the two strings are equal.
		String actualFolderPath = ogFolderPath;
		boolean isActuallyVirtual = false;
		if (isVirtual){
			actualFolderPath = toActualPath(ogFolderPath);
			// But it is possible that there is no mapped folder, and this folder is virtual
			isActuallyVirtual = !(ogFolderPath.equals(actualFolderPath));
		}

		// In test mode, a folder whose name ends with this marker makes the method fail on
		// purpose, which exercises the per-folder error handling in processFolderList.
		if (CommonUtils.isTestMode() && ogFolderPath.endsWith("BreakItPlease")) {
			throw new IOException ("A forced error occurred. No coincident.");
		}

		BackupStatus.getInstance().setCurrentFolder(actualFolderPath);
		backupProcessor.showStatus(1, Messages.getInstance().getString("STS_PROCESSING", actualFolderPath));

		// The cache holds what is known locally about this folder. Modes 1 and 2 disable it. Mode
		// 0 enables it only when the processor allows local cache checks and no single folder was
		// selected.
		FolderCache lfStatus = new FolderCache (config.getProfileName(), config.getServerPath(), ogFolderPath, actualFolderPath, config.getSelectionFilter());

		if (config.getBackupMode() == 2 || config.getBackupMode() == 1) {
			lfStatus.setEnabled(false);
		}

		if (config.getBackupMode() == 0) {
			boolean useCache = doLocalCacheCheck && config.getSelectedFolder() == null;
			lfStatus.setEnabled(useCache);
			// When the folder has not changed locally, all of its cached files count as matching
			// and unchanged, and the server round trip is skipped.
			if (lfStatus.hasChanged() == false) {
				backupProcessor.addMatchingFiles(lfStatus.getFileCount(), true);
				int iUnchangedFiles = lfStatus.getFileCount();
				BackupStatus.getInstance().addUnchangedFiles(iUnchangedFiles);
				BackupStatus.getInstance().addProgress(iUnchangedFiles);
				BackupStatus.getInstance().folderSkipped();
				Logger2.log(10000, "CacheStatus", "Skipping   " + actualFolderPath + ". Local file list has not changed.");
				return; // Nothing to do
			} else {
				Logger2.log(10000, "CacheStatus", "Processing " + actualFolderPath + ". Local file list has changed.");
			}
		} else if (backupProcessor.getServerBuild() > 661 && config.getBackupMode() == 1 && config.hasFileProperties()) {

			FileUploadRequest fReq = new FileUploadRequest (this.config.getClientContext());
			fReq.setBuildNumber(VersionInfo.getInstance().getBuildNumber());
			fReq.setViewer(listener);
			fReq.setUserId(config.getUserId());
			fReq.setPassword(config.getPassword());
			fReq.setProfileName(config.getProfileName());
			fReq.setSelectionFilter(config.getSelectionFilter() == null?"":config.getSelectionFilter());
			fReq.setRelativePath(relativePath(ogFolderPath, config.getActualRootFolder().getAbsolutePath()));
			fReq.setClientContext(this.config.getClientContext());
			fReq.setServerPath(this.config.getServerPath());
			fReq.setRootPath(config.getRootFolder().getAbsolutePath());
			config.getBackupOptions();

			File folder = new File (ogFolderPath);
			if (folder.exists())
				fReq.setLastModified (folder.lastModified());
			else
				fReq.setLastModified (-1l);

			FileDownloader transport = new FileDownloader ();
			// This preliminary call uses a fixed 60-second timeout, unlike the configurable wait
			// used for the main request.
			HttpURLConnection con = transport.openConnection (config.getServletUrl(), 1, 60 * 1000);
			OutputStream ostream = con.getOutputStream();
			fReq.send(ostream);
			InputStream istr = con.getInputStream();
			ProtocolMessage fReply = ProtocolMessage.read (istr);
			ostream.close();
			istr.close();
			boolean ignoreFileList = false;

			// A null or error reply is logged, and the method still goes on to send the normal
			// BackupRequest.
			if (fReply == null) {
				Logger2.logException(40000, this, "Invalid protocol number. Server response is null.", new Throwable());
			} else if (fReply.getType() == 1) {
				DrAckResponse oneError = (DrAckResponse)fReply;
				backupProcessor.showStatus(3, oneError.getMessage());
				if (oneError.getErrorCode() == 3	) {
					backupProcessor.reportError(oneError.getMessage());
					this.aborted = false;
				}
				Logger2.log(40000, this, "Server returned an error. " + oneError.getMessage());
			} else if (fReply.getType() == 28) {
				DeleteOldFilesResponse dofR = (DeleteOldFilesResponse)fReply;
				if (dofR.isDeleteRequested()) {
					FileFilter fileToDelete = FileUtils.olderThanFilter(dofR.getCutoffTime(), -1);
					FileUtils.deleteFiles(new File (ogFolderPath), fileToDelete);
					Logger2.log(10000, "ClientThreadManager", "Will delete files older than " + CommonUtils.formatDate (dofR.getCutoffTime()) + " from " + ogFolderPath);
					ignoreFileList = true;
				}
			}

			if (ignoreFileList) {
				recentlyDeletedFolderFromClient.add(ogFolderPath);
				return;
			}
			// Otherwise a DeletedFileCache replaces the plain cache. It is enabled and receives
			// the folders already cleaned up during this run.
			lfStatus = new DeletedFileCache (config.getProfileName(), config.getServerPath(), ogFolderPath, actualFolderPath, config.getSelectionFilter());
			lfStatus.setEnabled(true);
			lfStatus.setRecentlyDeletedFolders (recentlyDeletedFolderFromClient);
			Logger2.log(10000, "ClientThreadManager", "Total deleted files: " + ((DeletedFileCache)lfStatus).getDeletedFiles().size());
		}
		Logger2.log(10000, "ClientThreadManager", "Processing " + actualFolderPath);

		BackupRequest bReq = new BackupRequest (this.config.getClientContext());

		// Flag 1 is added when the job keeps file properties and flag 2 when it uses mappings.
		if (this.config.hasFileProperties()) {
			bReq.addFlag(1);
		}

		if (this.config.useMappings()) {
			bReq.addFlag(2);
		}

		// A path mapper is attached only when the folder was really mapped and its actual path is
		// accessible.
		if (isActuallyVirtual) {// Only for virtually mapped folders
			if (CommonUtils.isAccessible(new File (actualFolderPath))) {
				bReq.setPathMapper(this);
			}
		}

		String pathFromRoot = relativePath(ogFolderPath, config.getActualRootFolder().getAbsolutePath());

		bReq.setFolderCache(lfStatus);
		bReq.setViewer (listener);
		bReq.setUserId(config.getUserId());
		bReq.setPassword(config.getPassword());
		bReq.setProfileName(config.getProfileName());
		bReq.setSelectionFilter(config.getSelectionFilter() == null?"":config.getSelectionFilter());
		bReq.setRelativePath(pathFromRoot);
		bReq.setExcludeList (config.getExcludeList());
		bReq.setClientContext(this.config.getClientContext());
		bReq.setServerPath(this.config.getServerPath());
		bReq.setRootPath(config.getRootFolder().getAbsolutePath());
		bReq.setBackupOptions(config.getBackupOptions());
		
		// The wait is set in minutes and converted to milliseconds: 10 minutes gives 600000 ms.
		int numMinutesToWaitForDirListing = ClientConfig.getInstance().getDirListingWaitMinutes();
		// Upload the dir list and start getting the list of files to be sent.
		FileDownloader transport = new FileDownloader ();
		HttpURLConnection con = transport.openConnection (config.getServletUrl(), 1, numMinutesToWaitForDirListing*60*1000);
		OutputStream ostream = con.getOutputStream();
		bReq.send(ostream);
		InputStream istr = null;
		try {
			istr = con.getInputStream();
		} catch (SocketTimeoutException e) {
			Logger2.log(40000, this, "Client is configured to wait for "
	    			+ numMinutesToWaitForDirListing + " minutes before timing out while waiting for a directory listing from the server. " +
	    			"Consider increasing the value for numMinutesToWaitForDirListing in ClientConfig.xml.");
			throw e;
		}
		ProtocolMessage fReply = ProtocolMessage.read (istr);
		ostream.close();
		istr.close();
		// The request counts the client's files while it sends them, so the count is read only
		// after send().
		int totalFiles = bReq.getTotalFileCount(); // On the client

		if (fReply == null) {
			Logger2.logException(40000, this, "Invalid protocol number. Server response is null.", new Throwable());
		} else if (fReply.getType() == 1) {
			DrAckResponse oneError = (DrAckResponse)fReply;
			backupProcessor.showStatus(3, oneError.getMessage());
			if (oneError.getErrorCode() == 3) {
				backupProcessor.reportError(oneError.getMessage());
				this.aborted = false;
			}
			lfStatus.removeCache();
			Logger2.log(40000, this, "Server returned an error. " + oneError.getMessage());
			return;
		} else if (fReply.getType() == 23) {
			SingleFolderInitialResponse sfResponse = (SingleFolderInitialResponse)fReply;
			boolean foundFolder = false; // Set when the local cache needs to be rebuilt
			List<FileEntryInfo> serverFiles = sfResponse.getFiles();
			FileEntryInfo oneHolder = null;
			int matching = 0;
			// Example: 10 files on the client and 3 entries from the server give 7 matching files,
			// which are added to the progress at once.
			if (serverFiles.size() < totalFiles) {

				matching = (totalFiles - serverFiles.size());
				Logger2.log(10000, "ClientThreadManager",
						"Matching file count: " + matching);

				backupProcessor.addMatchingFiles(matching, true);
				BackupStatus.getInstance().addProgress(matching);
			}

			int expectedFileCountOnServer = serverFiles.size();
			ProgressCallback fileFilter = null;
			String selectionFilter = config.getSelectionFilter();
			if (selectionFilter != null && !selectionFilter.isEmpty()) {
				fileFilter = new FilterParser().createSelectionFilter (selectionFilter);
			}

			errorCount = 0;
			// The loop stops early on cancel or stop. Entries already queued on the pool are still
			// waited for below.
			for (int j=0,iLen = serverFiles.size() ; j < iLen ; j++) {
				if (backupProcessor.isCancelled() ||
					backupProcessor.isStopRequested()) {
					break;
				}

				if (fileFilter != null) {
					// Only the entry's name is tested against the selection filter, which is why
					// an empty File is passed.
					if (!fileFilter.accept(new File (""), serverFiles.get(j).getName())) {
						Logger2.log(10000, "ClientThreadManager", "Skipping " + serverFiles.get(j).getName() + ". It matches a selection filter: " + selectionFilter);
						continue;
					}
				}

				String name ="";
				/* When the request has a relative path, the name is relative path + sep + filename */
				if (bReq.getRelativePath() != null && bReq.getRelativePath().length() > 0) {
					name = bReq.getRelativePath() + CommonUtils.SEPARATOR +
					serverFiles.get(j).getName();
				} else {
					name = serverFiles.get(j).getName();
				}

				// Names that normalise to a place outside the actual root, for example through
				// "..", are skipped before anything is created or handed on.
				if (!isWithinFolder(config.getActualRootFolder(), new File (config.getActualRootFolder(), name))) {
					Logger2.log(40000, this, "Skipping " + name + ". It resolves outside of " + config.getActualRootFolder().getAbsolutePath());
					continue;
				}

				/*
				 * Both files and folders are returned in the same list.
				 * Folder names end with "/" or "\"
				 */
				serverFiles.get(j).setName(name);
				if (name.endsWith("/") || name.endsWith("\\")) {// It was a folder
					oneHolder = serverFiles.get(j);
					Logger2.log(10000, "ClientThreadManager", oneHolder.toString());
					// A folder with status 5 is created if it is missing and pushed onto
					// foldersToProcess, which the reader drains before the next temp-file entry.
					// Raising folderCount keeps the reader's i < folderCount check consistent.
					// Folder entries with status 4 go to processOneFile.
					if (oneHolder.getStatus() == 5) {
						File newFolder = new File (config.getActualRootFolder(), name);
						if (newFolder.exists() == false) {
							newFolder.mkdirs();
						}
						foldersToProcess.push(newFolder.getAbsolutePath());
						incrementFolderCount();
						foundFolder = true;
					} else if (oneHolder.getStatus() == 4) {
						processOneFile (serverFiles.get(j), false);
					}
				} else {
					// The calling thread is forced only when the caller asked for it and the
					// entry's status is 2. A status of 6 or 5 marks the cache for rebuilding, and
					// a status of 3 lowers the count of files expected on the server.
					boolean forcePrimaryThread = useMainThread && serverFiles.get(j).getStatus() == 2;
					if (serverFiles.get(j).getStatus() == 6 ||
							serverFiles.get(j).getStatus() == 5){
						foundFolder = true;
					}
					if (serverFiles.get(j).getStatus() == 3) {
						expectedFileCountOnServer--;
					}
					processOneFile (serverFiles.get(j), forcePrimaryThread);
				}
			}

			// When no file is expected to remain on the server, the response status is 2, the mode
			// is 2 and file properties are kept, the local copy of the folder is deleted.
			if (expectedFileCountOnServer == 0 &&
				sfResponse.getStatus() == 2 &&
				this.config.getBackupMode() == 2 &&
				this.config.hasFileProperties() ) {
				File oneFolder = new File (actualFolderPath);
				FileUtils.deleteFolder(oneFolder);
				Logger2.log(10000, "ClientThreadManager", "Deleting " + actualFolderPath + " from the client machine");
			}

			if (serverFiles.size() + matching < totalFiles) {
				int fileDiff = (totalFiles - (serverFiles.size() + matching));
				BackupStatus.getInstance().addProgress(fileDiff);
				Logger2.log(10000, "ClientThreadManager", "New file count on server: " +
						fileDiff);
			}

			// Now wait for the current folder to be processed
			if (threadPool != null) {
				// Blocks until every file of this folder queued on the pool is done (20 days =
				// 1,728,000,000 ms at most). The cache decisions below need the final errorCount.
				threadPool.waitForCompletion (24l * 60 * 60 * 1000 * 20); // Wait up to 20 days
			}

			// A type-2 cache is cast to DeletedFileCache here. It is rebuilt when the server
			// reported new or changed folders or when files were deleted.
			if (lfStatus.getCacheType() == 2 &&
				(foundFolder || ((DeletedFileCache)lfStatus).getDeletedFiles().size() > 0)) {
				Logger2.log(20000, this, "Rebuilding client cache");
				lfStatus.rebuild();
			}

			if (errorCount > 0) {
				if (lfStatus.getCacheType() == 1) {
					Logger2.log(10000, "ClientThreadManager", "Total error count: " + errorCount);
				}
			}

			// A type-1 cache is checked against the server's own listing of the folder and is
			// removed if they disagree.
			if (lfStatus.getCacheType() == 1 && isLocalCacheStale(lfStatus, pathFromRoot)) {// Compares the file list on the server with the files on the client
				Logger2.log(10000, "ClientThreadManager", "Removing cache file for " + pathFromRoot + ". Local file count does not match with server.");
				lfStatus.removeCache();
			}

			if (config.getSettings().isFolderNotificationEnabled()) {
				backupProcessor.onFolderCompleted (actualFolderPath, config);
			}
		}
	}

	/**
	 * Synchronized because the lister thread (through writeFolderEntry) and the reader thread
	 * (through processFolder) both raise the counter.
	 */
	private synchronized void incrementFolderCount () {
		folderCount++;
    }

	/**
	 * Compares normalised absolute paths, so "..", "." and repeated separators are resolved before
	 * the prefix test. Example: base "C:\r" and target "C:\r\..\x" normalise to "C:\r" and "C:\x",
	 * giving false. A path that cannot be parsed also gives false.
	 */
	private static boolean isWithinFolder (File base, File target) {
		try {
			Path basePath = base.toPath().toAbsolutePath().normalize();
			Path targetPath = target.toPath().toAbsolutePath().normalize();
			return targetPath.startsWith(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	@Override
	public final void onFileProcessed (DataHolder h2) {
		// The processor's thread count changes only when the holder's recorded thread name differs
		// from the current thread, which is the case on a pool thread. The matching decrement at
		// the end keeps the count balanced.
		if (!h2.getThreadName().equals(Thread.currentThread().getName())) {// If a DIFFERENT thread has called this method
			Logger2.log(10000, "ClientThreadManager", "Incrementing thread count.");
			backupProcessor.incrementThreadCount();
		}

		ThreadDataHolder tdh = ((ThreadDataHolder)h2);
		int status = 0;
		try {
			status = backupProcessor.processFile (tdh.getJob(), tdh.getFileEntry());
		} catch (Exception e) {
			Logger2.logException(40000, this, "CTM Error: " + e.getMessage(), e);
			// An exception from processFile is handled the same way as a failed file.
			status = 3; // Treated like a failed file
		}
		if (status > 0) {// error has occurred
			// The local cache for the folder is removed, so all files in it are checked again next time
			Logger2.log(10000, "ClientThreadManager", "Backup aborted. Removing cache file");
			// The cache file is located from the actual root plus the entry's root-relative name
			// that processFolder set.
			File profileFile = new File (tdh.getJob().getActualRootFolder(), tdh.getFileEntry().getName());
			String profileName = tdh.getJob().getProfileName();
			String serverPath = tdh.getJob().getServerPath();
			FolderCache.removeCacheFile (profileFile, profileName, serverPath);
			errorCount++;
		}

		if (!h2.getThreadName().equals(Thread.currentThread().getName())) {// If a DIFFERENT thread has called this method
			Logger2.log(10000, "ClientThreadManager", "Decrementing thread count.");
			backupProcessor.decrementThreadCount();
		}
	}

	/**
	 * Reads folder entries until stopped, cancelled or out of entries. New folders reported by the
	 * server are processed before the next entry is read from the file. i counts folders taken
	 * from either source, and folderCount counts folders added to either source, so i <
	 * folderCount means work is already waiting.
	 */
	private void processFolderList () throws IOException, SyncException {
		if (backupProcessor.isCancelled()) {
			return;
		}
		// Just wait for the first folder to appear on the temp file
		waitForFolderCount (0);
		DataInputStream dReader = new DataInputStream (new FileInputStream (tempListFile));

		int i = 0;
		// New folders reported by the server are pushed here and processed before
		// the next folder is read from the temp file
		LinkedList<String> folders2Process = new LinkedList<String>();
		Set<String> recentlyDeletedFolderFromClient = new HashSet<String>();

		while (!aborted && !backupProcessor.isCancelled()) {
			boolean isFileMapped = false;
			String name = null;
			int totalFilesInFolder = 0;
			int totalFoldersInFolder = 0;
			int largeFileCount = 0;

			if (backupProcessor.isStopRequested()) {
				this.aborted = true;
				break;
			} else if (folders2Process.size() > 0) {
				name = folders2Process.pop();
			} else {
				try {
					// The fields are read in the order writeFolderEntry wrote them. Reading past
					// the last entry throws, which ends the loop.
					name = dReader.readUTF();
					totalFilesInFolder = dReader.readInt();
					totalFoldersInFolder = dReader.readInt();
					largeFileCount = dReader.readInt();
					isFileMapped = true; // Names read from the file may be virtual paths
				} catch (IOException e) {
					Logger2.log(10000, "ClientThreadManager",
							"Unable to read next folder name from " + tempListFile.getAbsolutePath() +
							". Total folders read: " + i + ". Total folder count: " + folderCount + ". ERROR: " + e.getMessage());
					break;
				}
			}

			if (Logger2.isDebugEnabled("ClientThreadManager")) {
				Logger2.log(10000, "ClientThreadManager", "Processing folder name: " + name + ", File: " + totalFilesInFolder + ", Folders: " + totalFoldersInFolder );
			}

			i = i+1;
			try {
				// A folder is processed in the calling thread when the client is configured to
				// single-thread large files and it holds more than 2 files over 50 MiB, or when
				// the job forces single-threading.
				boolean forceSingleThread = (ClientConfig.getInstance().isSingleThreadForLargeFiles() && largeFileCount > 2) || this.config.isForceSingleThread();
				if (Logger2.isDebugEnabled("ClientThreadManager")) {
					if (forceSingleThread) {
						Logger2.log(10000, "ClientThreadManager", "Forcing single thread" );
					} else {
						Logger2.log(10000, "ClientThreadManager", "Will use up to " + ClientConfig.getInstance().getThreadCount() + " threads. Total CPU: " + Runtime.getRuntime().availableProcessors());
					}
				}

				processFolder (name, isFileMapped, folders2Process, backupProcessor.isLocalCacheCheckEnabled(), recentlyDeletedFolderFromClient, forceSingleThread);
			} catch (IOException ex) {
				BackupRunner.onIoError();
				backupProcessor.onFolderFailed (name, config);
				Logger2.logException(40000, this, "Unable to backup " + name + ". " + ex.getMessage(), ex);
			} catch (Throwable e) {
				backupProcessor.onFolderFailed (name, config);
				Logger2.logException(40000, this, "CTM Exception - Unable to backup " + name + ". " + e.getMessage(), e);
			}

			if (aborted) {
				break;
			} else if (i < folderCount) {
				continue; // More folders are already listed
			}

			// When no waiting folder is known and the lister has finished, the work is complete;
			// otherwise the loop waits for the lister to write more.
			if (done) { // i.e i >= folderCount and listing is complete
				break;
			} else {
				// wait for more folders to be added or the listing to be completed
				waitForFolderCount (i + 1);
			}
		}
		dReader.close();
	}

	/** Recursively lists the folders under start and writes one entry per folder.
	 *
	 * @param dos
	 * @param start Root of the folder tree to backup
	 * @return Total number of files found
	 */
	final int listFolderTree (DataOutputStream dos, File start, boolean isStart) {
		if (start == null ||
			dos == null) {
			return 0;
		}

		String path = start.getAbsolutePath();
		// Exclusion, link checks and filtering all use the actual path, while entries are written
		// with start's own path.
		path = toActualPath(path);

		if (isStart) {
			Logger2.log(10000, "ClientThreadManager", "Listing files for: " + start.getAbsolutePath());
		}

		if (path == null) {
			return 0;
		}

		if (this.excludeList == null) {
			Logger2.log(40000, this, "Exclude list is NULL.");
		} else if (this.excludeList.contains(path)) {
			return 0;
		}

		// Symbolic links and junction points are skipped unless configured otherwise
		File aFolder = new File (path);

		boolean backupSymLinks = ClientConfig.getInstance().isBackupSymLinks();
		if (!backupSymLinks) {
			if (junctionChecker.isSymbolicLink(aFolder)||
				junctionChecker.isJunction(aFolder)) {
				Logger2.log(20000, this, start.getAbsolutePath() + " is a symbolic link or Junction point. Skipping it.");
				return 0;
			}
		}

		File folder2 = new File (path);
		if (selectionFilter != null && selectionFilter.trim().length() > 0) {
			ProgressCallback filFilter = new FilterParser().createFilter (selectionFilter, 2);
			if (!filFilter.accept(folder2, "") ) {
				Logger2.log(10000, "ClientThreadManager", "Skipping " + folder2.getAbsolutePath() +
						". Selection filter specified. SelFilter: " + selectionFilter);
				return 0; // This folder is excluded
			}
		}

		String lowerName = folder2.getName();
		boolean globallyFiltered = false;
		// On Windows, the recycle bin and System Volume Information folders are always skipped,
		// whatever the filters say.
		if (Platform2.isWindows()) {
			if (lowerName.equalsIgnoreCase("$Recycle.bin")) {
				globallyFiltered = true;
			} else if (lowerName.equalsIgnoreCase("System Volume Information")) {
				globallyFiltered = true;
			}
		}

		if (globallyFiltered) {
			Logger2.log(10000, "ClientThreadManager", "Skipping " + folder2.getName() + " due to global file excluder.");
			return 0;
		}

		if (backupProcessor.isCancelled()) {
			return 0;
		}

		if (start.isDirectory() || config.isMappedDrive()) {
			File [] files = null;

			// A mapped drive's root is listed through its actual path. Its child folders are
			// turned back into virtual paths so that their entries stay virtual.
			if (config.isMappedDrive() && isStart) {// The mapped drive is listed through its actual path
				files = (new File (path)).listFiles ();
			} else {// A folder
				files = start.listFiles ();
			}

			// A null listing means the folder could not be read. The reason, or a plain note, goes
			// to the job's backup log, and the folder adds nothing to its parent's count.
			if (files == null) { // It is possible that the user does not have access to the folder
				FileAccessChecker fac = new FileAccessChecker ();

				String toplevelReason = FileAccessChecker.getAccessError(start);

				if (toplevelReason != null) {
					String profileUsername = System.getProperty("user.name","Unknown");
					String verbose = "Read error 20015 occurred on folder " + toActualPath(start.getAbsolutePath()) +
							" when accessed by " + profileUsername + ". Cause: " + toplevelReason + ".";

					Logger2.log(40000, this, verbose);

					String errMsg = Messages.getInstance().getString("ERROR_ACCESS_DENIED",
							toActualPath(start.getAbsolutePath()),
							profileUsername);
					BackupLogEntry ble = new BackupLogEntry (errMsg, 6, 0L);
					ble.addTo(this.config.getJobName(), backupProcessor.getBackupLog() );
				} else {
					Logger2.log(30000, this, "Unable to fetch files/folders for " + toActualPath(start.getAbsolutePath()) + "." +
					" This path will be ignored.");
					BackupLogEntry ble = new BackupLogEntry (toActualPath(start.getAbsolutePath()), 6, 0L);
					ble.addTo(this.config.getJobName(), backupProcessor.getBackupLog() );
				}
				return 0; // If folder is not readable, do not track child info in the parent folder
			}

			File oneFile = null;
			int fileCount2= 0;
			int folderCount2 = 0;
			// This local folderCount sums the files of the subtree for the return value; the field
			// of the same name is not touched here.
			int folderCount = 0;
			int largeFileCount = 0;

			for (int iIndex = 0; iIndex < files.length; iIndex++) {
				if (files[iIndex].isDirectory()) {
					if (config.isMappedDrive() && isStart) {
						String virtualPathString = toVirtualPath(files[iIndex].getAbsolutePath());
						oneFile = new File (virtualPathString);
					} else {
						oneFile = files[iIndex];
					}
					folderCount2 = folderCount2 + 1;
					int appendedFolder = listFolderTree(dos, oneFile, false);
					BackupStatus.getInstance().folderListed();
					folderCount = folderCount + appendedFolder;
				} else {
					// 50 * 1024 * 1024 = 52,428,800 bytes; files over this size count as large.
					if (files[iIndex].length() > 50 * 1024 * 1024) {
						largeFileCount = largeFileCount + 1;
					}

					this.fileCount = this.fileCount + 1;
					fileCount2 = fileCount2 + 1;
					folderCount = folderCount + 1;
					BackupStatus.getInstance().fileListed();
				}
			}

			if (Logger2.isDebugEnabled("ClientThreadManager")) {
				Logger2.log(10000, "ClientThreadManager", "Writing: " + start.getAbsolutePath() + " - FileC: " + fileCount2 + ", FolderC: " + folderCount2);
			}
			writeFolderEntry(dos, start, fileCount2, folderCount2, largeFileCount);
			return folderCount;
		} else {
			Logger2.log(30000, this, start.getAbsolutePath() +
					" is NOT a directory.");
			return 0;
		}
	}

	/**
	 * Polls once a second, up to max.dir.wait.iteration times (1000 by default, about 1000
	 * seconds). It returns early when the listing is done, the run is cancelled, or the shared
	 * folderCount exceeds the argument. An interrupt is logged and the polling goes on.
	 */
	private void waitForFolderCount (int folderCount) {
		int waitingIteration = Integer.parseInt(System.getProperty("max.dir.wait.iteration", "1000"));
		for (int i=0;i < waitingIteration;i++) {
			if (done) {
				return;
			} else if (backupProcessor.isCancelled()) {
				return;
			} else if (this.folderCount > folderCount) {
				return;
			}
			try {
			    Thread.sleep(1000);
	        } catch (InterruptedException e) {
	        	Logger2.logException(40000, this, e.getMessage(), e);
	        }
		}
		Logger2.log(30000, this, "Waited about " + waitingIteration +" seconds to read folder. Giving up. " +
				"Consider increasing the value of max.dir.wait.iteration parameter to wait longer.");
	}

	/**
	 * Lists one folder, recursing into subfolders when asked, and writes entries in the same
	 * child-before-parent order as listFolderTree. Unlike listFolderTree it applies no exclude
	 * list, filter or link checks. In modes 1 and 2 a missing folder is created first.
	 */
	private void sendFolderListing (DataOutputStream dos, File replacement, boolean recursive, int depth) throws SyncException {
		Logger2.log(10000, "ClientThreadManager", "Fetching files for " + replacement.getAbsolutePath());
		if (replacement.exists() == false) {
			if (config.getBackupMode() == 2  ||
				config.getBackupMode() == 1) {
				replacement.mkdirs();
			}
		}

		File [] files = replacement.listFiles();

		// An unreadable folder stops the listing with error code 100 instead of being skipped.
		if (files == null) {
			// It is possible that the user does not have access to the folder
			throw new SyncException ("Unable to fetch files/folders for " + replacement.getAbsolutePath() + "." +
					" This path will be ignored.", 100);
		}

		Logger2.log(10000, "ClientThreadManager", "Total files/folders found: " + files.length);
		File oneFile = null;
		int fileCount = 0;
		int folderCount = 0;
		int largeFileCount = 0;

		for (int iIndex = 0; iIndex < files.length; iIndex++) {
			oneFile = files[iIndex];

			if (files[iIndex].isDirectory()) {
				folderCount = folderCount + 1;
				if (recursive) {
					sendFolderListing(dos, oneFile, recursive, depth + 1);
				}
			} else {
				this.fileCount = this.fileCount + 1;
				fileCount = fileCount + 1;
				if (files[iIndex].length() > 50 * 1024 * 1024) {
					largeFileCount = largeFileCount + 1;
				}
			}
		}

		Logger2.log(10000, "ClientThreadManager", "Total files: " + this.fileCount);
		writeFolderEntry(dos, replacement, fileCount, folderCount, largeFileCount);
	}

	/**
	 * Writes one entry: UTF path, file count, subfolder count, large-file count. processFolderList
	 * reads the fields in this same order. The shared counter rises only after all fields were
	 * written, and a failed write is logged without raising it.
	 */
	private void writeFolderEntry (DataOutputStream dos, File folder, int fileCount, int folderCount, int largeFileCount) {
		try {
			if (Logger2.isDebugEnabled("ClientThreadManager")) {
				Logger2.log(10000, "ClientThreadManager", "Writing: " + folder.getAbsolutePath() + ", Files: " + fileCount + ", Folders: " + folderCount);
			}
			dos.writeUTF (folder.getAbsolutePath());
			dos.writeInt(fileCount);
			dos.writeInt(folderCount);
			dos.writeInt(largeFileCount);
			incrementFolderCount();
			dos.flush();
		} catch (IOException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		}
	}

	/**
	 * Turns each folder name from the server-side cache into a folder under the actual root and
	 * lists it without recursion. The text after the first '/' is the relative path: "job/sub/a"
	 * becomes root/sub/a. A name with no slash, or a slash at position 0, maps to the root itself.
	 * Blank names and names outside the root are skipped.
	 */
	private long sendServerCachedFolders (DataOutputStream dos, SsCacheManager cacheHolder) throws SyncException {
		Iterator<String> fIterator = cacheHolder.getFolders();
		String folderName;
		String startingFolder;

		long totalFiles = 0;
		while (fIterator.hasNext()) {
			folderName = fIterator.next();
			if (folderName.trim().length() == 0) {
				continue;
			}
			startingFolder = this.config.getActualRootFolder().getAbsolutePath();
			int firstSlash = folderName.indexOf('/');
			if (firstSlash > 0) {
				if (folderName.length() > firstSlash) {
					folderName = folderName.substring(firstSlash + 1);
				} else {
					Logger2.log(30000, this, "The server sent a cached folder that has nothing after slash. [" + folderName + "]");
					continue;
				}
			} else {
				folderName = "";
			}

			File replacement = null;
			if (firstSlash > 0) {// Has a slash
				replacement = new File (startingFolder, folderName);
			} else {
				replacement = new File (startingFolder);
			}

			if (!isWithinFolder(new File (startingFolder), replacement)) {
				Logger2.log(40000, this, "The server sent a cached folder outside of " + startingFolder + ". [" + folderName + "]");
				continue;
			}

			// The returned total is the sum of the file counts of the cached folders, and backup()
			// reports it as the job's file total.
			totalFiles += FileUtils.countFiles(replacement, false, null);
			sendFolderListing (dos, replacement, false, 0);
		}
		return totalFiles;
	}
}
