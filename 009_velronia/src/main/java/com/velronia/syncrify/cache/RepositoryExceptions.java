package com.velronia.syncrify.cache;

import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.dr.DrBackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * This class manages path exceptions. A path exception tells the server that 
 * given <b>path</b> in  <b>repository</b> is stored in a different location. 
 */

public final class RepositoryExceptions {
    private static RepositoryExceptions instance = null;
    private Properties properties = null;

    /**
     * Singleton. 
     */
    public static RepositoryExceptions getInstance() {
        // Lazy creation is not synchronized; two threads calling at first use could each build an
        // instance.
        if( instance == null)
            instance = new RepositoryExceptions();
        return instance;
    }

    /**
     * Load the exception rules from an external file.
     */
    private RepositoryExceptions() {
        super();

        // Load the exception file that contains all of the exceptions
        properties = new Properties();
        File f = getFile();
        if( f.exists()) {
            try {
                FileReader fr = new FileReader( f);
                properties.load( fr);
                LoggingFW.log( LoggingFW.INFO, "DefaultSyncManager", "Exceptions loaded: " + properties.toString());
            } catch (Exception e) {
                LoggingFW.log( LoggingFW.ERROR, "DefaultSyncManager", "Unable to read " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Adds a new exception rule and saves the data to a file.
     * @param repositoryName
     * @param path
     * @param exceptionFolderName
     * @return true if save was successful, false otherwise
     */
    public final boolean addException( String repositoryName, String path, String exceptionFolderName) {
    
    	// Only the repository is lower-cased; the path keeps its case. removeException and
    	// getExceptionFolder do not lower-case, so they only match a repository name that is
    	// already lower case.
    	properties.put( repositoryName.toLowerCase() + "|" + path, exceptionFolderName);
        return save();
    }


    public final List getAllExceptions() {
        List list = new ArrayList();
        
        Enumeration keys = properties.keys();
        while( keys.hasMoreElements()) {
            String s = (String) keys.nextElement();
            // Splits "repository|path" at the separator; a path containing "|" would be split into
            // more tokens, and only the first two are used.
            TokenList tl = new TokenList( s, "|");
            String folder = properties.getProperty( s);
            String repository = tl.getToken( 0);
            String path = tl.getToken( 1);

            list.add( new RepositoryPathExceptionBean( repository, path, folder));
        }
        return list;
    }

    /**
     * Returns a list with the paths of the exceptions belonging to the given repository
     * @param repositoryName
     * @return
     */
    public final List getExceptionKeys( String repositoryName) {
        
        List list = new ArrayList();
        // Matching is case-insensitive on the repository part. For "Repo" and key "repo|docs/a"
        // this returns "docs/a".
        repositoryName = repositoryName.toLowerCase();
        
        if( properties == null)
            return list;
        
        Enumeration keys = properties.keys();
        while( keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if( key.toLowerCase().startsWith( repositoryName + "|")) {
                // key is in the format of "repository|path"
                // parse the path and return the Path part only
                list.add( key.substring( repositoryName.length() + 1));
            }
        }
        return list;
    }
    
    /**
     * Given a repository and path, this method returns the File corresponding to the exception folder 
     * @param repositoryName
     * @param path
     * @return
     */
    public final File getExceptionFolder( String repositoryName, String path) {
        if( properties == null)
            return null;
        
        // An absent key and an empty folder name both return null.
        String foldername = properties.getProperty( repositoryName + "|" + path, "");
        if( foldername.length() <= 0)
            return null;

        // Create the folder in case it doesn't exist
        File file = new File( foldername);
        if( !file.exists()) {
            // The folder is created on first lookup, so a failed mkdirs returns null even though a
            // rule exists.
            if( !file.mkdirs()) {
                LoggingFW.log( LoggingFW.ERROR, "DefaultSyncManager", "Unable to create: " + foldername);
                return null; 
            }
        }

        return file;
    }
    
    /**
     * Returns the file where all path exceptions are recorded
     * @return
     */
    public final static File getFile(){
    	return new File( StaticConfig.getInstance().getConfigFolder() + "RepositoryExceptions.txt");
    }
    
    /** 
     * Removes an exception rule
     * @param repositoryName
     * @param path
     * @return true if the record was successfully removed. 
     */
    public final boolean removeException( String repositoryName, String path) {
        
        properties.remove( repositoryName + "|" +  path);
        return save();
    }

    /**
     * Saves the file to disk. Tries to backup the file if this node is the primary 
     * @return
     */
    private boolean save() {
        try {
            // Rewrites the whole file from memory; edits made to the file on disk while the server
            // runs are overwritten.
            FileOutputStream out = new FileOutputStream( getFile());
            properties.store( out, "Created by Syncrify - build number: " + VersionManager.getInstance().getBuildNumber() );
            out.close();
            
            // Backup the file if this is the primary node
            if( DrBackupManager.getInstance().isPrimaryServer())
                DrBackupManager.getInstance().backupPatchFiles();
            
            return true;
            
        } catch (IOException e) {
            LoggingFW.log( LoggingFW.ERROR, this, e.getMessage());
            return false;
        }
    }
}
