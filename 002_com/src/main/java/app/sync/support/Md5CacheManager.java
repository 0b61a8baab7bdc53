package app.sync.support;

import com.velronia.commons.exception.VelroniaException;

import com.velronia.archive.DigestUtils;

import com.velronia.commons.util.Md5Util;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.velronia.syncrify.client.ClientConstants;
import errors.SyncException;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;
import app.util.OsUtils;

/**
 * 
 * A utility class that computes and manages the MD5 signatures of the files.
 * 
 * This class makes sure that large files are not read for computing MD5 signature more than once. The class
 * stores the MD5 signature of the files in a cache file located inside the directory of the files
 * (or inside the cache folder, if one is set).
 * The functions in this class know the format of the cached files, and make it easy to access the data
 * stored inside the cache file.
 *  
 */
public final class Md5CacheManager {

	/**
	 * The cache file in each folder shares this one name. Entries inside it are keyed by file name
	 * only.
	 */
	private static String cacheFileName = ClientConstants.md5CacheFileName ;
	public static boolean useCache = true;
	/**
	 * When set, cache files are written here instead of next to the files. Each is named by the
	 * flattened parent path plus the cache file name.
	 */
	public static String cacheFolder = null;
	
	/**
	 * Converts the potential path (in parent) to name that can be safely stored in the local calling directory
	 * @param parent
	 * @return
	 */
	private static String toSafeFileName( String parent ) {
		// Start from the last full path
		char [] cs = parent.toCharArray();

		// Change all directory separators and colons to ~ (tilde)
		final char FILE_SEPARATOR = FileUtils2.separator.charAt(0); 
		// Both the separator and the colon map to '~'. Example with '\' as the separator:
		// "C:\data\a" becomes "C~~data~a".
		for (int i = 0; i < cs.length; i++ ) {
			if ( cs[i] == FILE_SEPARATOR ) cs[i] = '~';
			if ( cs[i] == ':' ) cs[i] = '~';
		}
		
		return new String( cs);
	}
	
	/**
	 * Returns a valid MD5 signature on the file, if one such signature exists. If the signature
	 * is stored for older value of the input file, then returns null (no longer valid signature)
	 * 
	 * @param syncFile
	 * @param inputFile
	 * @param cacheMap
	 * @return
	 */
	private String readCachedSignature( File syncFile, File inputFile, Map<String, CacheEntry> cacheMap ) {
		// Loads each parsable line into cacheMap until the first entry whose name, size and
		// modification time all match the input file. Reading stops there. Any failure returns
		// null.
		String md5Hex = null;	// Value of this variable will be returned at the end
		try {
			// The sync file exists. Read it and determine if it contains a current MD5 signature for the file we're looking for
			FileReader fr = new FileReader( syncFile );
			LineNumberReader lnr = new LineNumberReader( fr );
			
			final String inputFileName = inputFile.getName();
			final long inputFileSize = inputFile.length();
			final long inputLastModified = inputFile.lastModified();
			
			String oneLine;
			while (( oneLine = lnr.readLine()) != null ) {
				CacheEntry oneMeta = new CacheEntry();
				if ( ! oneMeta.parseLine( oneLine )) continue;
				
				// If a name appears twice, the later line replaces the earlier one in the map.
				cacheMap.put( oneMeta.getFileName(), oneMeta );	// Re-insert the meta data to the map

				// Determine if the current data can be used or not
				if (
						oneMeta.getFileName().equals( inputFileName ) &&
						oneMeta.getLastModified() == inputLastModified &&
						oneMeta.getFileSize() == inputFileSize
				) {
					md5Hex = oneMeta.getMd5Signature();
					break;	// Use the first MD5 value found
				}
			}
			
			lnr.close();
			fr.close();
			return md5Hex;
		} catch ( IOException ioe ) {
			Logger2.log( Logger2.ERROR, this, ioe.getMessage() );
			
		} catch ( Throwable t ) {
			Logger2.log( Logger2.ERROR, this, "Unable to read MD5 cache for: " + inputFile );
			
		}
		return null;
	}
	
