package com.velronia.syncrify.cache;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Server side cache of client folder paths. While a job runs, paths are written
 * to cache files grouped by account, repository and profile. An active list of
 * open writers is kept per job until the job is marked complete.
 * <p>
 * Stale cache files are removed by a background cleanup task.
 */
public final class ServerSideFolderCache {
    private static ServerSideFolderCache instance = null;
    private Hashtable writers = new Hashtable();
    private long lastCleanupTime = 0;

    public static final ServerSideFolderCache getInstance(){
        if( instance == null)
            instance = new ServerSideFolderCache();
        
        return instance;
    }
    
    private ServerSideFolderCache(){
        super();
    }
    
    /**
     * Adds an entry to the cache. 
     * @return 1 if added sccessfully.
     *       -1 if the cache writer could not be opened
     *       -2 if Unable to write the entry.
     *       -3 if SSCache is disabaled.
     *       -4 if the profile name is null or empty
     */
    public final int addEntry( int JobID, String account, String repositoryName, String profileName, String path){
    	return addPathEntry( JobID, account, repositoryName, profileName, path, 0);
    }
    
    
    /**
	 * Adds a TLF entry to file system cache
	 * @param JobID - unique job ID
	 * @param profileName
	 * @param repositoryName
	 * @param path
	 */
    
