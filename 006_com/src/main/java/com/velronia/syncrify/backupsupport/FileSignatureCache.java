package com.velronia.syncrify.backupsupport;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import app.util.OsUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * These static settings are shared by all instances and read without synchronization.
 */
public final class FileSignatureCache {

	public static boolean enabled = true;
	public static String cacheDirectory = null;
	
	/**
	 * In a path, you must avoid using the file separator in the cached file name. This method replaces the file separator
	 * and the ':' character in a path name with another character so no trouble.
	 * @param path in which file separator and other troublesome characters are to be replaced
	 * @return new path that will have these characters replaced with the ~
	 */
	private static String sanitizeName(String path) {
		char[] pathChars = path.toCharArray();
		char fileSeparator = CommonUtils.FILE_SEPARATOR.charAt(0);
		
		for (int i = 0; i < pathChars.length; i++) {
			if (pathChars[i] == fileSeparator) {
				pathChars[i] = '~';
			}
			if (pathChars[i] == ':') {
				pathChars[i] = '~';
			}
		}
		
		return new String(pathChars);
	}

	/**
	 * Loads the cache from the file.
	 * @param signatureFile to use
	 * @param f whose signature is looked up
	 * @param sigCache receives the loaded records by file name
	 * @return signature of f if the cache holds a matching record, null otherwise
	 */
	private String loadCachedSignature(File signatureFile, File f, Map sigCache) {
		FileReader reader;
		try {
			reader = new FileReader(signatureFile);
			LineNumberReader lineReader = new LineNumberReader(reader);

			String md5 = null;
			String fName = f.getName();
			long fSize = f.length();
			long lastModified = f.lastModified();
			
			String line;
			while ((line = lineReader.readLine()) != null) {
				FileSignatureRecord record = new FileSignatureRecord();
				if (!record.parseLine(line)) {
					continue;
				}
				sigCache.put(record.getFileName(), record);

				// A match needs name, length and modification time all equal. A file that was
				// touched but not changed misses and is hashed again.
				if (record.getFileName().equals(fName) && record.getLastModified() == lastModified && record.getLength() == fSize) {
					md5 = record.getMd5();
					break;
				}
			}

			lineReader.close();
			reader.close();
			
			return md5;

		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns the signature of a given file. Files of 10 MB or more have their signature cached in a .syncrify file
	 * in the same directory, or in cacheDirectory when it is set.
	 *
	 * @param f for which the signature is needed
	 * @return signature of the file
	 */
	public final String getSignature(File f) {
		if (!f.exists()) {
			return null;
		}
		
		try {
			// Only files of 10 MB or more are cached
			if (!enabled || f.length() < 10485760L) {
				return DigestUtils.computeMd5(f);
			}
			
			final File signatureFile ;
			
			if (cacheDirectory == null) {
				signatureFile = new File(f.getParentFile(), ".syncrify");
				
			} else {
				// Build path accordingly
				String relativePath = sanitizeName(f.getParent()); 
				File signatureFile2 = new File(cacheDirectory, relativePath + ".syncrify");

				if (!signatureFile2.getParentFile().exists()) {
					signatureFile2.getParentFile().mkdirs();
				}
				
				signatureFile = signatureFile2;
			}
			
			String md5 = null;

			// -------------------------------------------------------------------------------
			// Pre-load cache otherwise
			// -------------------------------------------------------------------------------
			Map sigCache = new HashMap();
			if (signatureFile.exists()) {
				// sigCache is filled even on a miss, so the save below rewrites the existing
				// records too.
				md5 = loadCachedSignature(signatureFile, f, sigCache);
			}

			// -------------------------------------------------------------------------------
			// We found the signature we were looking for earlier. Return it
			// -------------------------------------------------------------------------------
			if (md5 != null) {
				return md5;
			}
			
			// -------------------------------------------------------------------------------
			// The cache file could not be found or the information we were looking for was not in it.
			// Generate the signature and update the cache.
			// -------------------------------------------------------------------------------
			md5 = DigestUtils.computeMd5(f);
			FileSignatureRecord record = new FileSignatureRecord();
			record.setFileName(f.getName());
			record.setLength(f.length());
			record.setLastModified(f.lastModified());
			record.setMd5(md5);
			record.setCheckedTime(System.currentTimeMillis());
			
			// Also track this file in cache. Other records are verified when the cache is saved
			sigCache.put(record.getFileName(), record);

			// Locking on the interned path string serializes writers of the same cache file, but
			// only within this JVM. The load above runs outside the lock.
			synchronized (signatureFile.getAbsolutePath().intern()) {
				// On Windows, do not save when the parent path contains a '?'
				if (!OsUtils.isWindows() || f.getParentFile() != null
						&& f.getParentFile().getAbsolutePath().toLowerCase().indexOf("?") == -1) { 
					saveCache(sigCache, signatureFile, f.getParentFile());					
				}
			}
			
			return md5;

		} catch (VelroniaException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to compute MD5 signature for file: " + f + ". ERROR: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Saves the cache by saving the specified <code>cache</code> to the 
	 * specified <code>signatureFile</code> in the specified <code>path</code>
	 * so that only the valid entries are copied. 
	 * @param cache to save
	 * @param signatureFile to write
	 * @param path in which the cached files are checked
	 */
	private void saveCache(Map cache, File signatureFile, File path) {
		try {
			File f;
			Iterator sigRecords = cache.values().iterator();

			PrintWriter writer = new PrintWriter(signatureFile);
			while (sigRecords.hasNext()) {
				FileSignatureRecord record = (FileSignatureRecord) sigRecords.next();
				f = new File(path, record.getFileName());
				if (f.exists() && f.length() == record.getLength() && f.lastModified() == record.getLastModified()) {
					writer.println(record.toLine());
				}
			}
			writer.close();
			
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
		}		
	}


	/**
	 * Stores an already known signature of a file in the signature cache of the file's directory.
	 *
	 * @param file for which the signature is to be stored
	 * @param signature - itself
	 */
	public final void storeSignature(File file, String signature) {
		// Same 10 MB threshold as getSignature. Smaller files are not stored.
		if (enabled && file.length() >= 10485760L) {
			final File path = file.getParentFile();
			final File signatureFile = new File(path, ".syncrify");

			Map sigCache = new HashMap();
			if (signatureFile.exists()) {
				loadCachedSignature(signatureFile, file, sigCache);
			}

			FileSignatureRecord record = new FileSignatureRecord();
			record.setFileName(file.getName());
			record.setLength(file.length());
			record.setLastModified(file.lastModified());
			record.setMd5(signature);
			record.setCheckedTime(System.currentTimeMillis());

			// Also track this file in cache. Other records are verified when the cache is saved
			sigCache.put(record.getFileName(), record);

			// Save the file
			synchronized (signatureFile.getAbsolutePath().intern()) {
				saveCache(sigCache, signatureFile, path);
			}
		}				
		
	}
}
