/*
 * Runs one backup job on the client: a folder scan writes one record per folder to a temporary
 * file, while processFolderList reads those records back, often while they are still being
 * written, and hands each folder to processFolder. The record holds the folder path, its file
 * count, its subfolder count and its large-file count. processFolder sends a folder listing
 * request to the server, and each returned file action runs either on the calling thread or
 * through the CustomThreader, which calls back into onThreadResult, where the processor's
 * processFile does the work. The shared folderCount counter and the finished flag coordinate the
 * writer and the reader: the reader waits until folderCount passes what it has read, or until
 * finished is set. When a server-side cache answers first, its list of cached folders, or its
 * nothing-to-send verdict, replaces the full scan.
 */
package com.velronia.syncrify.client;

import fileops.FileAccessChecker;
import app.crypt.HostInfo;
import app.config.AppConfig;
import errors.ParseException;
import logging.Logger;
import com.velronia.syncrify.protocol.FolderDeleteRequest;
import com.velronia.version.BuildInfo;
import com.velronia.syncrify.protocol.FolderDeleteResponse;
import com.velronia.syncrify.protocol.FolderListingRequest;
import com.velronia.syncrify.protocol.SingleFolderInitialResponse;
import com.velronia.syncrify.protocol.ErrorResponse;
import com.velronia.syncrify.protocol.FileAction;
import com.velronia.syncrify.protocol.FileStatusEntry;
import com.velronia.syncrify.protocol.ProtocolMessage;
import app.crypt.AesFileCrypter;
import com.velronia.a.listener.StringListener;
import app.crypt.ClientUtils;
import app.crypt.CustomThreader;
import com.velronia.commons.util.FileNameFilter;
import app.crypt.FilterParser;
import app.crypt.OsDetector;
import app.crypt.TempFileManager;
import app.crypt.WorkItem;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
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

/**
 * Serves as the WorkProcessor for its own CustomThreader, which hands FileThreadHolder items back
 * to onThreadResult. It also serves as the NameMapper that a folder listing request is given for
 * junction folders reached through a virtual path.
 */
public final class ClientThreadManager implements processing.WorkProcessor, NameMapper {

	/**
	 * Holds the size limit in MB above which listFolderFiles counts a file as large, read from a
	 * system property with 50 passed to ClientUtils.parseInt as the fallback. With 50, the limit
	 * is 52,428,800 bytes.
	 */
	private static final int maxFileSizeMb = ClientUtils.parseInt(System.getProperty("max.file.size.for.enforcing.single.thread", "50"), 50);

	/**
	 * Holds the folder that the collector thread starts listing from, taken from the job.
	 */
	File rootFolder;
	/**
	 * Holds the folder records from writeFolderEntry, which processFolderList reads back in the
	 * same order; startBackup deletes it when processing ends.
	 */
	private File tempListFile;
	/**
	 * Set once every folder record has been written; waitForFolders and the processFolderList loop
	 * use it to stop waiting for more records.
	 */
	boolean finished = false;
	/**
	 * Holds absolute paths that are skipped only on an exact string match against a folder's path.
	 */
	private List<String> excludeList;
	BackupJob2 backupDefinition;
	/**
	 * Counts every file seen across the whole scan, not per folder.
	 */
	int fileCount = 0;
	/**
	 * Counts records written plus folders pushed from server responses; processFolderList compares
	 * its read count against it, and every change goes through incrementFolderCount.
	 */
	int folderCount = 0;
	private StringListener viewer;
	ClientCallbacks processor;
	/**
	 * Set when the processor asks for an abort; processFolder and the processFolderList loop
	 * return or break as soon as they see it.
	 */
	private boolean aborted = false;
	/**
	 * Stays null when the threader cannot be configured, and dispatchFile then runs every file on
	 * the calling thread.
	 */
	private CustomThreader clientThreader;
	private fileops.FileOperations sessionInfo = network.FileNameUtil.getFileOperations();
	/**
	 * An empty prefix means no translation: toActualPath and toVirtualPath then return their
	 * argument as is.
	 */
	private String virtualPathPrefix;
	private String actualPathPrefix;
	private String selectionFilter;
	/**
	 * Reset for each folder that gets a listing response, and incremented in onThreadResult for
	 * each file that failed.
	 */
	private int errorCount = 0;

	/**
	 * Copies the job settings into fields and builds the threader with the configured maximum
	 * thread count. It must finish before startBackup, because the path prefixes that every path
	 * translation reads are set here.
	 */
	public ClientThreadManager(BackupJob2 bdHolder, StringListener viewer, ClientCallbacks processor) {

		rootFolder = bdHolder.getFolderToBackup();
		excludeList = bdHolder.getExcludedFiles();
		backupDefinition = bdHolder;
		this.viewer = viewer;
		this.processor = processor;
		selectionFilter = bdHolder.getSelectionFilter();

		try {
			// A ConfigException is logged and leaves clientThreader null, so construction never
			// fails on configuration.
			clientThreader = new CustomThreader(this, ClientConfig.getInstance().getMaxThreads());
		} catch (com.velronia.a.error.ConfigException e) {
			Logger.log(Logger.ERROR, this, "Unable to start client threader. " + e.getMessage());
			clientThreader = null;
		}
		// Passing the same folder as both sides makes setPathMapping take its equal-paths branch,
		// so both prefixes are empty and path translation is the identity.
		setPathMapping(bdHolder.getFolderToBackup(), bdHolder.getFolderToBackup());
		Logger.log(Logger.DEBUG, "ClientThreadManager", "Starting folder: " + rootFolder.getAbsolutePath());
	}



	/**
	 * Writes one record for each folder named in the server-side cache and returns the sum of
	 * their file counts for setTotalFiles. Text up to and including the first slash of each entry
	 * is dropped, and the rest is resolved under the backup folder.
	 */
	private long addServerCachedFolders(DataOutputStream output, SsCacheManager ssCacheHolder) throws com.velronia.commons.exception.VelroniaException {

		long totalFiles = 0;
		Iterator<String> ssCacheFolders = ssCacheHolder.getCachedPaths();
		while (ssCacheFolders.hasNext()) {
			String folderNameFromServerCache = ssCacheFolders.next();
			// Blank cache entries would resolve to the root, so they are skipped.
			if (folderNameFromServerCache.trim().length() == 0) {
				continue;
			}

			// Root directory is a special case.
			String startingPath = backupDefinition.getFolderToBackup().getAbsolutePath();
			File folder = null;

			// For "job/photos/2020", slashPos is 3 and the remainder "photos/2020" is used. An
			// entry with no slash, or with a slash at index 0, maps to the backup folder itself.
			int slashPos = folderNameFromServerCache.indexOf('/');
			if (slashPos > 0) {
				if (folderNameFromServerCache.length() <= slashPos) {
					Logger.log(Logger.WARN, this, "The server sent a cached folder that has nothing after slash. [" + folderNameFromServerCache + "]");
					continue;
				}
				folderNameFromServerCache = folderNameFromServerCache.substring(slashPos + 1);
			} else {
				folderNameFromServerCache = "";
			}

			if (slashPos > 0) {
				folder = new File(startingPath, folderNameFromServerCache);
				// A remainder such as "../other" normalizes to a path outside the backup folder,
				// so it is logged and skipped rather than written as a record.
				if (!isWithinFolder(new File(startingPath), folder)) {
					Logger.log(Logger.WARN, this, "The server sent a cached folder outside of the backup folder. [" + folderNameFromServerCache + "]");
					continue;
				}
			} else {
				folder = new File(startingPath);
			}
			totalFiles += AesFileCrypter.countFiles(folder, false, null);
			// Non-recursive: each cached folder gets exactly one record with its direct file and
			// subfolder counts.
			writeFolderTree(output, folder, false, 0);
		}
		return totalFiles;
	}