	/**
	 * Returns null for a null or missing file, or when hashing fails.
	 */
	public final String getMd5Signature( final File inputFile ){
		if ( inputFile == null || ! inputFile.exists() ) return null;
		
		try {
			// The limit is 10485760 bytes (10 MB). Smaller files are always hashed directly and
			// never touch the cache.
			if ( ! useCache || inputFile.length() < 10485760L )  // Do not use cache for small files. Less than 10MB
				return DigestUtils.computeMd5( inputFile );
			
			// Determine the name of the sync file
			File tempSyncFile = null;
			
			if ( cacheFolder == null ) 
				tempSyncFile = new File( inputFile.getParentFile(), cacheFileName );
			else {
				final String safeParent = toSafeFileName( inputFile.getParent() );
				File remoteSync = new File( cacheFolder, safeParent + cacheFileName );
				// The cache folder is created on demand.
				if ( ! remoteSync.getParentFile().exists()) remoteSync.getParentFile().mkdirs();
				tempSyncFile = remoteSync;
			}
			File syncFile = tempSyncFile;
			
			String md5Hex = null;	// Value of this variable will be returned at the end
			Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
			if ( syncFile.exists() ) {	// Does the sync file exist?
				md5Hex = readCachedSignature( syncFile, inputFile, cacheMap );
			}
				
			// Was there a current signature in the existing meta file? If there was, we're done. Just return the md5 string
			if ( md5Hex != null ) return md5Hex;
			
			// There was no such signature in the cached sync file. Compute the MD5 signature from scratch
			md5Hex = DigestUtils.computeMd5( inputFile );
			
			// The signature has been computed. Now try to save it to the cache
			CacheEntry tempMd5Holder = new CacheEntry();
			tempMd5Holder.setFileName( inputFile.getName() );
			tempMd5Holder.setFileSize( inputFile.length() );
			tempMd5Holder.setLastModified( inputFile.lastModified() );
			tempMd5Holder.setMd5Signature( md5Hex );
			tempMd5Holder.setRecordDate( System.currentTimeMillis() );
			// Replaces any stale entry with the same name that was loaded from the file.
			cacheMap.put( tempMd5Holder.getFileName(), tempMd5Holder );
			
			// Obtain a lock on the sync file path
			synchronized ( syncFile.getAbsolutePath().intern() ) {
				// On Windows, skip writing the cache for parent paths containing "?"
				if ( !OsUtils.isWindows() || inputFile.getParentFile() != null && inputFile.getParentFile().getAbsolutePath().toLowerCase().indexOf( "?" ) == -1 )
					writeCache( cacheMap, syncFile, inputFile.getParentFile() );
			}

			return md5Hex;
		} catch (VelroniaException e) {
			Logger2.log( Logger2.ERROR, this, "Unable to compute MD5 signature for file: " + inputFile + ". ERROR: " + e.getMessage() );
			return null;
		}
	}
	
	/**
	 * Writes the data in the given cache map to the syncFile.
	 * This function assumes that the caller has obtained a lock on the file if thread safety is required
	 * 
	 * @param cacheMap The cache data
	 * @param syncFile The location of the sync file to write
	 * @param folder   The directory where the cached files are located.
	 */
	private void writeCache( final Map<String, CacheEntry> cacheMap, final File syncFile, final File folder ) {
		// Rewrites the whole file from the map. Entries whose files are gone, resized or modified
		// are dropped.
		try {
			Iterator<CacheEntry> iter = cacheMap.values().iterator();
			PrintWriter pw = new PrintWriter( syncFile );
			while ( iter.hasNext() ) {
				CacheEntry oneCacheEntry = iter.next();
				
				// Only files that still exist on disk unchanged are stored in the cache file
				File existing = new File( folder, oneCacheEntry.getFileName() );
				if ( ! existing.exists() || existing.length() != oneCacheEntry.getFileSize() || existing.lastModified() != oneCacheEntry.getLastModified() ) continue;
				
				pw.println( oneCacheEntry.toLine() );
			}
			pw.close();
		} catch ( IOException ioe ) {
			Logger2.log( Logger2.ERROR, this, ioe.getMessage(), ioe );	// Logged only, not rethrown
		}
	}
	/**
	 * Always uses the cache file next to the input file, whatever cacheFolder holds. Files under
	 * 10 MB are ignored.
	 */
	public final void saveSignature( final File inputFile, final String md5Signature ) {
		if ( ! useCache || inputFile.length() < 10485760L ) return; // Cache the files only if their size is at least 10MB
		
		// Determine the name of the sync file
		File folder = inputFile.getParentFile();
		File syncFile = new File( folder, cacheFileName );
		
		Map<String, CacheEntry> cacheMap = new HashMap<String, CacheEntry>();
		if ( syncFile.exists() ) {	// Load the existing cache entries
			// The return value is not used. The call only loads the existing entries into
			// cacheMap.
			readCachedSignature( syncFile, inputFile, cacheMap );
		}
		
		// Save the given signature to the cache
		CacheEntry tempMd5Holder = new CacheEntry();
		tempMd5Holder.setFileName( inputFile.getName() );
		tempMd5Holder.setFileSize( inputFile.length() );
		tempMd5Holder.setLastModified( inputFile.lastModified() );
		tempMd5Holder.setMd5Signature( md5Signature );
		tempMd5Holder.setRecordDate( System.currentTimeMillis() );
		cacheMap.put( tempMd5Holder.getFileName(), tempMd5Holder );	// Re-insert the meta data to the map
		
		// Obtain a lock on the sync file path
		synchronized ( syncFile.getAbsolutePath().intern() ) {
			
			writeCache( cacheMap, syncFile, folder );
		}
	}
}