	public final int addPathEntry( int JobID, String account, String repositoryName, String profileName, String path, long timestamp){

        if( !AppConfig.getInstance().getBooleanValue( "ssCacheEnabled")) {
            LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", "SSCache is disabled.");
            return -3;
        }
        
		// If cleanup hasn't been running, run it now.
	    if( lastCleanupTime <= (System.currentTimeMillis() - 1000 * 60 * 60 * 5)) {
	          lastCleanupTime = System.currentTimeMillis();
	          CacheCleanupTask cc = new CacheCleanupTask( this); 
	          new Thread( cc).start();
	    }
		
		if( profileName == null || profileName.length() == 0) {
	        LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", "TLF is either null or empty.");
		    return -4;
		}

		// if the path ends in "/" clean it up
		if( profileName.endsWith( "/") || profileName.endsWith( "\\"))
			profileName = profileName.substring( 0, profileName.length() - 1);
		
		Writer writer = null;
		
		CacheWriterKey key = null;
		// Entries with an explicit timestamp use the negated job ID, so they get a writer and file
		// separate from live entries of the same job; closeWriters closes both.
		if( timestamp == 0)
		    key = new CacheWriterKey( this, JobID, profileName);
		else
		    key = new CacheWriterKey( this, -JobID, profileName);
		
		// Writers are keyed by job and profile only, not by account or repository.
		writer = (Writer)writers.get( key);
        
		if( writer == null) {
	        writer = openWriter( JobID, account, repositoryName, profileName, timestamp);
			if( writer == null)
				return -1;
            
            LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", 
                "TLF-change: " +key.toString());

			// Remember this is a job specific path
			writers.put( key, writer);
        }else {
            LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", 
            "Found existing writer for " + key.toString());
        }
		
		// Remove the ending slash from the path
		if( path.endsWith( "/") || path.endsWith( "\\")) {
			LoggingFW.log( LoggingFW.WARN, this, "Ending slash removed from SSCache. Path = " + path);
			path = path.substring( 0, path.length() - 1);
		}
		try {
			if( path.length() == 0) {
                LoggingFW.log( LoggingFW.DEBUG, this, "Adding: [" + profileName + "] - [NO PATH]. JobID: " + JobID);
				// Each line is "profile/path" or just "profile"; appendPaths returns these lines
				// unchanged.
				writer.write( profileName + "\r\n");
			}else {
    			writer.write( profileName + "/" + path + "\r\n");
    			LoggingFW.log( LoggingFW.DEBUG, this, "Adding: [" + profileName + "] - [" + path + "]. JobID: " + JobID);
			}
			
		}catch( IOException e) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to write a path entry to ");
			return -2;
		}
		return 1;
	}
    
	/**
	 * Removes old ssFolder cache files. 
	 * @param MAX_DAYS - cache older than so many days are purged
	 * @param folder
	 */
    final void deleteOldFiles( int MAX_DAYS, File folder){
     
        File files[] = folder.listFiles();
        if( files == null)
            return;

        for( int i = 0; i < files.length; i++){
            
            if( files[ i].isDirectory())
                deleteOldFiles( MAX_DAYS, files[ i]);
            else if( files[ i].isFile()){
                String filename = files[ i].getName();
                if( !filename.endsWith( ".cache"))
                    continue;
                try {
					long ts = GenericUtils.parseLeadingLong( filename);
					// File names start with their creation time in ms. With MAX_DAYS 40 the cutoff
					// is 40 * 86400000 = 3456000000 ms back. Files without a leading number are
					// kept.
					if( ts > 0 && ( ts < (System.currentTimeMillis() - 86400000L * MAX_DAYS))) {
					    files[ i].delete();
					}
				} catch (VelroniaException e) {
				    continue;
				}
            }
        }
        
    }

	/**
     * Opens a new cache writer for the provided job and profile
    * @param jobId
    * @param account
    * @param repositoryName
    * @param profileName
    * @param timestamp
    * @return the writer, or null if it could not be created
    */
   private Writer openWriter( int jobId, String account, String repositoryName, String profileName, long timestamp) {

	    File folder = getCacheFolder( account, repositoryName, profileName);
	    if( folder == null)
	        return null;
	    if( !folder.exists() && !folder.mkdirs()) {
	        LoggingFW.log( LoggingFW.ERROR, this, "Unable to create SSFolderCache: " + folder);
	        return null;
	    }
	    
	    // The timestamp leads the file name so listCacheFiles and deleteOldFiles can date files
	    // without reading them, for example "1700000000000_42.cache".
	    if( timestamp == 0)
	        timestamp = System.currentTimeMillis();
	    
	    // Use account, repository and profile in folder path
	    // and file name is timestamp_JobID
	    File file = new File( folder, timestamp + "_" + jobId + ".cache");
	    
	    try {
            // Existing writers are buffered, so entries reach disk only on flush or close in
            // closeWriters.
            OutputStreamWriter ow = new OutputStreamWriter( new FileOutputStream( file),"UTF-8");
            Writer writer = new BufferedWriter( ow);
            LoggingFW.log( LoggingFW.DEBUG, this, "Created a new SSCache writer for " + file);
            return writer;
	    }catch( IOException e) {
	        LoggingFW.log( LoggingFW.ERROR, this, "IOException while creating SSFolderCache. Error - " + e.getMessage());
	    }
	    
        return null;
    }

	/**
	 * Based on the last access on the cache it one of the following,
	 *     A) Refresh the cache and read from the beginning if cache does not exist
	 *     or it has been longer than N number of days.
	 *     B) If the last access was recent, list the lastAccess time from the cache.  
	 * @param sb
	 * @return The number of paths added to the sb
	 *    -1 means it was told to a full refresh
	 */
    public final int readCachedPaths(String account, String repository, String repositoryID, String path, StringBuffer sb) {
        
        // Step 1 - If this is a full refresh, there's nothing we can do. 
        // Return -1 so the list of paths can be collected.
        // This will also initiate recording of TLFs by adding LFR marker
        
        long lastFullRefresh = readAccessTimestamp( account, repository, repositoryID, path, "LFR_");
        int numDays = AppConfig.getInstance().getIntValue( "numDaysForSSC2Stale", 30);
        // A missing, unreadable or too-old full-refresh marker records a new one and asks the
        // caller for a full listing. Read errors (-2, -3) also count as <= 0.
        if( lastFullRefresh <= 0 || lastFullRefresh < System.currentTimeMillis() - 86400000L * numDays) {
            recordAccess( account, repository, repositoryID, path, System.currentTimeMillis(), "LFR_");
            return -1;
        }
        
        // Step 2 - Collect list of path files that were created since the last access
        long lastAccess = readAccessTimestamp( account, repository, repositoryID, path, "LAT_");
        // With no last-access entry the property defaults to "0", so lastAccess is 0 and every
        // cache file is returned. Only a missing log gives -1.
        if( lastAccess <= -1) {
            return -1;
        }
        
        List list = listCacheFiles( account, repository, repositoryID, lastAccess);
        
        // Step 3 - Collect list of path files and append them to cc. Omit duplicates
        return appendPaths( list, sb);
        
    }

	/**
	 * Returns the file that records the access timestamps
	 */
    private File getAccessLogFile( String account, String repository, String repositoryID) {
        File folder = getCacheFolder( account, repository, repositoryID);
        if( folder == null)
            return null;
        return new File( folder, "ccAccess.log");        
    }
    
	/**
	 * Returns a list of cc files that are newer than cutOffTime
	 * @param cutOffTime
	 * @return
	 *     - an empty list if the cache folder does not exist
	 */
    private List listCacheFiles( String account, String repository, String repositoryName, long cutOffTime) {

        File folder = getCacheFolder( account, repository, repositoryName);
        List list = new ArrayList();
        
        if( folder == null || !folder.exists()) {
            return list;
        }
        
        FileNameFilter fnf = new FileNameFilter();
        fnf.addInclude( ".cache");
        
        File files[] = folder.listFiles( fnf);
        for( int i = 0; i < files.length; i++) {
            String filename = files[ i].getName();
            long ts;
            try {
                ts = GenericUtils.parseLeadingLong( filename);
                // Only files created strictly after the cutoff are included; file creation time
                // comes from the name, not the file system.
                if( ts > cutOffTime) {
                    list.add( files[ i]);
                }
            } catch (VelroniaException e) {
                continue;
            }
        }   

        return list;
        
    }

    
    /**
     * @param account
     * @param repository
     * @param repositoryName
     * @return
     *   -1 if the access log does not exist
     *   -2 if I/O Exception
     *   -3 if parsing Long fails
     */
    private long readAccessTimestamp( String account, String repository, String repositoryName, String path, String prefix) {
        
        File f = getAccessLogFile( account, repository, repositoryName);
        if( f == null || !f.exists()) {
            return -1;
        }
        
        Properties p = new Properties();
        
        try {
            FileReader fr = new FileReader( f);
            p.load( fr);
            fr.close();
            return Long.parseLong( p.getProperty( prefix + path, "0"));
        } catch (IOException e) {
            LoggingFW.log( LoggingFW.ERROR, this, "Unable to read " + f + ". Error: " + e.getMessage());
            return -2;
        }catch (NumberFormatException e) {
            LoggingFW.log( LoggingFW.ERROR, this, "Invalid Long found in " + f + ". Error: " + e.getMessage());
            return -3;
        }
    }

    /**
     * Null account or repository returns the cache root, which the cleanup task uses to scan
     * everything.
     */
    static final File getCacheFolder( String account, String repositoryName, String profileName) {
        String cacheRoot = AppConfig.getInstance().getStringValue( "SSFolderCachePath", "SSFolderCache");

        if( account == null || repositoryName == null)
            return new File( cacheRoot);
        
        File root = new File( cacheRoot);
        File folder = new File( root, account + GenericUtils.FILE_SEPARATOR + repositoryName + GenericUtils.FILE_SEPARATOR + profileName);
        try {
            String rootPath = root.getCanonicalPath();
            String folderPath = folder.getCanonicalPath();
            String rootPrefix = rootPath.endsWith( File.separator) ? rootPath : rootPath + File.separator;
            // Rejects names such as ".." that would resolve outside the cache root. Comparing
            // against root plus separator stops "/cacheX" from passing as inside "/cache".
            if( !folderPath.equals( rootPath) && !folderPath.startsWith( rootPrefix)) {
                LoggingFW.log( LoggingFW.ERROR, "ServerSideFolderCacheManager", "Cache folder is outside of " + rootPath + ": " + folder);
                return null;
            }
        } catch (IOException e) {
            LoggingFW.log( LoggingFW.ERROR, "ServerSideFolderCacheManager", "Unable to resolve cache folder " + folder + ". Error: " + e.getMessage());
            return null;
        }
        return folder;
    }

	/**
     * Close all of the writes related to this JobID
     * @param jobId
     */
    public final void closeWriters( int jobId) { 
        LoggingFW.log( LoggingFW.DEBUG, this, "Marking JOBID: " + jobId + " complete");
        List keys = new ArrayList();
        Enumeration en = writers.keys();
        while( en.hasMoreElements()) {
            CacheWriterKey key = (CacheWriterKey)en.nextElement();
            // Matches both the live key and the negated timestamped key of the same job.
            if( key.jobId == jobId || key.jobId == -jobId) {
                keys.add( key);
            }
        }

        for( Iterator iter = keys.iterator(); iter.hasNext();) {
            CacheWriterKey cwk = (CacheWriterKey) iter.next();
            { 
                Writer w = (Writer)writers.get( cwk);
                if( w != null) {
                    try {
                        w.close();
                        // A writer whose close fails stays in the map and is retried on the next
                        // closeWriters for this job.
                        writers.remove( cwk);
                    } catch (IOException e) {
                        LoggingFW.log( LoggingFW.ERROR, this, "Unable to close an active writer for Job: " + jobId);
                    }
                }
            }
        }
        
        LoggingFW.log( LoggingFW.DEBUG, "ServerSideFolderCacheManager", 
                "Cleaning up active writers. Total writer count: " + writers.size());
    }
    
	/**
	 * Appends the paths from provided listof File into the provided StringBuffer
	 * @param paths
	 * @param sb
	 *     If there is one or more path, this length of this sb will be greater than 0
	 * @return
	 *     number of unique paths appended
	 */
    private int appendPaths( List paths, StringBuffer sb) {
        
        Set set = new HashSet();
        if( paths.size() == 0)
            return 0;
        
        for( Iterator iter = paths.iterator(); iter.hasNext();) {
            File file = (File) iter.next();
            
            try {
                // Reads with UTF-8, the same charset the writers use.
                InputStreamReader fr = new InputStreamReader( new FileInputStream( file), "UTF-8");
                LineNumberReader lr = new LineNumberReader( fr);
                String s = null;
                while( (s = lr.readLine()) != null) {
                    // Reading the files into a set removes duplicate lines; output order is not
                    // preserved.
                    set.add( s);
                }
                fr.close();
            } catch (IOException e) {
                LoggingFW.log( LoggingFW.ERROR, this, "Unable to read ssCache file: " + file + ". Error: " + e.getMessage());
            }
        }
        
        String NEW_LINE="\r\n";
        for( Iterator iter = set.iterator(); iter.hasNext();) {
            String path = (String) iter.next();
            sb.append( path).append( NEW_LINE);
        }
        
        return set.size();
    }
    
    /**
     * @param account
     * @param repository
     * @param repositoryName
     * @param path
     * @param timestamp
     * @param prefix
     */
    public final synchronized boolean recordAccess( String account, String repository, String repositoryName, String path, long timestamp, String prefix) {
        
        File f = getAccessLogFile( account, repository, repositoryName);
        if( f == null)
            return false;
        Properties p = new Properties();

        try {
            
            // Read the existing one
            if( f.exists()) {
                FileReader fr = new FileReader( f);
                p.load( fr);
                fr.close();
            }else {
                if( !f.getParentFile().exists()) {
                    if( !f.getParentFile().mkdirs()) {
                        LoggingFW.log( LoggingFW.ERROR, this, "Unable to create directory for ccAccess.log file. " + f.getParent());
                    }
                }
            }
            
            // Keys are prefix plus path, for example "LFR_docs" or "LAT_docs", all stored in one
            // file per cache folder.
            p.put( prefix + path, String.valueOf( timestamp));
            
            FileOutputStream fos = new FileOutputStream( f);
            p.store( fos, "");
            fos.close();
            
           return true;
            
        } catch (IOException e) {
            LoggingFW.log( LoggingFW.ERROR, this, "Unable to read " + f + ". Error: " + e.getMessage());
            return false;
        }catch (NumberFormatException e) {
            LoggingFW.log( LoggingFW.ERROR, this, "Invalid Long found in " + f + ". Error: " + e.getMessage());
            return false;
        }
        
    }
}