	/**
	 * Makes both paths absolute and normalizes them, which removes "." and ".." by name only and
	 * follows no links. Path.startsWith then compares whole name elements, so "/data/backup2" is
	 * not inside "/data/backup". A path that cannot be parsed counts as outside.
	 */
	private static boolean isWithinFolder(File baseFolder, File candidate) {
		try {
			Path base = baseFolder.toPath().toAbsolutePath().normalize();
			Path target = candidate.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Recursively lists the given folder path, compares with the given cache and backs up whatever is found in the given path that is newer than the cache.
	 */
	public final void startBackup(boolean isDynamic) throws IOException, com.velronia.commons.exception.VelroniaException {

		// Records must exist in tempListFile before processFolderList reads them, so the file is
		// created here first. One of three writers fills it: the selected-folder branch, the
		// server-cache branch, or the collector thread.
		aborted = false;
		tempListFile = TempFileManager.getInstance().createTempFile("dlist");
		Logger.log(Logger.DEBUG, "ClientThreadManager", "Temporary folder names: " + tempListFile.getAbsolutePath());

		SsCacheManager ssCacheHolder = null;
		// The server-side cache is consulted only when the job's build number is at least 754, the
		// backup type is 2 and no single file or folder is selected. A cache left in state 2 after
		// updateCache is dropped, and the full scan runs instead.
		if (backupDefinition.getBuildNumber() >= 754) {
			if (backupDefinition.getBackupType() == 2) {
				if (backupDefinition.getSelectedFile() == null) {
					ssCacheHolder = new SsCacheManager();
					ssCacheHolder.updateCache(backupDefinition.getRemoteServer(), backupDefinition.getUid(), backupDefinition.getPassword(), backupDefinition.getProfileName(),
							backupDefinition.getServerPath(), null);
					if (ssCacheHolder.getState() == 2) {
						ssCacheHolder = null;
					}
					Logger.log(Logger.DEBUG, "ClientThreadManager", "Using server-side cache.");
				}
			}
		}

		// Every branch below closes this stream: directly in the synchronous branches, or in the
		// collector thread after listing.
		DataOutputStream output = new DataOutputStream(new FileOutputStream(tempListFile));

		// Becomes true only when a selected folder, not a regular file, has already been written
		// by writeFolderTree. No collector thread then starts.
		boolean suppressCollector = false;
		if (backupDefinition.getSelectedFile() != null) {
			if (!backupDefinition.getSelectedFile().isFile()) {
				File selected = backupDefinition.getSelectedFile();
				if (selected == null || output == null) {
					suppressCollector = false;
				} else {
					String absolutePath = selected.getAbsolutePath();
					if (absolutePath == null) {
						suppressCollector = false;
					} else {
						// When the processor is already cancelled, the selected folder is ignored and
						// the normal collector runs over the whole root.
						if (processor.isCancelled()) {
							suppressCollector = false;
						} else {
							if (excludeList == null) {
								Logger.log(Logger.WARN, this, "Exclude list is NULL.");
							} else if (excludeList.contains(absolutePath)) {
								// The exclude check compares the selected folder's absolute path
								// as an exact string, so a differently spelled path passes.
								throw new com.velronia.commons.exception.VelroniaException("Selected folder for backup also exists in exclude list. Ignoring the request");
							}
							// The path goes through toVirtualPath before the tree is written; with
							// the identity mapping from the constructor it is unchanged.
							File file = new File(toVirtualPath(absolutePath));
							writeFolderTree(output, file, backupDefinition.isRecursive(), 0);
							suppressCollector = true;
						}
					}
				}
			}
		}

		// Every record already exists here, so finished is set at once and processFolderList never
		// waits for more.
		if (suppressCollector) {
			try {
				output.close();
			} catch (IOException e) {
				Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
			}
			finished = true;
		} else {
			boolean cacheHandled = false;
			if (ssCacheHolder != null && !ssCacheHolder.isIgnorePlease()) {
				if (ssCacheHolder.isNothingToSend()) { // Cache says no files have changed
					finished = true;
					try {
						output.close();
					} catch (IOException e) {
						Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
					}
					processor.setTotalFiles(backupDefinition, 0);
					cacheHandled = true;
				} else if (ssCacheHolder.hasCachedPaths()) {
					long folderFiles = addServerCachedFolders(output, ssCacheHolder);
					try {
						output.close();
					} catch (IOException e) {
						Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
					}
					processor.setTotalFiles(backupDefinition, (int) folderFiles);
					finished = true;
					cacheHandled = true;
				}
			}
			if (!cacheHandled) {
				// incrementThreadCount() here is matched by decrementThreadCount() at state 3 in the
				// collector thread. If the collector fails before that, the matching decrement never runs.
				processor.incrementThreadCount();
				// The collector runs alongside processFolderList on this thread. Each record is
				// flushed as it is written, so the reader can consume records before the scan
				// ends.
				new Thread(new Runnable() {

					@Override
					public void run() {

						// state records the last step reached, so the error log shows whether the
						// listing, the count update, the close, or the thread count decrement failed.
						int state = 0;
						try {
							Thread.currentThread().setName("CTM_FolderCollector");

							// listFolderFiles writes a folder's record after those of all its
							// subfolders, so the deepest folders reach the reader first.
							int totalFiles = listFolderFiles(output, rootFolder, true);
							state = 1;
							Logger.log(Logger.DEBUG, "ClientThreadManager", "Total files: " + totalFiles);

							processor.setTotalFiles(backupDefinition, totalFiles);
							state = 2;

							try {
								output.close();
							} catch (IOException e) {
								Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
							}

							state = 3;
							processor.decrementThreadCount();
							state = 4;
							BackupStatus.getInstance().setScanComplete(true);

							// finished is set last. If anything above throws, it stays false, and
							// the reader stops waiting only through waitForFolders' iteration
							// limit or through cancellation.
							finished = true;
							Logger.log(Logger.DEBUG, "ClientThreadManager", "Total files for: " + rootFolder + " - " + fileCount
									+ ", total folders: " + folderCount);
						} catch (Throwable t) {
							Logger.log(Logger.ERROR, this, "Ran into error while collecting folder names." + " State: " + state + ". Error: " + t.getMessage());
						}
					}
				}).start();
			}
		}

		// getLimit is sampled before and after processing; the server cache's last access is
		// updated only when the two values are equal.
		int errorCountBeforeProcessing = processor == null ? 0 : processor.getLimit();
		// In the selected-folder branch ssCacheHolder is always null, because the cache is built
		// only when nothing is selected, so processing always runs there.
		if (ssCacheHolder == null || !ssCacheHolder.isNothingToSend()) {
			processFolderList(isDynamic);
		} else {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "No file has been modified on the server according to SSCache.");
		}
		int errorCountAfterProcessing = processor == null ? 0 : processor.getLimit();

		if (ssCacheHolder != null) {
			if (errorCountAfterProcessing == errorCountBeforeProcessing) {
				ssCacheHolder.updateLastAccess(null);
			}
		}

		// The record file is removed once processing returns, whichever branch produced it.
		tempListFile.delete();
		Logger.log(Logger.DEBUG, "ClientThreadManager", "Work completed");
	}


	/**
	 * It is possible that the virtual path differs from the actual path.
	 * This function compares the virtual path and the actual path and establishes a path mapping.
	 * The mapping is a pair of prefixes that can be used to transform a virtual path to an actual path and vice versa.
	 */
	private void setPathMapping(File virtualFile, File actualFile) {
		// Scans both absolute paths backwards from the last character until they differ, and keeps
		// the differing heads as prefixes. For vPath "/snap/v2/data/docs" and aPath
		// "/home/data/docs", the tails match for 10 characters ("/data/docs"). At i = 11 they
		// differ ('2' against 'e'), giving virtualPathPrefix "/snap/v2" and actualPathPrefix
		// "/home".
		String vPath = virtualFile.getAbsolutePath();
		String aPath = actualFile.getAbsolutePath();

		if (vPath.equals(aPath)) {
			virtualPathPrefix = "";
			actualPathPrefix = "";
			return;
		}

		// Find path prefixes; i counts characters from the end of each path
		for (int i = 1; i <= Math.min(aPath.length(), vPath.length()); i++) {

			if (aPath.charAt(aPath.length() - i) != vPath.charAt(vPath.length() - i)) {

				// C:\Temp\Start2\orig_back\0002 = vPath
				// C:\Temp\Start\orig_back\0001  = aPath

				if (backupDefinition.isVssAndRoot()) { // Store the whole virtual path.
					// For a VSS root the whole virtual path is the prefix, and toActualPath
					// matches it case-insensitively.
					virtualPathPrefix = vPath;
				} else {
					// storing the "0001" in the above example in virtualPathPrefix
					virtualPathPrefix = vPath.substring(0, ((vPath.length() - i) + 1));
				}

				// storing the "0002"
				actualPathPrefix = aPath.substring(0, ((aPath.length() - i) + 1));
				break;
			}
		}

		Logger.log(Logger.DEBUG, "ClientThreadManager", "VPath = " + virtualPathPrefix);
		Logger.log(Logger.DEBUG, "ClientThreadManager", "APath = " + actualPathPrefix);
	}

	/**
	 * Returns true when the server's list for the folder is empty, when a local file differs from
	 * its server entry, when fewer server entries exist than local files passing the selection
	 * filter, or when the fetch fails with an IOException. Returns false when the cache is
	 * disabled. For example, 4 server entries against 5 filtered local files returns true.
	 */
	private boolean isLocalCacheStale(FolderCache lfStatus, String relativePath, boolean isDynamic) {

		FileListFetcher fetcher = new FileListFetcher();

		if (!lfStatus.enabled) {
			return false;
		}

		try {
			String profileName = backupDefinition.getProfileName();
			String fileList;
			fileList = fetcher.fetchFileList(backupDefinition.getRemoteServer(), profileName, backupDefinition.getUid(), backupDefinition.getPassword(),
					backupDefinition.getEncryptionPassword(), backupDefinition.getServerPath() + "/" + relativePath, false, true, isDynamic, false, 0);
			if (fileList != null && fileList.trim().length() == 0) {
				Logger.log(Logger.DEBUG, this, "File list is empty - meaning the server does not have any file in "
						+ backupDefinition.getServerPath() + "/" + relativePath);
				return true;
			}

			File localFolder = new File(backupDefinition.getFolderToBackup(), relativePath);

			LineNumberReader reader = new LineNumberReader(new StringReader(fileList));
			String oneLine;
			FileEntry oneServerFile;
			int totalFileCountOnServer = 0;

			while ((oneLine = reader.readLine()) != null) {

				if (oneLine.trim().length() == 0) {
					continue;
				}

				// A line that FileEntry cannot parse is logged and left out of
				// totalFileCountOnServer, which can make the count comparison below report the
				// cache stale.
				try {
					oneServerFile = new FileEntry(oneLine);
					File oneLocalFile = new File(localFolder, oneServerFile.getName());

					// Only server entries that exist locally as regular files are compared, but
					// every parsed entry is counted.
					if (oneLocalFile.exists() && oneLocalFile.isFile()) {
						if (!oneServerFile.equals(new FileEntry(oneLocalFile, false))) {
							Logger.log(Logger.DEBUG, this, oneLocalFile.getAbsolutePath() + " does not match with server. Removing cache.");
							return true;
						}
					}
					totalFileCountOnServer++;
				} catch (ParseException be) {
					Logger.log(Logger.ERROR, this, "ONE line from server is invalid: " + oneLine + " - ERROR: " + be.getMessage());
				}
			}

			FilterParser filterParser = new FilterParser();
			// Filter mode 3 is used for this file count, unlike mode 2 in listFolderFiles.
			FileNameFilter filter = filterParser.parse(backupDefinition.getSelectionFilter(), 3);
			File[] localFileArray = localFolder.listFiles(filter);
			// The counts are compared in one direction only: more server entries than local files
			// does not make the cache stale.
			if (totalFileCountOnServer < localFileArray.length) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Total files on the server: " + totalFileCountOnServer
						+ ", file count on client is " + localFileArray.length + ". Removing local cache.");
				return true;
			}

		} catch (IOException e) {
			String debugString = "Remote server: " + backupDefinition.getRemoteServer() + ", Profile: " + backupDefinition.getProfileName()
					+ ", Path = " + backupDefinition.getServerPath() + "/" + relativePath;
			Logger.log(Logger.ERROR, this, "Unable to fetch file list from server. " + debugString + ". Error: " + e.getMessage());
			return true;
		}

