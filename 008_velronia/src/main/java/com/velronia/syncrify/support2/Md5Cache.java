package com.velronia.syncrify.support2;

import com.velronia.archive.DigestUtils;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientConstants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches MD5 digests of large files in a text file per directory, keyed by file name, length and
 * last-modified time, so unchanged files are not hashed again.
 */
public final class Md5Cache {

	// Name of the cache file kept in each directory
	private static String cacheFileName = ClientConstants.md5CacheFileName;

	public static boolean cacheEnabled = true;

	public static String cacheDirectory = null;


	/**
	 * Turns a directory path into one flat file name by replacing separators and ':' with '~'. For
	 * example, "C:\data" on Windows becomes "C~~data".
	 */
	private static String sanitizeFileName(String fullPath) {
		char array[] = fullPath.toCharArray();
		char fs = CommonUtils.FILE_SEPARATOR.charAt(0);
		for (int i = 0; i < array.length; i++) {
			if (array[i] == fs) {
				array[i] = '~';
			}
			if (array[i] == ':') { // Windows
				array[i] = '~';
			}
		}
		return new String(array);
	}

	/**
	 * Returns the MD5 hex of the file. Returns null when the file is null or missing, or when
	 * hashing throws VelroniaException.
	 */
	public final String computeSignature(File fileObj) {
		if (fileObj == null || fileObj.exists() == false) {
			return null;
		}

		try {
			// If caching is turned off or the file is smaller than 10MB (i.e. 1024 * 1024 * 10) - go ahead & compute md5 normally
			if (cacheEnabled == false || fileObj.length() < 10485760L) {
				return DigestUtils.computeMd5(fileObj);
			}

			// The file is too big for comfort. Let's use the cache
		    File cacheFile;

		    // When cacheDirectory is set, every source directory gets its own cache file there,
		    // named from its sanitized path plus cacheFileName.
		    if (cacheDirectory == null) {

		    	// The Md5 cache file is placed in the same directory as the file.
				cacheFile = new File(fileObj.getParentFile(), cacheFileName);

			} else {

				String fullFileName;
				fullFileName = sanitizeFileName(fileObj.getParent()) + cacheFileName;
				cacheFile = new File(cacheDirectory, fullFileName);

				if (!cacheFile.getParentFile().exists()) {
					cacheFile.getParentFile().mkdirs();
				}
			}


			String sig = null;
			// findCachedSignature fills this with the lines it reads, so the rewrite below keeps
			// the entries of other files.
			Map cacheEntries = new HashMap(); // key = filename, value = Md5CacheEntry

			if (cacheFile.exists()) {

				// Read the contents of the cache
				sig = findCachedSignature(cacheFile, fileObj, cacheEntries);
			}

			// If the signature was found in the cache, go ahead and use it!
			if (sig != null) {
				return sig;
			}


			// Compute the digest
			String newDigest = DigestUtils.computeMd5(fileObj);

			// Save the computed in the cacheEntries so that it can written to the file further down
			Md5CacheEntry cacheEntry = new Md5CacheEntry();
			cacheEntry.setFileName(fileObj.getName());
			cacheEntry.setLength(fileObj.length());
			cacheEntry.setLastModified(fileObj.lastModified());
			cacheEntry.setMd5(newDigest);
			cacheEntry.setCacheTime(System.currentTimeMillis());
			// Replaces any stale entry loaded for the same file name.
			cacheEntries.put(cacheEntry.getFileName(), cacheEntry);

			synchronized (cacheFile.getAbsolutePath().intern()) {

				// On Windows the cache is not saved when the parent path contains a '?'
				if (OsDetector.isWindows() == false || (fileObj.getParentFile() != null && fileObj.getParentFile().getAbsolutePath().toLowerCase().indexOf("?") == -1)) {
					// saveCache writes only entries whose file still exists with the recorded
					// length and timestamp.
					saveCache(cacheEntries, cacheFile, fileObj.getParentFile());
				}
			}
			return newDigest;

		} catch (VelroniaException e) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to compute MD5 signature for file: " + fileObj + ". ERROR: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Loads lines into cacheEntries until the first one matching name, length and mtime, and
	 * returns that MD5. Lines after the hit are not loaded. Returns null on no match or a read
	 * error.
	 */
	private String findCachedSignature(File cacheFile, File targetFile, Map cacheEntries) {
		try {

			FileReader fr = new FileReader(cacheFile);
			LineNumberReader lnr = new LineNumberReader(fr);
			String line;
			String sig = null;
			String targetFileName = targetFile.getName();
			long targetFileLastModified = targetFile.lastModified();
			long targetFileLength = targetFile.length();

			while((line = lnr.readLine()) != null) {

				Md5CacheEntry cacheEntry = new Md5CacheEntry();
				cacheEntry.parseLine(line);
				cacheEntries.put(cacheEntry.getFileName(), cacheEntry);

				// If the file-name, last modified timestamp, and the file length are the same then we have a hit !!!
				if (cacheEntry.getFileName().equals(targetFileName) && cacheEntry.getLastModified() == targetFileLastModified && cacheEntry.getLength() == targetFileLength) {
					sig = cacheEntry.getMd5();
					break;
				}
			}
			lnr.close();
			fr.close();

			return sig;

		} catch(IOException e) {
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			return null;
		}
	}
	/**
	 * Rewrites the whole cache file from cacheEntries. Entries for files that were deleted or
	 * changed in sourceDir are dropped.
	 */
	private void saveCache(Map cacheEntries, File cacheFile, File sourceDir) {
		try {
			PrintWriter pw;
			File dummyFile;
			Md5CacheEntry cEntry;
			Iterator iterator = cacheEntries.values().iterator();

			pw = new PrintWriter(cacheFile);
			while(iterator.hasNext()) {
				cEntry = (Md5CacheEntry) iterator.next();

				dummyFile = new File(sourceDir, cEntry.getFileName());
				if (dummyFile.exists() && dummyFile.length() == cEntry.getLength() && dummyFile.lastModified() == cEntry.getLastModified()) {
					pw.println(cEntry.toLine());
				}
			}
			pw.close();

		} catch(IOException e) {
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage(), e);
		}
	}
	/**
	 * Records a digest that is already known, using the same 10 MB threshold as computeSignature.
	 * The cache file is always put in the file's own directory; cacheDirectory is not used here.
	 */
	public final void storeSignature(File targetFile, String targetFileMd5) {

		if (cacheEnabled == false || targetFile.length() < 10485760L) {
			return;
		}

		File parent = targetFile.getParentFile();

		File cacheFile;
		cacheFile = new File(parent, cacheFileName);

		Map cacheEntries = new HashMap();

		if (cacheFile.exists()) {
			findCachedSignature(cacheFile, targetFile, cacheEntries);
		}

		Md5CacheEntry cacheEntry = new Md5CacheEntry();
		cacheEntry.setFileName(targetFile.getName());
		cacheEntry.setLength(targetFile.length());
		cacheEntry.setLastModified(targetFile.lastModified());
		cacheEntry.setMd5(targetFileMd5);
		cacheEntry.setCacheTime(System.currentTimeMillis());
		cacheEntries.put(cacheEntry.getFileName(), cacheEntry);

		synchronized (cacheFile.getAbsolutePath().intern()) {
			saveCache(cacheEntries, cacheFile, parent);
		}
	}
}
