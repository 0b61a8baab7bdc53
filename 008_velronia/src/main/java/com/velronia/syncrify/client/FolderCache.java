/*
 * Keeps a snapshot of one folder's direct entries in a text file, so a later run can tell whether
 * the folder is unchanged. scanFolder lists the folder through the filter, serializes each entry
 * into the shared content buffer with addEntry, and then saveCache writes a
 * "files|folders|absolutePath" header followed by those lines in UTF-8. loadCache reads the file
 * back and returns true whenever the cache cannot be used: it is missing, expired, malformed, for
 * another folder, or differs from a fresh listing. getCacheFile decides where the file lives,
 * either in the destination cache directory or under the client cache folder. The enabled and
 * valid flags make addEntry, saveCache and loadCache skip their work.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;
import java.util.Set;

import com.velronia.a.error.ConfigException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.ParamParser;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;

/**
 * Caches a snapshot of the folder contents and stores it on client side
 */
public class FolderCache {

	/**
	 * Only used for the file location when the profile uses the destination cache.
	 */
	private File cacheDir;
	protected File folder;
	protected boolean enabled = true;
	/**
	 * Cleared by the constructor when the destination or source path is null, which disables
	 * caching for this instance.
	 */
	protected boolean valid = true;

	private String filterPattern;

	/**
	 * Serialized entries, each ending in "\r\n", built by addEntry and written after the header by
	 * saveCache.
	 */
	private StringBuffer content = new StringBuffer(32768); 
	private int fileCount   = 0;
	private int folderCount = 0;
	/**
	 * Set only by a successful loadCache, to the file count from the header.
	 */
	private int cachedCount = 0;
	private  String userId, profileName;

	/**
	 * Locates and deletes the cache file for a folder, or for the parent of a file. The path is
	 * used as both the cache directory and the source folder, with an empty filter. A missing
	 * candidate is only logged, and the method still goes on to delete.
	 */
	public static void deleteCache(File candidateFile, String userId, String profileName ) {
		if ( !candidateFile.exists()) {
			ActivityLog.log( 30000, "LocalFolderStatus", 
					"Wanted to remove cache but candidate file is either null or does not exist.");
		}

		File targetFolder = null;

		if ( candidateFile.isDirectory() ) {
			targetFolder = candidateFile;
		}
		else {
			targetFolder = candidateFile.getParentFile();
		}

		FolderCache cache = new FolderCache( userId, profileName, targetFolder.getAbsolutePath(), targetFolder.getAbsolutePath(), "" );
		File file = cache.getCacheFile( true );

		ActivityLog.log( 10000, "LocalFolderStatus", "Deleting " + file.getAbsolutePath() );
		file.delete();
	}

	public FolderCache(String userId, String profileName, String destinationCacheDirectory, String sourceFolder, String filterPattern) {
		// Returning here leaves every field but the flags unset.
		if ( destinationCacheDirectory == null || sourceFolder == null ) {
			valid = false;
			return;
		}
		this.cacheDir 			= new File( destinationCacheDirectory );
		this.folder				= new File( sourceFolder );
		this.userId				= userId;
		this.profileName		= profileName;
		this.filterPattern   	= filterPattern;
	}

	/**
	 * Adds an entry to the cache
	 * @param file file or folder to add
	 */
	public final void addEntry( File file ) {
		// Entries are only collected while caching is enabled and the instance is valid.
		if ( !enabled || !valid ) {
			return;
		}
		FileEntry2 entry = new FileEntry2( file, isUseFileIdentity() );
		content.append( entry.serialize() + "\r\n" );
		if ( file.isFile()) {
			// Anything that is not a regular file, such as a directory, counts as a folder.
			fileCount++;
		}
		else {
			folderCount++;
		}
	}