		return false;
	}

	/**
	 * Translates a virtual path into the actual path on disk.
	 */
	@Override
	public final String toActualPath(String absoluteVirtualPath) {

		// No mapping: virtual and actual paths are identical.
		if (virtualPathPrefix.length() == 0) {
			return absoluteVirtualPath;
		}

		try {
			// In the VSS-root case, passing the virtual prefix itself returns the actual prefix
			// followed by a backslash.
			if (backupDefinition.isVssAndRoot()) {
				if (absoluteVirtualPath.equalsIgnoreCase(virtualPathPrefix)) {
					return actualPathPrefix + "\\";
				}
			}
			// Swaps the prefixes: with the mapping from setPathMapping's example,
			// "/snap/v2/data/docs/x" becomes "/home" + "/data/docs/x". A path shorter than the
			// prefix makes substring throw, which is logged and yields null.
			return actualPathPrefix + absoluteVirtualPath.substring(virtualPathPrefix.length());
		} catch (Exception e) {
			Logger.logWithCause(Logger.ERROR, this,
					"Unable to get actual path from version path." + " Actual path prefix: " + actualPathPrefix
					+ ", absolute path: " + absoluteVirtualPath
					+ ", virtual path prefix: " + virtualPathPrefix
					+ ". ERROR: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Maps the folder to its actual path and strips the top-level folder plus one separator. For
	 * example, top "/home/u/docs" and folder "/home/u/docs/a/b" give "a/b". A path no longer than
	 * the top folder gives "".
	 */
	private String relativePathOf(String folderName, String topLevelFolder) {

		String fullPath = toActualPath(folderName);
		String answer = "";
		if (fullPath.length() <= topLevelFolder.length()) {
			return "";
		} else {
			// When the top folder already ends in a separator, as "C:\" does, only its own length
			// is removed, so "C:\a\b" gives "a\b", which becomes "a/b" on Windows.
			if (topLevelFolder.endsWith("\\") || topLevelFolder.endsWith("/")) { // Root folder cases, such as C:\\
				answer = fullPath.substring(topLevelFolder.length());
			} else {
				answer = fullPath.substring(topLevelFolder.length() + 1);
			}
		}
		if (OsDetector.isWindows()) {
			answer = ClientUtils.replace(answer, "\\", "/");
		}

		return answer;
	}

	@Override
	public final String toVirtualPath(String actualPathOnDisk) {
		if (virtualPathPrefix.length() == 0) {
			return actualPathOnDisk;
		}

		// Replaces the actual path prefix with the virtual path prefix.
		try {
			return virtualPathPrefix + actualPathOnDisk.substring(actualPathPrefix.length());
		} catch (Exception e) {
			Logger.logWithCause(Logger.ERROR, this,
					"Unable to get virtual path from actual path." + " Actual path prefix: " + actualPathPrefix
					+ ", actual path: " + actualPathOnDisk
					+ ", virtual path prefix: " + virtualPathPrefix
					+ ". ERROR: " + e.getMessage(), e);
			return actualPathOnDisk;
		}
	}

	/**
	 * Wraps the server's action in a FileThreadHolder carrying a new FileStatusEntry, with the
	 * relative path and status copied across, plus the job. It then either runs it inline through
	 * onThreadResult or queues it on the threader, which later calls onThreadResult from a worker
	 * thread.
	 */
	private void dispatchFile(FileAction oneHolder, boolean forceSingleThread) {

		FileThreadHolder threadDataHolder = new FileThreadHolder();
		FileStatusEntry entry = new FileStatusEntry();
		entry.setPath(oneHolder.getRelPath());
		entry.setStatus(oneHolder.getStatus());
		threadDataHolder.setFileHolder(entry);
		threadDataHolder.setFolderHolder(backupDefinition);

		if (forceSingleThread && (ClientConfig.getInstance().getMaxThreads() > 1)) {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Forcing single thread processing for " + oneHolder.getRelPath());
		}

		// Work runs inline when single threading is forced, when there is no threader, or when the
		// configured maximum is below 2.
		if (forceSingleThread || (clientThreader == null) || (ClientConfig.getInstance().getMaxThreads() < 2)) {
			onThreadResult(threadDataHolder);
		} else {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Handing file in a different thread");
			clientThreader.execute(threadDataHolder);
		}
	}

	/*
	 * Asks the server whether old files in the given folder should be deleted from the client and, if so, deletes them.
	 * Returns true when files were deleted.
	 */
	private boolean deleteOldFilesOnClient(String folderName) throws IOException, com.velronia.commons.exception.VelroniaException {
		// Sends a FolderDeleteRequest for the folder and returns true when the server reports the
		// folder deleted and local files older than the reported deletion time have been removed.
		// Any error, null response or other operation code returns false.
		File file = new File(folderName);
		FolderDeleteRequest request = new FolderDeleteRequest(backupDefinition.getJobNumber());
		// The server reads the modification time only from clients that send their build number.
		request.setClientVersion(BuildInfo.getInstance().getBuildNumber());
		request.setMachineName(HostInfo.getHostName2());
		request.setProgressListener(viewer);
		request.setUserId(backupDefinition.getUid());
		request.setPassword(backupDefinition.getPassword());
		request.setProfileName(backupDefinition.getProfileName());
		request.setSelectionFilter(backupDefinition.getSelectionFilter() == null ? "" : backupDefinition.getSelectionFilter());
		request.setRelativePath(relativePathOf(folderName, backupDefinition.getFolderToBackup().getAbsolutePath()));
		request.setJobNumber(backupDefinition.getJobNumber());
		request.setServerPath(backupDefinition.getServerPath());
		request.setBaseFolder(backupDefinition.getFolderToBackup().getAbsolutePath());
		backupDefinition.getCurrentTopLevelFolder();
		// By default the deepest last-modified time, to depth 2, is sent; the property must be
		// exactly "true" for that, and any other value sends the folder's own time. A missing
		// folder sends -1.
		if (file.exists()) {
			if (System.getProperty("check.deep.lmd.for.tws", "true").equals("true")) {
				request.setLastModified(ClientUtils.deepLastModified(file, (FilenameFilter) null, 2));
			} else {
				request.setLastModified(file.lastModified());
			}
		} else {
			request.setLastModified(-1L);
		}

		// The timeout argument is in milliseconds, as in processFolder, so 60000 allows one
		// minute.
		HttpURLConnection connection = (new HttpPoster()).openConnection(backupDefinition.getServerUrlForBinaryOperation(), 1, 60000);
		OutputStream outputStream = connection.getOutputStream();
		// The request is written in full before getInputStream, which is when the server's reply
		// is read.
		request.send(outputStream);
		InputStream inputStream = connection.getInputStream();
		ProtocolMessage response = ProtocolMessage.read(inputStream);
		outputStream.close();
		inputStream.close();

		if (response == null) {
			Logger.logWithCause(Logger.ERROR, this, "Invalid protocol number. Server response is null.", new Throwable());
			return false;
		}
		if (response.getOperationCode() == 1) {
			// Operation code 1 is cast to ErrorResponse, and code 28 to FolderDeleteResponse; each
			// cast relies on ProtocolMessage.read returning the matching type for that code.
			ErrorResponse oneError = (ErrorResponse) response;
			processor.setMessage(3, oneError.getMessage());
			if (oneError.getStatus() == 3) {
				processor.reportError(oneError.getMessage());
				aborted = false;
			}
			Logger.log(Logger.ERROR, this, "Server returned an error. " + oneError.getMessage());
			return false;
		}
		if (response.getOperationCode() == 28) {
			FolderDeleteResponse deletionResponse = (FolderDeleteResponse) response;
			if (deletionResponse.isFolderDeleted()) {
				FileFilter filter = AesFileCrypter.olderThanFilter(deletionResponse.getDeletedTime(), -1);
				AesFileCrypter.deleteMatching(new File(folderName), filter);
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Will delete files older than "
						+ ClientUtils.formatTime(deletionResponse.getDeletedTime()) + " from " + folderName);
				return true;
			}
		}
		return false;
	}

	/**
	 * Backs up one folder: optionally skips it on a fresh local cache, optionally runs client-side
	 * deletion, asks the server which files need action, dispatches each action, and then waits
	 * for the threader before updating the folder cache. Folders the server reports as new are
	 * pushed onto newFoldersOnServer for processFolderList to handle next.
	 */
	private void processFolder(String folderName, boolean folderNameMayBeVirtual, LinkedList<String> newFoldersOnServer,
			boolean forceLocalFolderCache, Set<String> recentlyDeletedFolderFromClient, boolean forceSingleThreadForFolder,
			boolean isDynamic) throws IOException, com.velronia.commons.exception.VelroniaException {

		if (aborted) {
			return;
		}

		String actualFolderName;
		boolean folderNameIsDefinitelyVirtual = false;
		if (folderNameMayBeVirtual) {
			actualFolderName = toActualPath(folderName);
			if (!folderName.equals(actualFolderName)) {
				folderNameIsDefinitelyVirtual = true;
			}
		} else {
			actualFolderName = folderName;
		}

		if (ClientUtils.isTestMode() && folderName.endsWith("BreakItPlease")) {
			// Forced failure for testing.
			throw new IOException("A forced error occurred. No coincident.");
		}

		BackupStatus.getInstance().setCurrentFolder(actualFolderName);

		processor.setMessage(1, Messages.getInstance().getText("STS_PROCESSING", actualFolderName));
		FolderCache lfStatus;

		// The cache is built from both the given and the actual folder name, and it is disabled
		// for backup types 1 and 2.
		lfStatus = new FolderCache(backupDefinition.getProfileName(), backupDefinition.getServerPath(), folderName,
				actualFolderName, backupDefinition.getSelectionFilter());
		if ((backupDefinition.getBackupType() == 2) || (backupDefinition.getBackupType() == 1)) {
			lfStatus.setEnabled(false);
		}

		// For type 0 the cache is enabled only when the local cache check is on and nothing is
		// selected. A non-stale cache counts all of its cached files as matching and unchanged,
		// advances progress, and skips the folder without contacting the server.
		if (backupDefinition.getBackupType() == 0) {
			boolean cacheEnabled = (forceLocalFolderCache && backupDefinition.getSelectedFile() == null);
			lfStatus.setEnabled(cacheEnabled);
			if (lfStatus.isCacheStale()) {
				Logger.log(Logger.DEBUG, "CacheStatus", "Processing " + actualFolderName + ". Local file list has changed.");
			} else {
				processor.addMatchingFiles(lfStatus.getCachedFileCount(), true);
				int matchedFileCount = lfStatus.getCachedFileCount();
				BackupStatus.getInstance().addUnchangedFiles(matchedFileCount);
				BackupStatus.getInstance().addProgress(matchedFileCount);
				BackupStatus.getInstance().folderSkipped();
				Logger.log(Logger.DEBUG, "CacheStatus", "Skipping   " + actualFolderName + ". Local file list has not changed.");
				return;
			}
		}

		/* Client side deletion. */
		else if ((processor.getServerBuildNumber() > 661) && (backupDefinition.getBackupType() == 1)) {
			if (backupDefinition.isDeleteFromServer()) {
				boolean isDeleted = false;

				isDeleted = deleteOldFilesOnClient(folderName);
				if (isDeleted) {
					recentlyDeletedFolderFromClient.add(folderName);
					return;
				}

				lfStatus = new TwsFolderCache(backupDefinition.getProfileName(), backupDefinition.getServerPath(), folderName, actualFolderName, backupDefinition.getSelectionFilter());
				lfStatus.setEnabled(true);
				lfStatus.removeDeletedFolders(recentlyDeletedFolderFromClient);

				Logger.log(Logger.DEBUG, "ClientThreadManager", "Total deleted files: " + ((TwsFolderCache) lfStatus).getRemovedFiles().size());
			}
		}

		boolean rebuildFolderCache = false;

		Logger.log(Logger.DEBUG, "ClientThreadManager", "Processing " + actualFolderName);

		FolderListingRequest requestFromClient = new FolderListingRequest(backupDefinition.getJobNumber());

		// Flag 1 is added when deleting from the server and flag 2 when synchronizing; both can be
		// present.
		if (backupDefinition.isDeleteFromServer()) {
			requestFromClient.addFlags(1);
		}
		if (backupDefinition.isSynchronizeFiles()) {
			requestFromClient.addFlags(2);
		}
		if (folderNameIsDefinitelyVirtual && ClientUtils.isJunctionFolder(new File(actualFolderName))) {
			requestFromClient.setPathMapper(this);
		}

		// This same relative path is used again later by isLocalCacheStale.
		String relativePath = relativePathOf(folderName, backupDefinition.getFolderToBackup().getAbsolutePath());
		// The request reports to lfStatus as it lists the folder, and its getFileCount supplies
		// the client-side file count used after the response.
		requestFromClient.setCacheListener(lfStatus);
		requestFromClient.setProgressListener(viewer);
		requestFromClient.setUserId(backupDefinition.getUid());
		requestFromClient.setPassword(backupDefinition.getPassword());
		requestFromClient.setProfileName(backupDefinition.getProfileName());
		requestFromClient.setFilter(backupDefinition.getSelectionFilter() == null ? "" : backupDefinition.getSelectionFilter());
		requestFromClient.setPath(relativePath);
		requestFromClient.setExcludedPaths(backupDefinition.getExcludedFiles());
		requestFromClient.setJobNumber(backupDefinition.getJobNumber());
		requestFromClient.setServerPath(backupDefinition.getServerPath());
		requestFromClient.setBasePath(backupDefinition.getFolderToBackup().getAbsolutePath());
		requestFromClient.setTopLevelIndex(backupDefinition.getCurrentTopLevelFolder());

		int numMinutesToWait = ClientConfig.getInstance().getDirListingWaitMinutes();
		// Minutes become milliseconds here, so a 10-minute setting gives 600000.
		HttpURLConnection servletConnection = (new HttpPoster()).openConnection(backupDefinition.getServerUrlForBinaryOperation(), 1, numMinutesToWait * 1000 * 60);
		OutputStream output = servletConnection.getOutputStream();
		requestFromClient.send(output);

		InputStream input;
		try {
			input = servletConnection.getInputStream();
		} catch (SocketTimeoutException ste) {
			Logger.log(Logger.ERROR, this, "Client is configured to wait for " + numMinutesToWait + " minutes before timing out while waiting for a directory listing from the server." +
					" Consider increasing the value for numMinutesToWaitForDirListing in ClientConfig.xml.");
			// The SocketTimeoutException is an IOException, so processFolderList's handler sleeps,
			// reports the folder as failed and moves on to the next folder.
			throw ste;
		}

		ProtocolMessage serverResponseHandler = ProtocolMessage.read(input);

		output.close();
		input.close();
		int totalFilesOnClientPriorToBackup = requestFromClient.getFileCount();

		if (serverResponseHandler == null) {
			Logger.logWithCause(Logger.ERROR, this, "Invalid protocol number. Server response is null.", new Throwable());
			return;
		}

		if (serverResponseHandler.getOperationCode() == 1) {
			ErrorResponse oneError = (ErrorResponse) serverResponseHandler;
			processor.setMessage(3, oneError.getMessage());
			if (oneError.getStatus() == 3) {
				processor.reportError(oneError.getMessage());
				aborted = false;
			}

			// The folder's cache file is deleted on a server error before returning.
			lfStatus.deleteCacheFile();

			Logger.log(Logger.ERROR, this, "Server returned an error. " + oneError.getMessage());
			return;

		} else if (serverResponseHandler.getOperationCode() == 23) {
			SingleFolderInitialResponse sfResponse = (SingleFolderInitialResponse) serverResponseHandler;
			List<FileAction> files = sfResponse.getEntries();
			int matchingFileCount = 0;

			// Client files with no server action are counted as matching. For example, 10 files on
			// the client and 3 actions from the server give 7 matching files.
			if (files.size() < totalFilesOnClientPriorToBackup) {
				matchingFileCount = totalFilesOnClientPriorToBackup - files.size();
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Matching file count: " + matchingFileCount);
				processor.addMatchingFiles(matchingFileCount, true);
				BackupStatus.getInstance().addProgress(matchingFileCount);
			}

			// Starts at the number of actions and drops by one for each non-folder action with
			// status 3. If it reaches 0 and the folder status is 2, a type 2 job that deletes from
			// the server removes the whole local folder.
			int expectedFileCountOnServer = files.size();

			String selectionFilter;
			FileNameFilter theFilter = null;
			if ((selectionFilter = backupDefinition.getSelectionFilter()) != null && !selectionFilter.isEmpty()) {
				theFilter = (new FilterParser()).parse(selectionFilter);
			}
			errorCount = 0;

			for (int i = 0; i < files.size(); i++) {

				// Cancel and abort leave only this loop, so the wait, cache and post-backup steps
				// below still run.
				if (processor.isCancelled()) {
					break;
				}
				if (processor.isAbortRequested()) {
					break;
				}

				// If there is a file filter specified, make sure the current file passes it.
				// If it does not pass, do not back it up.
				if (theFilter != null) {
					// The filter is given an empty File and the entry's relative path, so matching
					// uses the path text only.
					if (!theFilter.accept(new File(""), files.get(i).getRelPath())) {
						Logger.log(Logger.DEBUG, "ClientThreadManager", "Skipping " + files.get(i).getRelPath() + ". It matches a selection filter: " + selectionFilter);
						continue;
					}
				}

				String relativeFileName;
				// For request path "docs/a" and entry "x.txt", the name becomes "docs/a" +
				// SEPARATOR + "x.txt", relative to the backup folder.
				if (requestFromClient.getPath() != null && requestFromClient.getPath().length() > 0) {
					relativeFileName = requestFromClient.getPath() + ClientUtils.SEPARATOR + files.get(i).getRelPath();
				} else {
					relativeFileName = files.get(i).getRelPath();
				}

				// An entry such as "../x" that resolves outside the backup folder is logged and
				// never dispatched.
				if (!isWithinFolder(backupDefinition.getFolderToBackup(), new File(backupDefinition.getFolderToBackup(), relativeFileName))) {
					Logger.log(Logger.ERROR, this, "Skipping " + relativeFileName + ". It points outside of " + backupDefinition.getFolderToBackup().getAbsolutePath());
					continue;
				}

				// The relative path is rewritten in place before dispatch, because dispatchFile
				// copies it into the FileStatusEntry and onThreadResult resolves it against the
				// backup folder.
				files.get(i).setRelPath(relativeFileName);

				// A trailing separator marks a folder entry. Status 5 creates the folder when it
				// is missing, queues it and counts it; status 4 dispatches it; other statuses are
				// ignored for folders.
				if (relativeFileName.endsWith("/") || relativeFileName.endsWith("\\")) {
					FileAction oneFileH = files.get(i);
					Logger.log(Logger.DEBUG, "ClientThreadManager", oneFileH.toString());
					if (oneFileH.getStatus() == 5) {
						File newFolder = new File(backupDefinition.getFolderToBackup(), relativeFileName);
						if (!newFolder.exists()) {
							newFolder.mkdirs();
						}
						// push adds at the head and processFolderList pops from the head, so the
						// folder reported last is processed first. incrementFolderCount keeps the
						// reader's count comparison in step with these extra folders.
						newFoldersOnServer.push(newFolder.getAbsolutePath());
						incrementFolderCount();

						rebuildFolderCache = true;
					} else if (oneFileH.getStatus() == 4) {
						dispatchFile(files.get(i), false);
					}
				} else {
					// Single threading is forced only for status 2 entries, and only in a folder
					// already flagged for single threading.
					boolean forceSingleThread = (forceSingleThreadForFolder && (files.get(i)).getStatus() == 2);

					if (files.get(i).getStatus() == 6 || files.get(i).getStatus() == 5) {
						rebuildFolderCache = true;
					}

					if ((files.get(i)).getStatus() == 3) {
						expectedFileCountOnServer--;
					}

					dispatchFile(files.get(i), forceSingleThread);
				}
			}

			if (expectedFileCountOnServer == 0 && sfResponse.getFolderStatus() == 2) {
				if (backupDefinition.getBackupType() == 2 && backupDefinition.isDeleteFromServer()) {

					File folderFromClient = new File(actualFolderName);
					AesFileCrypter.deleteRecursively(folderFromClient);
					Logger.log(Logger.DEBUG, "ClientThreadManager", "Deleting " + actualFolderName + " from the client machine");
				}
			}

			if (files.size() + matchingFileCount < totalFilesOnClientPriorToBackup) {
				int newFileCountOnServer = totalFilesOnClientPriorToBackup - (files.size() + matchingFileCount);
				BackupStatus.getInstance().addProgress(newFileCountOnServer);
				Logger.log(Logger.DEBUG, "ClientThreadManager", "New file count on server: " + newFileCountOnServer);
			}

			if (clientThreader != null) {
				// The wait is 20 days in milliseconds (1,728,000,000), which still fits in an int.
				// The cache must not be rebuilt or checked while queued files are still being
				// processed.
				clientThreader.waitForCompletion(20 * 24 * 3600 * 1000);
			}

			if (lfStatus.getCacheType() == 2) {
				// Status 2 is assumed to mean a TwsFolderCache, which is created only in the
				// client-deletion branch. Any other status-2 instance would fail this cast.
				if (rebuildFolderCache || ((TwsFolderCache) lfStatus).getRemovedFiles().size() > 0) {
					Logger.log(Logger.INFO, this, "Rebuilding client cache");
					lfStatus.rebuildCache();
				}
			}

			if (errorCount > 0 && lfStatus.getCacheType() == 1) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Total error count: " + errorCount);
			}

			// For cache type 1 the cache is checked against the server's list and deleted when
			// stale.
			if (lfStatus.getCacheType() == 1 && isLocalCacheStale(lfStatus, relativePath, isDynamic)) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Removing cache file for " + relativePath + ". Local file count does not match with server.");
				lfStatus.deleteCacheFile();
			}

			if (backupDefinition.getProfile().isDeleteFilesAfterBackup())
				processor.deleteFilesAfterBackup(actualFolderName, backupDefinition);
		}

	}

	/**
	 * Synchronized because the collector thread increments through writeFolderEntry while the
	 * processing thread increments from processFolder.
	 */
	private synchronized void incrementFolderCount() {
		folderCount++;
	}

	@Override
	public final void onThreadResult(WorkItem dataHolder) {

		// A different thread name means a pool worker is running this, so it does the same
		// increment/decrement bracketing as the collector thread.
		if (!dataHolder.getThreadName().equals(Thread.currentThread().getName())) {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Incrementing thread count.");
			processor.incrementThreadCount();
		}

		int answer;
		// The items built in this file come from dispatchFile, which always creates a
		// FileThreadHolder.
		FileThreadHolder actualHolder = (FileThreadHolder) dataHolder;

		try {
			answer = processor.processFile(actualHolder.getFolderHolder(), actualHolder.getFileHolder());
		} catch (Exception e) {
			Logger.logWithCause(Logger.ERROR, this, "CTM Error: " + e.getMessage(), e);
			answer = 3;
		}

		if (answer > 0) {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Backup aborted. Removing cache file");

			// The file is located from the job's backup folder and the relative path set in
			// processFolder.
			File candidateFile = new File(actualHolder.getFolderHolder().getFolderToBackup(), actualHolder.getFileHolder().getPath());
			String profileName = actualHolder.getFolderHolder().getProfileName();
			String serverPath = actualHolder.getFolderHolder().getServerPath();
			FolderCache.removeCache(candidateFile, profileName, serverPath);
			errorCount++;
		}

		if (!dataHolder.getThreadName().equals(Thread.currentThread().getName())) {
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Decrementing thread count.");
			processor.decrementThreadCount();
		}
	}

	/* Processes the list of folders from the temporary file on the disk and backs them up. */
	private void processFolderList(boolean isDynamic) throws IOException, com.velronia.commons.exception.VelroniaException {

		if (processor.isCancelled())
			return;

		// THIS FILE WILL KEEP GROWING AS THE DISCOVERY IS GOING ON.
		// WAIT FOR A FEW FOLDERS TO POPULATE.
		waitForFolders(0);

		DataInputStream input = new DataInputStream(new FileInputStream(tempListFile));

		int totalFoldersRead = 0;

		// Whenever we find a new folder, it is added here.
		LinkedList<String> newFoldersOnServer = new LinkedList<String>();

		// Shared across every folder in the run, so a TwsFolderCache can drop folders already
		// deleted on the client.
		Set<String> recentlyDeletedFolderFromClient = new HashSet<String>();

		int totalFolders;
		int totalFiles;
		int largeFileCount;
		String folderName = null;
		boolean folderNameIsVirtual;

		while (true) {

			if (aborted) {
				break;
			}
			if (processor.isCancelled()) {
				break;
			}

			if (processor.isAbortRequested()) {
				aborted = true;
				break;
			}

			largeFileCount = 0;

			/* Reads a folder from the LinkedList first.
			 If the list is empty, reads the next folder from the file on the disk. */
			if (newFoldersOnServer.size() > 0) {
				// Queued server folders carry no counts, so largeFileCount stays 0 and only job
				// settings can force single threading for them.
				folderName = newFoldersOnServer.pop();
				totalFiles = 0;
				totalFolders = 0;
				folderNameIsVirtual = false;
			} else {
				try {
					// Reads the four fields in the order writeFolderEntry writes them. At the
					// current end of the file this throws EOFException, which also ends the loop.
					folderName = input.readUTF();
					totalFiles = input.readInt();
					totalFolders = input.readInt();
					largeFileCount = input.readInt();
					folderNameIsVirtual = true;
				} catch (IOException e) {
					Logger.log(Logger.DEBUG, "ClientThreadManager", "Unable to read next folder name from " + tempListFile.getAbsolutePath() +
							". Total folders read: " + totalFoldersRead + ". Total folder count: " + folderCount + ". ERROR: " + e.getMessage());
					break;
				}
			}

			if (Logger.isVerbose("ClientThreadManager")) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Processing folder name: " + folderName +
						", File: " + totalFiles + ", Folders: " + totalFolders);
			}

			totalFoldersRead++;

			try {
				boolean forceSingleThread;

				// Single threaded processing is forced when enabled in the configuration and the folder has more than two large files.
				boolean singleThreadEnabled = ClientConfig.getInstance().isSingleThreadForLargeFiles();

				// For example, with the default 50 MB limit, a folder holding three files over 50
				// MB is processed on one thread when enforcement is on. A job that carries the MD5
				// of an encrypted file (deleted after backup) always forces a single thread.
				forceSingleThread = (singleThreadEnabled && largeFileCount > 2) || backupDefinition.isForceSingleThread();

				if (backupDefinition.getMd5OfEncryptedFile() != null) {
					forceSingleThread = true;
				}

				if (Logger.isVerbose("ClientThreadManager")) {
					if (forceSingleThread) {
						Logger.log(Logger.DEBUG, "ClientThreadManager", "Forcing single thread");
					} else {
						Logger.log(Logger.DEBUG, "ClientThreadManager",
								"Will use up to " + ClientConfig.getInstance().getMaxThreads() + " threads. Total CPU: " + Runtime.getRuntime().availableProcessors());
					}
				}

				// The processor's local cache check setting becomes processFolder's
				// forceLocalFolderCache.
				processFolder(folderName, folderNameIsVirtual, newFoldersOnServer, processor.isLocalCacheCheckEnabled(), recentlyDeletedFolderFromClient,
						forceSingleThread, isDynamic);
			} catch (IOException ex) {
				BackupRunner.sleepBeforeRetry();
				processor.onFolderFailed(folderName, backupDefinition);
				// Continue processing the next folder.
				Logger.logWithCause(Logger.ERROR, this, "Unable to backup " + folderName + ". " + ex.getMessage(), ex);
			} catch (Throwable e) {
				processor.onFolderFailed(folderName, backupDefinition);
				Logger.logWithCause(Logger.ERROR, this, "CTM Exception - Unable to backup " + folderName + ". " + e.getMessage(), e);
			}

			if (aborted)
				break;

			// Once the reader has caught up and the scan is still running, it waits for more. For
			// example, after reading 5 of 5, waitForFolders(6) returns when folderCount reaches 7,
			// when finished is set, on cancel, or at the iteration limit.
			if (totalFoldersRead >= folderCount) {
				if (!finished) {
					waitForFolders(totalFoldersRead + 1);
				} else {
					break;
				}
			}
		}

		input.close();
	}


	/**
	 * Recursively counts the files under root, writing one record per listed directory after those
	 * of its subfolders, and returns the subtree's file count. It returns 0 for null input, an
	 * excluded path, a skipped link or junction, a folder rejected by the selection filter, the
	 * two Windows system folders, or a cancelled processor.
	 */
	private int listFolderFiles(DataOutputStream output, File root, boolean isFirst) {

		int fileCountInThisFolder;
		int folderCountInThisFolder;
		int largeFileCount;
		int totalFiles = 0;
		String candidate;

		if (root == null) {
			return 0;
		}
		if (output == null) {
			return 0;
		}

		if ((candidate=root.getAbsolutePath()) == null) {
			return 0;
		}

		// Convert the path to the actual one if the path is a virtual one.
		candidate = toActualPath(candidate);

		if (isFirst)
			Logger.log(Logger.DEBUG, "ClientThreadManager", "Listing files for: " + candidate);

		if (excludeList == null) {
			Logger.log(Logger.ERROR, this, "Exclude list is NULL.");
		} else {
			if (excludeList.contains(candidate))
				return 0;
		}

		File actualFile = new File(candidate);
		boolean symbolicLinksEnabled = ClientConfig.getInstance().isBackupSymLinks();
		// Links and junctions are skipped unless symbolic-link backup is enabled in ClientConfig;
		// the property only chooses between a debug and an info log.
		if (!symbolicLinksEnabled && (sessionInfo.isSymbolicLink(actualFile) || ClientUtils.isJunctionFolder(actualFile))) {
			if (System.getProperty("suppress.warning.logs", "false").equalsIgnoreCase("true")) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", root.getAbsolutePath() + " is a symbolic link or Junction point. Skipping it.");
			} else {
				Logger.log(Logger.INFO, this, root.getAbsolutePath() + " is a symbolic link or Junction point. Skipping it.");
			}
			return 0;
		}

		File actFile = new File(candidate);
		String selectionFilter = this.selectionFilter;
		// If there is a selection filter, then the folders are filtered.
		if (selectionFilter != null && selectionFilter.trim().length() > 0) {
			FilterParser filterParser = new FilterParser();
			// Filter mode 2 applies to folders here and is checked with an empty name.
			FileNameFilter selectionFilterInstance = filterParser.parse(selectionFilter, 2);
			if (!selectionFilterInstance.accept(actFile, "")) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Skipping " + actFile.getAbsolutePath() + ". Selection filter specified. SelFilter: " + selectionFilter);
				return 0;
			}
		}

		// Global File Excluder
		{
			boolean disqual = false;
			String name = actFile.getName();
			if (OsDetector.isWindows()) {
				if (name.equalsIgnoreCase("$Recycle.bin")) {
					disqual = true;
				} else if (name.equalsIgnoreCase("System Volume Information")) {
					disqual = true;
				}
			}
			if (disqual) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Skipping " + actFile.getName() + " due to global file excluder.");
				return 0;
			}
		}

		if (processor.isCancelled())
			return 0;

		int i;
		File file;

		if (root.isDirectory() || backupDefinition.isVssAndRoot()) {
			File[] children;
			if (backupDefinition.isVssAndRoot() && isFirst) {
				file = new File(candidate);
				children = file.listFiles();
			} else {
				children = root.listFiles();
			}

			// File.listFiles returns null on an I/O error. When the access check explains the
			// failure, an access-denied log entry is written; otherwise a generic entry is. The
			// path is ignored in both cases.
			if (children == null) {
				{
					FileAccessChecker accessChecker = new FileAccessChecker();
					String noAccessErrorToTopLevelFolder = FileAccessChecker.checkFileAccess(root);
					if (noAccessErrorToTopLevelFolder != null) {
						String theUser = ClientUtils.getCurrentUser();
						String message = "Read error 20015 occurred on folder " + toActualPath(root.getAbsolutePath()) + " when accessed by " +
								theUser + ". Cause: " + noAccessErrorToTopLevelFolder + ".";
						Logger.log(Logger.ERROR, this, message);
						message = Messages.getInstance().getText("ERROR_ACCESS_DENIED", toActualPath(root.getAbsolutePath()), theUser);
						BackupLogEntry notification = new BackupLogEntry(message, 6, 0L);
						notification.writeTo(backupDefinition.getLogWriter(), processor.getTransferStats());
						return totalFiles;
					}
				}
				Logger.log(Logger.WARN, this, "Unable to fetch files/folders for " + toActualPath(root.getAbsolutePath()) + ". This path will be ignored.");
				BackupLogEntry notification = new BackupLogEntry(toActualPath(root.getAbsolutePath()), 6, 0L);
				notification.writeTo(backupDefinition.getLogWriter(), processor.getTransferStats());
				return totalFiles;
			}

			fileCountInThisFolder = 0;
			folderCountInThisFolder = 0;
			largeFileCount = 0;
			for (i = 0; i < children.length; i++) {
				File theChildFile = children[i];
				// A leading or trailing space in a name can cause errors when backing up to a Windows machine.
				file = theChildFile;
				File current = file;
				// Names with a leading or trailing space are handled only on non-Windows systems.
				// The renamed file replaces current, so the recursion below uses the new name.
				if (!OsDetector.isWindows()) {
					String absolutePath = file.getAbsolutePath();
					if (absolutePath.startsWith(" ") || absolutePath.endsWith(" ")) {
						if (AppConfig.getInstance().getBoolean("autoFixSpacesInFolderNames")) {
							File folderToRename = new File(absolutePath);
							File targetFile;
							if (absolutePath.trim().isEmpty()) {
								targetFile = new File(System.currentTimeMillis() + "-" + ClientUtils.randomString(5));
							} else {
								targetFile = new File(absolutePath.trim());
							}
							boolean success = folderToRename.renameTo(targetFile);
							if (success) {
								Logger.log(Logger.INFO, this, "Fixed leading/trailing space: [" + absolutePath + "]");
								absolutePath = absolutePath.trim();
								current = targetFile;
							} else {
								Logger.log(Logger.ERROR, this, "Unable to rename [" + absolutePath + "] to fix leading/trailing space.");
							}
						} else {
							if (System.getProperty("suppress.warning.logs", "false").equalsIgnoreCase("true")) {
								Logger.log(Logger.DEBUG, "ClientThreadManager", "Folder: [" + absolutePath + "] has either a trailing or leading space in its name." +
										" This can cause errors when backing up to a Windows machine. Consider changing 'autoFixSpacesInFolderNames' to true, which " +
										"will rename the folder name.");
							} else {
								Logger.log(Logger.WARN, this, "Folder: [" + absolutePath + "] has either a trailing or leading space in its name." +
										" This can cause errors when backing up to a Windows machine. Consider changing 'autoFixSpacesInFolderNames' to true, which " +
										"will rename the folder name.");
							}
						}
					}
				}


				if (current.isDirectory()) {
					File oneChild;
					if (backupDefinition.isVssAndRoot() && isFirst) {
						String virtualPathString = toVirtualPath(current.getAbsolutePath());
						oneChild = new File(virtualPathString);
					} else {
						oneChild = current;
					}

					folderCountInThisFolder++;
					totalFiles += listFolderFiles(output, oneChild, false);
					BackupStatus.getInstance().folderListed();
				} else {
					// With the default limit, a file of 60,000,000 bytes exceeds 52,428,800 and
					// counts as large. Such counts feed processFolderList's single-thread
					// decision.
					if (current.length() > 1024L * 1024 * maxFileSizeMb) {
						largeFileCount++;
					}
					// fileCount grows across the whole scan, while totalFiles counts only this
					// subtree.
					fileCount++;
					fileCountInThisFolder++;
					totalFiles++;
					BackupStatus.getInstance().fileListed();
				}
			}

			if (Logger.isVerbose("ClientThreadManager")) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Writing: " + root.getAbsolutePath() +
						" - FileC: " + fileCountInThisFolder + ", FolderC: " + folderCountInThisFolder);
			}
			// Written after all children, so every subfolder's record comes before its parent's.
			writeFolderEntry(output, root, fileCountInThisFolder, folderCountInThisFolder, largeFileCount);

		} else {
			Logger.log(Logger.WARN, this, root.getAbsolutePath() + " is NOT a directory.");
		}

		return totalFiles;
	}

	/**
	 * Polls once a second until more than minFolderCount folder records exist, the collector is
	 * finished, or the processor is cancelled. The default of 1000 iterations gives up after about
	 * 1000 seconds and only logs a warning.
	 */
	private void waitForFolders(int minFolderCount) {

		// Integer.parseInt throws NumberFormatException on a non-numeric property value. An
		// interrupted sleep is logged and the loop goes on counting.
		int maxWaitingIteration = Integer.parseInt(System.getProperty("max.dir.wait.iteration", "1000"));
		int i;
		for (i = 0; i < maxWaitingIteration; i++) {
			if (finished)
				return;
			if (processor.isCancelled()) {
				return;
			}
			if (folderCount > minFolderCount)
				return;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
			}
		}

		Logger.log(Logger.WARN, this, "Waited about "
				+ maxWaitingIteration + " seconds to read folder. Giving up. Consider increasing the value of max.dir.wait.iteration parameter to wait longer.");
	}

	/**
	 * Writes records for a folder, and for its subfolders when recursive, throwing
	 * VelroniaException with code 100 when the folder cannot be accessed or listed. Missing
	 * folders are created for backup types 1 and 2 before the access check.
	 */
	private void writeFolderTree(DataOutputStream output, File selectedFolder, boolean recursive, int level) throws com.velronia.commons.exception.VelroniaException {

		File[] children;
		int fileCountInThisFolder;
		int folderCountInThisFolder;
		int largeFileCount;
		int i;

		Logger.log(Logger.DEBUG, "ClientThreadManager", "Fetching files for " + selectedFolder.getAbsolutePath());

		if (!selectedFolder.exists()) {
			if (backupDefinition.getBackupType() == 2 || backupDefinition.getBackupType() == 1) {
				selectedFolder.mkdirs();
			}
		}

		{
			FileAccessChecker accessChecker = new FileAccessChecker();
			String noAccessErrorToTopLevelFolder = FileAccessChecker.checkFileAccess(selectedFolder);
			if (noAccessErrorToTopLevelFolder != null) {
				String theUser = ClientUtils.getCurrentUser();
				String message = "Read error 20015 occurred on folder " + selectedFolder.getAbsolutePath() +
						" when accessed by " + theUser + ". Cause: " + noAccessErrorToTopLevelFolder + ".";
				throw new com.velronia.commons.exception.VelroniaException(message, 100);
			}
		}

		children = selectedFolder.listFiles();
		if (children == null) {
			String message = "Unable to fetch files/folders for " + selectedFolder.getAbsolutePath() + ". This path will be ignored.";
			throw new com.velronia.commons.exception.VelroniaException(message, 100);
		}

		Logger.log(Logger.DEBUG, "ClientThreadManager", "Total files/folders found: " + children.length);

		fileCountInThisFolder = 0;
		folderCountInThisFolder = 0;
		largeFileCount = 0;
		for (i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				folderCountInThisFolder++;
				if (recursive) {
					try {
						// A failing subfolder is logged so that its siblings and the parent's own
						// record are still written.
						writeFolderTree(output, children[i], recursive, level + 1);
					} catch (com.velronia.commons.exception.VelroniaException se) {
						Logger.log(Logger.ERROR, this, se.getMessage());
					}
				}
			} else {
				fileCount++;
				fileCountInThisFolder++;
				// The large-file limit here is a fixed 50 × 1024 × 1024 = 52,428,800 bytes, not
				// maxFileSizeMb.
				if (children[i].length() > 50 * 1024 * 1024) {
					largeFileCount++;
				}

			}
		}

		Logger.log(Logger.DEBUG, "ClientThreadManager", "Total files: " + fileCount);
		writeFolderEntry(output, selectedFolder, fileCountInThisFolder, folderCountInThisFolder, largeFileCount);
	}

	/**
	 * Writes one record as the UTF path followed by the file, subfolder and large-file counts, the
	 * layout that processFolderList reads back. folderCount rises only after all four writes
	 * succeed; an IOException is logged and the folder is not counted.
	 */
	private void writeFolderEntry(DataOutputStream output, File candidate, int fileCountInThisFolder, int folderCountInThisFolder, int largeFileCount) {
		try {
			if (Logger.isVerbose("ClientThreadManager")) {
				Logger.log(Logger.DEBUG, "ClientThreadManager", "Writing: " + candidate.getAbsolutePath() +
						", Files: " + fileCountInThisFolder + ", Folders: " + folderCountInThisFolder);
			}

			output.writeUTF(candidate.getAbsolutePath());
			output.writeInt(fileCountInThisFolder);
			output.writeInt(folderCountInThisFolder);
			output.writeInt(largeFileCount);
			incrementFolderCount();
			output.flush();
		} catch (IOException e) {
			Logger.logWithCause(Logger.ERROR, this, e.getMessage(), e);
			return;
		}
	}

	/**
	 * Carries the job and the file status entry from dispatchFile to onThreadResult, whether the
	 * work runs inline or on a threader worker.
	 */
	final class FileThreadHolder extends WorkItem {

		private BackupJob2 folderHolder;
		private FileStatusEntry fileHolder;

		public final BackupJob2 getFolderHolder() {
			return folderHolder;
		}

		public final FileStatusEntry getFileHolder() {
			return fileHolder;
		}

		public final void setFolderHolder(BackupJob2 bdDataHolderFor1Thread) {
			folderHolder = bdDataHolderFor1Thread;
		}

		public final void setFileHolder(FileStatusEntry oneFileHolderS2C) {
			fileHolder = oneFileHolderS2C;
		}
	}
}
