package com.velronia.syncrify.client;

import app.util.FileUtils2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

import com.velronia.crypto.FileUtils;
import app.crypt.FilterParser;
import util.Tokenizer;
import errors.ParseException;
import com.velronia.logging.Logger2;

/**
 * Caches a folder's direct children so later runs can skip the folder when nothing has changed.
 */
public class FolderCache {

	public static void removeCache(File localRoot, String profileName, String serverPath) {

		if (!localRoot.exists()) {
			Logger2.log(Logger2.WARN, "LocalFolderStatus", "Wanted to remove cache but candidate file is either null or does not exist.");
		}

		// A file path maps to its parent folder, so the cache deleted is the one of the folder
		// holding it.
		File localFolder = localRoot.isDirectory() ? localRoot : localRoot.getParentFile();
		FolderCache lfs = new FolderCache(profileName, serverPath, localFolder.getAbsolutePath(), localFolder.getAbsolutePath(), "");
		File f = lfs.getCacheFile(true);
		Logger2.log(Logger2.DEBUG, "LocalFolderStatus", "Deleting " + f.getAbsolutePath());
		f.delete();
	}

	protected boolean enabled = true;
	protected boolean valid = true;

	private String selectionFilter;
	private StringBuffer entryBuffer = new StringBuffer(32 * 1024);
	private int fileCount = 0;
	private int folderCount = 0;
	private int cachedFileCount = 0; // used for reporting number of files in the cache

	/** Folder whose path is recorded in the cache and used for its file name */
	protected File reportFolder;
	/** Folder whose content is listed; can be a VSS snapshot path */
	private File sourceFolder;

	// Profile name and server path are necessary for creating cache file name
	private String profileName, serverPath;

	/**
	 * A null folder name leaves the cache invalid, so every operation becomes a no-op or reports
	 * stale.
	 */
	public FolderCache(String profileName, String serverPath, String vssFolderName, String folderNameForReporting, String selectionFilter) {

		if (vssFolderName == null || folderNameForReporting == null) {
			valid = false;
			return;
		}

		sourceFolder = new File(vssFolderName);
		reportFolder = new File(folderNameForReporting);
		this.profileName = profileName;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter;

	}

	public final void appendFileEntry(File file) {

		if (!enabled || !valid || isCacheFileEntry(file)) {
			return;
		}

		// Each child is written as one CRLF-terminated line after the header that writeCacheFile
		// adds.
		FileEntry fc = new FileEntry(file, usesFlatEntries());
		entryBuffer.append(fc.toLine()).append("\r\n");
		if (file.isFile()) {
			fileCount++;
		} else {
			folderCount++;
		}
	}

	/**
	 * Reads the content of the source folder and extracts the FileEntry set.
	 * Returns null if the folder cannot be listed or if the file or folder count
	 * differs from the expected one.
	 */
	private Set<FileEntry> collectEntries(FilenameFilter fileNameFilter, int originalFileCount, int originalFolderCount) {

		File[] files = null;
		if (fileNameFilter != null) {
			files = sourceFolder.listFiles(fileNameFilter);
		} else {
			files = sourceFolder.listFiles();
		}

		if (files == null) { // the source folder could not be listed
			return null;
		}

		Set<FileEntry> newEntrySet = new HashSet<FileEntry>();
		int count = 0;
		int folderCount = 0;
		for (int i = 0; i < files.length; i++) {
			if (isCacheFileEntry(files[i])) {
				continue;
			}
			newEntrySet.add(new FileEntry(files[i], usesFlatEntries()));
			if (files[i].isFile()) {
				count++;
			} else {
				folderCount++;
			}
		}

		// Comparing counts first rejects added or removed children before any line-by-line check.
		if (count != originalFileCount || folderCount != originalFolderCount) {
			return null;
		}

		return newEntrySet;
	}

	/**
	 * Checks if the cache file exists
	 */
	public final boolean cacheExists() {
		File f = getCacheFile(true);
		return f.exists();
	}