	/**
	 * Lists the folder, through the filter if one is given, into a set of FileEntry2 values. It
	 * returns null if the listing fails or if the counts differ from the expected ones. For
	 * example, header "3|1|/data" needs exactly 3 files and 1 folder. The local counters shadow
	 * the fields and leave them untouched.
	 */
	private Set listEntries( FilenameFilter filenameFilter, int expectedFileCount, int expectedFolderCount ) {

		File[] files = null;
		if ( filenameFilter != null ) {
			files = folder.listFiles( filenameFilter );
		}
		else {
			files = folder.listFiles();
		}

		if ( files == null ) {
			return null;
		}
		
		int fileCount = 0, folderCount = 0;

		Set result = new HashSet();
		for ( int i = 0; i < files.length; i++ ) {
			if ( files[i].isFile()) {
				fileCount++;
			}
			else {
				folderCount++;
			}
			FileEntry2 entry = new FileEntry2( files[i], isUseFileIdentity());
			result.add( entry );
		}

		if ( fileCount != expectedFileCount || folderCount != expectedFolderCount ) {
			result = null;
		}

		return result;
	}

	public final boolean exists2() {
		return getCacheFile( true ).exists();
	}

	protected String getCacheSuffix() {
		return ".cache";
	}
	
	public String getCacheDirName() {
		return "FolderCache";
	}
	
	// 1 = local folder cache
	public int getCacheType() {
		return 1;
	}
	
	
	/**
	 * Get the cache file for this folder
	 */
	protected final File getCacheFile( boolean makeDirIfNotExists ) {
		File cachePath = null;
		
		// The destination cache path depends only on the suffix, while the client-side path is
		// unique per user, profile and folder.
		if ( ClientProfile2.getInstance().isUseDestinationCache() ) {
			cachePath = new File( cacheDir, getCacheSuffix() );
		}
		else {
			String clientCacheFolder = null;
			if ( (clientCacheFolder = ClientProfile2.getInstance().getClientCacheFolder()) == null || clientCacheFolder.trim().length() == 0 ) {
				clientCacheFolder = ClientHome.getInstance().getHomeDir();
			}
			cachePath = new File( clientCacheFolder, getCacheDirName()+ GlobalUtils.FILE_SEPARATOR + userId + GlobalUtils.FILE_SEPARATOR + profileName);
			// Creates the per-user, per-profile directory on demand so that saveCache can write
			// into it.
			if ( !cachePath.exists() ) {
				cachePath.mkdirs();
			}
			// The makeDirIfNotExists flag goes only to buildUniqueName; loadCache asks for both
			// variants of the name.
			cachePath = new File( cachePath, GlobalUtils.buildUniqueName( folder, makeDirIfNotExists, getCacheSuffix()) );
		}
		return cachePath;
	}
	
	public final int getCachedCount() {
		return cachedCount;
	}

