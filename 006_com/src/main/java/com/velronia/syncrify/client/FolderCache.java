package com.velronia.syncrify.client;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.archive.FilterParser;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility for maintaining a cache of file/folder contents.
 * 
 *
 */
public final class FolderCache {
	
	private String accountName;
	private String profileName;
	private String excludePattern;
	
	private File baseFolder;
	private File targetFolder;
		
	// Disable or enable folder cache
	private boolean enabled = true;
	private boolean valid = true;
	
	private StringBuffer entries = new StringBuffer(32 * 1024);
	private int fileCount = 0;
	private int folderCount = 0;
	private int loadedCount = 0;
	
	/**
	 * Deletes the cache for a folder.
	 * @param folderOrFile
	 * @param profileName
	 * @param accountName
	 */
	public static void deleteCache(File folderOrFile, String profileName, String accountName) {
		
		if (folderOrFile == null || ! folderOrFile.exists()) {
			Logger2.log(30000, "LocalFolderStatus", "Wanted to remove cache but candidate file is either null or does not exist.");
			return;
		}
		
		File folder;
		if (folderOrFile.isDirectory()) {
			folder = folderOrFile;
		} else {
			folder = folderOrFile.getParentFile();
		}

		// Only the account, profile and folder path are needed to locate the cache file, so both
		// folder arguments use the same path and the pattern is empty.
		FolderCache fc = new FolderCache(profileName, accountName, folder.getAbsolutePath(), folder.getAbsolutePath(), "");
		File fcFile = fc.getCacheFile();
		Logger2.log(20000, "LocalFolderStatus", "Deleting " + fcFile.getAbsolutePath());
		fcFile.delete();
	}
	
	/**
	 * A null base or target folder marks the cache invalid, which makes every later operation a
	 * no-op and isCacheStale always true.
	 */
	public FolderCache(String accountName, String profileName, String baseFolder, String targetFolder, String excludePattern) {
		
		if (baseFolder == null || targetFolder == null) {
			this.valid = false;
			return;
		}
		
		this.baseFolder = new File(baseFolder);
		this.targetFolder = new File(targetFolder);
		
		this.accountName = accountName;
		this.profileName = profileName;
		this.excludePattern = excludePattern;
	}
	
	public final void appendEntry(File f) {
		
		if (!enabled) {
			return;		// Folder cache is disabled
		}
		if (!valid) {
			return;
		}
		
		FileSnapshot item = new FileSnapshot(f);
		// Entries are CRLF-separated lines that follow the header written by saveCache.
		entries.append(item.toLine()).append("\r\n");
		
		if (f.isFile()) {
			fileCount++;
		} else {
			folderCount++;
		}
		
	}

	/**
	 * Method used to load folder listing from base folder
	 * 
	 * @param filter
	 * @param expectedFileCount
	 * @param expectedFolderCount
	 * @return null if the listing failed or the counts do not match
	 */
	private Set listEntries(FilenameFilter filter, int expectedFileCount, int expectedFolderCount) {
		
		File[] files = null;
		if (filter != null) {
			files = baseFolder.listFiles(filter);
		} else {
			files = baseFolder.listFiles();
		}
		
		// listFiles returns null on an I/O error or when the base folder is not a directory.
		if (files == null) {
			return null;	// That means read failed, there was some error
		}
		Set contentSet = new HashSet();
		
		int fileCount = 0;
		int folderCount = 0;
		
		for (int i=0; i<files.length; i++) {
			if (files[i].isFile()) {
				fileCount++;
			} else {
				folderCount++;
			}
			FileSnapshot fs = new FileSnapshot(files[i]);
			contentSet.add(fs);
		}
		
		// A count mismatch means the folder changed since the cache was written, so the cache
		// cannot be reused.
		if (fileCount != expectedFileCount || folderCount != expectedFolderCount) {
			return null;
		}
		
		return contentSet;
	}
	