	protected String getCacheExtension() {
		return ".cache";
	}

	/**
	 * The name of the cache
	 */
	public String getCacheName() {
		return "FolderCache";
	}

	public int getCacheType() {
		return 1;
	}

	/**
	 * Returns the cache file
	 * @param addMD5FromPath whether the file name includes an MD5 of the folder path
	 */
	protected final File getCacheFile(boolean addMD5FromPath) {

		File f = null;

		// The cache file can be kept within the local folder
		if (ClientConfig.getInstance().storeCacheInSourceFolder()) {

			// In this mode the file is named just by the extension and sits inside the folder, so
			// profile and server path play no part.
			f = new File(sourceFolder, getCacheExtension());

		} else {
			// Data directory
			String baseDir = ClientConfig.getInstance().getCacheDirectory();
			if (baseDir == null || baseDir.trim().length() == 0) {
				baseDir = ClientEnvironment.getInstance().getConfigFolder();
			}

			// Layout: base/cache name/profile/server path/file name, with the folders created when
			// missing.
			f = new File(baseDir, getCacheName() + FileUtils.fileSeparator + profileName + FileUtils.fileSeparator + serverPath);
			if (!f.exists()) {
				f.mkdirs();
			}

			String cacheFileName = FileUtils2.buildCacheFileName(reportFolder, addMD5FromPath, getCacheExtension());
			f = new File(f, cacheFileName);
		}

		return f;
	}

	public final int getCachedFileCount() {
		return cachedFileCount;
	}

	/**
	 * Returns true if any of the entries have been changed since last cache
	 */
	public final boolean isCacheStale() {
		if (!enabled || !valid) {
			return true;
		}

		if (getCacheType() != 1) {
			throw new RuntimeException("Code is not supposed to go here when CacheType is NOT CT_LOCAL_FOLDER");
		}

		// Construct the File Name Filter from the regular expression, if any
		FilenameFilter filter = null;
		if (selectionFilter != null && selectionFilter.length() > 0) {
			filter = new FilterParser().parse(selectionFilter, 3);
		}

		// Check if cache exists
		File cacheFile = null; // name of the file containing the cache
		cacheFile = getCacheFile(true);
		if (!cacheFile.exists()) {
			// Look for a cache file named without the MD5 and rename it to the name with the MD5
			File oldName = getCacheFile(false);
			if (oldName.exists()) {
				File newName = getCacheFile(true);
				oldName.renameTo(newName);
				cacheFile = newName;
			} else {
				return true;
			}
		}

		// File exists; check if it is not too old
		if (isCacheExpired(cacheFile)) {
			return true;
		}

		// Try to load a FileSet from cache file, if it fails it is a bad cache which needs to be re-built
		InputStreamReader isr;
		try {
			FileInputStream fileInputStream = new FileInputStream(cacheFile);
			isr = new InputStreamReader(fileInputStream, "UTF-8");
		} catch (Exception e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
			return true; // Stale
		}

		try {

			LineNumberReader lnr = new LineNumberReader(isr);
			String cacheHeader = lnr.readLine();

			if (cacheHeader == null) {
				return true;
			}

			Tokenizer st = new Tokenizer(cacheHeader, "|");
			// The header must be filecount|foldercount|path; a malformed file is deleted so it
			// gets rebuilt.
			if (st.getTokenCount() != 3) {
				Logger2.log(Logger2.WARN, this, "Folder cache file " + cacheFile.getAbsolutePath() + " is not in expected format.");
				cacheFile.delete();
				return true;
			}

			String cachedFolderName = st.getToken(2);
			// Guards against two folders sharing a cache file name.
			if (!cachedFolderName.equals(reportFolder.getAbsolutePath())) {
				Logger2.log(Logger2.WARN, this, "Folder cache file " + cacheFile.getAbsolutePath() + " does not contain cache for expected folder: " + st.getToken(2));
				return true;
			}

			int originalFileCount = Integer.parseInt(st.getToken(0));
			int originalFolderCount = Integer.parseInt(st.getToken(1));
			// Extracts the list of file entries from source folder, filtering with suitable criteria
			Set<FileEntry> newEntrySet = collectEntries(filter, originalFileCount, originalFolderCount);
			if (newEntrySet == null) { // file or folder count has changed
				return true;
			}

			// compares cache file's content against the file set
			boolean matchFound = true;
			int matchedEntryCount = 0;
			String oneLine;
			// Compare individual line
			while ((oneLine = lnr.readLine()) != null) {
				try {
					FileEntry fileEntryFromCacheFile = new FileEntry(oneLine);

					if (newEntrySet.contains(fileEntryFromCacheFile)) {
						matchedEntryCount++;
					} else {
						matchFound = false;
						break;
					}

				} catch (ParseException ex) {
					matchFound = false;
					break;
				}
			}

			// Every line must be found and all current entries covered. For example, 5 children
			// and 4 matching lines count as stale.
			if (!matchFound || newEntrySet.size() != matchedEntryCount) {
				matchFound = false;
			} else {
				this.cachedFileCount = originalFileCount;
			}

			lnr.close();
			return !matchFound;

		} catch (Exception ex) {
			Logger2.log(Logger2.ERROR, this, ex.getMessage(), ex);

		} finally {
			try {
				isr.close();
			} catch (IOException ex) {
			}
		}

		// Reached only after an exception, so any read or parse failure counts as stale.
		return true;

	}