	/**
	 * Loads the cache and compares it with the folder contents. Returns
	 * <code>true</code> when the cache can not be used
	 */
	public final boolean loadCache() {
		if ( !enabled || !valid ) {
			return true;
		}
		// Only the local folder cache type may use this comparison; any other type gets a
		// RuntimeException.
		if ( getCacheType() != 1 ) {
			throw new RuntimeException( "Code is not supposed to go here when CacheType is NOT CT_LOCAL_FOLDER" );
		}
		FileNameFilter filter = null;
		if ( filterPattern != null && filterPattern.length() > 0 ) {
			filter = new ParamParser().parseParams( filterPattern, 3 );
		}
		File sf = getCacheFile( true );  
		
		// Fall back to the cache file returned by getCacheFile( false ) and rename it
		if ( !sf.exists() ) {
			// When only the file from getCacheFile(false) exists, it is renamed to the
			// getCacheFile(true) name and used from then on.
			File olderFile = getCacheFile( false );
			if ( !olderFile.exists() ) {
				return true;
			}
			File newFile	= getCacheFile( true );
			olderFile.renameTo( newFile );
			sf = newFile;
		}
		
		if ( isExpired( sf )) {
			return true;
		}

		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader( new FileInputStream( sf ), "UTF-8" ); 
		}
		catch (Exception e) {
			ActivityLog.log( 40000, this, e.getMessage(), e );
			return true; // No caching
		}
		try {
			LineNumberReader lineReader = new LineNumberReader( reader );
			String line = lineReader.readLine();
			if ( line == null ) {
				return true;
			}
			// Make sure a valid cache
			TokenList header = new TokenList( line, "|" );
			// A header without exactly three "|" tokens is deleted, so a later scanFolder can
			// rewrite it.
			if ( header.size() != 3 ) {
				ActivityLog.log( 30000, this, "Folder cache file " + sf.getAbsolutePath() + " " +
						"is not in expected format." );
				sf.delete();
				return true; // No cache
			}
			// A cache written for another folder path is kept but ignored.
			if ( !header.getValue( 2 ).equals( folder.getAbsolutePath() )) {
				ActivityLog.log( 30000, this, "Folder cache file " + sf.getAbsolutePath() + " " +
						"does not contain cache for expected folder: " + header.getValue( 2 ));
				return true; // No cache
			}
			// cached folder path matches folder path
			int cFileCount = Integer.parseInt( header.getValue( 0 )); // file count from cache
			int cFolderCount = Integer.parseInt( header.getValue( 1 )); // folder count from cache
			// A changed file or folder count rejects the cache before any entry is compared.
			Set fileCollection = listEntries( filter, cFileCount, cFolderCount );
			if ( fileCollection == null ) {
				return true; // incorrect number of files
			}
			int i = 0;
			while ( (line = lineReader.readLine()) != null ) {
				try {
					FileEntry2 clientEntry = new FileEntry2( line );
					// Every cached line must match an entry of the fresh listing. One unknown
					// line, or one line that cannot be parsed, rejects the cache.
					if ( fileCollection.contains( clientEntry )) {
						i++;
					}
					else {
						return true;
					}
				}
				catch ( ConfigException e ) {
					return true;
				}
			} 
			// The number of matched lines must equal the number of current entries, so a cache
			// with too few lines is also rejected.
			if ( fileCollection.size() != i ) {
				return true; // No cache
			}
			this.cachedCount = cFileCount;
			return false;
		}
		catch (Exception e) {
			ActivityLog.log( 40000, this, e.getMessage(), e );
			return true; // No cache
		}
		finally {
			try {
				reader.close();
			} catch (IOException e) {
				// NA
			} 
		}
	}

	/**
	 * returns if the given cache file has expired or not
	 */
	protected boolean isExpired( File cacheFile ) {
		// The long casts keep the product from overflowing int. Thirty stale days gives
		// 30*24*60*60*1000 = 2,592,000,000 ms, which is more than Integer.MAX_VALUE. Seven days
		// gives 604,800,000 ms.
		long expiredPivotTime = System.currentTimeMillis() - ((long)ClientProfile2.getInstance().getCacheStaleDays()*(long)24*(long)60*(long)60*(long)1000 ); 
		if ( cacheFile.lastModified() < expiredPivotTime ) {
			// An expired cache file is deleted as a side effect of the check.
			cacheFile.delete();
			return true;
		}
		return false;
	}

	public void validateEntries( Set clientItems ) {
		throw new RuntimeException( "This method should not get called" );
	}
		
	/**
	 * Passed to every FileEntry2 built here, so overriding it changes both serialization and
	 * comparison.
	 */
	protected boolean isUseFileIdentity() {
		return false;
	}


	public final void scanFolder() {
		FileNameFilter filter = new ParamParser().parseParams( filterPattern, 3 );
		File[] file = this.folder.listFiles( filter );
		if ( file == null ) {
			return;
		}
		// Resets the buffer and counters so that a repeated scan does not append to the previous
		// snapshot.
		content.setLength( 0 );
		this.fileCount   = 0;
		this.folderCount = 0;
		for ( int i=0; i < file.length; i++ ) {
			addEntry( file[i]);
		}
		saveCache();
	}

	public final void deleteCacheFile() {
		File sf = getCacheFile( true );
		if ( sf.exists()) {
			sf.delete();
		}
	}
	
	public final void saveCache() {
		if ( !enabled || !valid ) {
			return;
		}
		File cacheFile = getCacheFile( true );
		// The counts written here are the ones that addEntry accumulated since the last reset.
		StringBuffer header = new StringBuffer(this.fileCount + "|" + this.folderCount + "|" + this.folder.getAbsolutePath() + "\r\n");

		GlobalUtils.writeTextWithCharset( cacheFile, header.toString() + content.toString(), "UTF-8" );
	}


	public final void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

} // class
