package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import errors.ParseException;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;

/**
 * Cache management for TWS
 */
public final class TwsFolderCache extends FolderCache {

	/**
	 * Entries accumulate across calls to validateEntries and are never cleared here.
	 */
	private List removedFiles = new ArrayList(); // Cache entries whose files were deleted from the client
	
	public TwsFolderCache( String userId, String profileName, String destinationCacheDirectory, String sourceFolder, String filterPattern ) {
		super( userId, profileName, destinationCacheDirectory, sourceFolder, filterPattern );
	}
	
	@Override
	protected final String getCacheExtension() {
		return ".TWScache";
	}
	
	@Override
	public final String getCacheName() {
		return "TWSCacheDir";
	}

	// 2 = TWS cache
	@Override
	public final int getCacheType() {
		return 2;
	}
	
	/**
	 * Returns the cache entries whose files were found deleted from the client
	 */
	public final List getRemovedFiles() {
		return removedFiles;
	}
	
	/**
	 * TWS caches never expire 
	 */
	@Override
	protected final boolean isCacheExpired( File cacheFile ) {
		// Unlike the base class, an old TWS cache is kept and never deleted for age.
		return false;
	}

	@Override
	protected final boolean usesFlatEntries() {
		// TWS entries include file identity, so the same flag applies when they are read and
		// compared.
		return true;
	}
	
	/**
	 * Collects in removedFiles the cache entries whose files no longer exist in
	 * the client folder and are not among the given client items
	 */
	@Override
	public final void removeDeletedFolders( Set<String> clientItems ) {
		if ( !enabled || !valid ) {
			return;
		}
		if ( getCacheType() != 2 ) {
			throw new RuntimeException( "Code is not supposed to go here when CacheType is NOT CT_CACHE_4TWS" );
		}
		// A missing cache file means there are no earlier entries to compare, so nothing is
		// recorded as removed.
		File sf = getCacheFile( true ); // Local folder is used to obtain cache file name
		if ( !sf.exists()) {
			// No cache file, nothing to compare
			return;
		}
		
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader( new FileInputStream( sf ), "UTF-8" ); 
		}
		catch (Exception e) {
			ActivityLog.log( ActivityLog.ERROR, this, e.getMessage(), e );
			return; 
		}
		try {
			LineNumberReader lineReader = new LineNumberReader( reader );
			String line = lineReader.readLine();
			if ( line == null ) {
				 return;
			}
			// Make sure a valid cache
			TokenList header = new TokenList( line, "|" );
			if ( header.size() != 3 ) {
				ActivityLog.log( ActivityLog.WARN, this, "Folder cache file " + sf.getAbsolutePath() + " " +
						"is not in expected format." );
				// As in FolderCache, a malformed header deletes the cache file; a path mismatch
				// only skips it.
				sf.delete();
				return; // No cache
			}
			if ( !header.getValue( 2 ).equals( reportFolder.getAbsolutePath() )) {
				ActivityLog.log( ActivityLog.WARN, this, "Folder cache file " + sf.getAbsolutePath() + " " +
						"does not contain cache for expected folder: " + header.getValue( 2 ));
				return; // No cache
			}
			// cached folder path matches folder path
			while ( (line = lineReader.readLine()) != null ) {
				try {
					FileEntry cacheEntry = new FileEntry( line );
					File localFile = new File( reportFolder, cacheEntry.getName());
					// Record the entry if its file is gone from the client and is not among clientItems
					if ( !localFile.exists() && !clientItems.contains( localFile.getAbsolutePath())) {
						ActivityLog.log( ActivityLog.DEBUG, "LocalFolderStatus", localFile.getAbsolutePath() + " was deleted from the client." );
						removedFiles.add( cacheEntry );
					} // file removed
				}
				catch ( ParseException e ) {
					// Stop reading at an invalid cache line
					break;
				} // catch
			} // while
		}
		catch ( Exception e ) {
			ActivityLog.log( ActivityLog.ERROR, this, e.getMessage(), e );
			return;
		}
		finally {
			try {
				reader.close();
			} catch (IOException e) {
				// NA
			} 
		}
		return;	
	}
} // class