	protected boolean isCacheExpired(File cacheFile) {
		// Check if cache is too old
		long msOneDay = 3600 * 1000 * 24;
		// For example, with 7 expiry days the limit is 7 × 86,400,000 ms = 604,800,000 ms; older
		// files are deleted as well.
		if (cacheFile.lastModified() < System.currentTimeMillis() - msOneDay * ClientConfig.getInstance().getCacheExpiryDays()) { // older than n days
			cacheFile.delete();
			return true;
		}
		return false;
	}

	/**
	 * Override this method in cache implementation to facilitate detection of deleted folders
	 * @param recentlyDeletedFolderFromClient list of folder names whose children need to be deleted
	 */
	public void removeDeletedFolders(Set<String> recentlyDeletedFolderFromClient) {
		throw new RuntimeException("This method should not get called");
	}

	public final void rebuildCache() {

		if (!valid) {
			return;
		}

		// Rebuilding lists reportFolder while the staleness check lists sourceFolder, so both must
		// hold the same content.
		FilenameFilter fnf = new FilterParser().parse(selectionFilter, 3);
		File[] files = reportFolder.listFiles(fnf);
		if (files == null) { // the folder could not be listed
			return;
		}

		// The counters are reset so the header matches only the entries written now.
		entryBuffer.setLength(0);
		fileCount = 0;
		folderCount = 0;
		for (int i = 0; i < files.length; i++) {
			appendFileEntry(files[i]);
		}

		writeCacheFile();
	}

	public final void deleteCacheFile() {
		File cacheFile = getCacheFile(true);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
	}

	public final void writeCacheFile() {

		if (!enabled || !valid) {
			return;
		}

		StringBuilder sb2 = new StringBuilder();
		// Header: file count|folder count|folder path
		sb2.append(fileCount).append("|").append(folderCount).append("|").append(reportFolder.getAbsolutePath()).append("\r\n");
		sb2.append(entryBuffer.toString());

		File cacheFile = getCacheFile(true);
		FileUtils2.writeFile(cacheFile, sb2.toString());
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	protected boolean usesFlatEntries() {
		return false;
	}

	private boolean isCacheFileEntry(File file) {
		return ClientConfig.getInstance().storeCacheInSourceFolder() && file.isFile() && file.getName().equals(getCacheExtension());
	}
}