	private File getCacheFile() {

		File cacheFile;
		
		if (Settings.getInstance().isCacheInBaseFolder()) {			// Keep the cache file inside the base folder
			cacheFile = new File(baseFolder, ".syncache");
		} else {
			File lfsDataFolder = new File(HomeFolder.getInstance().getHomePath() + CommonUtils.FILE_SEPARATOR + "FolderCache" + CommonUtils.FILE_SEPARATOR + accountName + CommonUtils.FILE_SEPARATOR + profileName);
			if (!lfsDataFolder.exists()) {
				lfsDataFolder.mkdirs();
			}
			// The absolute path hash tells apart targets that share a folder name, as in
			// a_12345.cache versus a_-987.cache.
			String cacheFileName = targetFolder.getName() + "_" + targetFolder.getAbsolutePath().hashCode() + ".cache"; 
			cacheFile = new File(lfsDataFolder, cacheFileName);
		}
		
		return cacheFile;
	}
	
	public final int getLoadedCount() {
		return loadedCount;
	}
	
	public final boolean isCacheStale() {
		
		if (!enabled) {
			return true;
		}
		if (!valid) {
			return true;
		}
		
		FilterParser fp = null;
		PatternFilenameFilter folderFilter = null;
		if (excludePattern!=null && excludePattern.length()>0) {			
			// Create a folder filter
			fp = new FilterParser();
			folderFilter = fp.buildFilter(excludePattern, 3);
		}		
		
		// If cache file does not exist at all then this cache is said to be stale
		File cacheFile = getCacheFile();
		if (!cacheFile.exists()) {
			return true;
		}
		
		// Cache has to be deemed stale if it is too old. Refresh cache after certain days
		if (cacheFile.lastModified() < System.currentTimeMillis() - 24*3600*1000L * Settings.getInstance().getCacheExpiryDays()) {
			cacheFile.delete();
			return true;
		}
		
		InputStreamReader fis;
		try {
			fis = new InputStreamReader(new FileInputStream(cacheFile), "UTF-8");
		} catch (Exception e) {
			Logger2.log(40000, this, e.getMessage(), e);
			return true;
		}

		try {

			LineNumberReader lnr = new LineNumberReader(fis);
			String firstLine = lnr.readLine();
			if (firstLine == null) {
				return true;
			}
			// The header must be exactly fileCount|folderCount|absolutePath; any other shape
			// deletes the file.
			DigestUtils tag = new DigestUtils(firstLine, "|");
			if (tag.size() != 3) {
				Logger2.log(30000, this, "Folder cache file " + cacheFile.getAbsolutePath() + " is not in expected format.");
				cacheFile.delete();
				return true;
			}
			
			// Is the old cache file for the same folder that we are looking at?
			if (!tag.getToken(2).equals(targetFolder.getAbsolutePath())) {
				Logger2.log(30000, this, "Folder cache file " + cacheFile.getAbsolutePath() + " does not contain cache for expected folder: " + tag.getToken(2));
				return true;
			}
			
			int fileCount = Integer.parseInt(tag.getToken(0));			
			int folderCount = Integer.parseInt(tag.getToken(1)); 
			Set srcContentSet = listEntries(folderFilter, fileCount, folderCount);
			if (srcContentSet == null) {
				return true;
			}
			
			int matches = 0;
			String line;
			try {
				while ((line = lnr.readLine()) != null) {					
					FileSnapshot fileEntry = new FileSnapshot(line);
					// Every cached line must match a current entry; the first miss stops reading.
					if (srcContentSet.contains(fileEntry)) {
						matches++;
					} else {
						// No match, it is not necessary to read the rest of the file
						return true;
					}
				}				
				// Counts already matched, so equal sizes mean the cache and the folder list each
				// entry exactly once.
				if (srcContentSet.size() == matches) {
					
					this.loadedCount = fileCount;
					
					return false;
				}
			} catch (ConfigException e) {
				return true;
			}
						
		} catch (Exception e) {
			Logger2.log(40000, this, e.getMessage(), e);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}		
		
		// Any parse error or partial match falls through to stale.
		return true;
	}
	
	public final void saveCache() {
		
		if (!enabled) {
			return;
		}
		if (!valid) {
			return;
		}
		
		File f = getCacheFile();
		StringBuffer sb = new StringBuffer();
		// The header counts come from appendEntry calls, and the target path lets isCacheStale
		// verify ownership of the file.
		sb.append(fileCount).append("|").append(folderCount).append("|").append(targetFolder.getAbsolutePath()).append("\r\n");
		sb.append(entries.toString());
		CommonUtils.writeTextEncoded(f, sb.toString(), "UTF-8");
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
