package com.velronia.syncrify.client;

import com.velronia.logging.ActivityLog;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves Syncrify's home directory and the files that live in it.
 * <p>
 * The home directory can be set with the syncrify.custom.home property. On
 * Windows and Mac OS a shared SyncrifyData folder is used; otherwise the data
 * folder under the user's home directory is used.
 */
public final class ClientHome {
	static {
		System.getProperty ("control.panel.service.name", "BMService");
		System.getProperty ("control.panel.service.desc", "Backup Monitor Service");
		System.getProperty ("control.panel.service.exe", "BMService.exe");
	}

	// Definition of all the files that lives in home
	public final static String	clientJarName	= System.getProperty ("syncrify.client.jar.name", "clientRT.jar");
	public final static String  jarTemplateName = System.getProperty ("syncrify.client.jar.tmpl", "clientRT.tmpl");

	static {
		System.getProperty ("loader.jar.name", "Loader.jar");
	}

	private static ClientHome 	instance 		= null;

    /**
     * Whether the PID monitor thread has been started.
     */
    private boolean monitorStarted = false;
    /**
     * Files added by lockFile and refreshed by the monitor thread; the list is never cleared, so a
     * locked file stays fresh until the process exits.
     */
    List 			lockedFiles    = new ArrayList();

    /**
     * The caller of this class can simply call ClientHome.getInstance().XYZ()
     * and not have to create any instance of ClientHome.
     */
	public static ClientHome getInstance() {
	    // Not synchronized: two threads calling this at the same time can each build an instance
	    // and load client.properties twice.
	    if (instance == null) {
	    	instance = new ClientHome ();
	    }
    	return instance;
	}

	/**
	 * Loads client.properties into the system properties.
	 */
	private ClientHome() {
		// Load up the client.properties file
		// These properties are loaded into the System(static) context so that
		// under normal circumstances, we will never have to refer to them again
		try {
			File cpFile;
			// Look for client.properties in the working directory
			if ( !( cpFile = new File ("client.properties")).exists ())
				return;
			
			FileInputStream fis = new FileInputStream(cpFile);
			// Loaded properties override existing system properties of the same name, including
			// syncrify.custom.home and custom.jvm.path read later.
			System.getProperties ().load(fis);
			// Not reached if load throws, so the stream stays open on an IOException.
			fis.close ();
		}
		catch (FileNotFoundException fnfe) {
			System.err.println ( "Error: client.properties file could not be opened for reading. " + fnfe.getMessage ());
		}
		catch (IOException ioe) {
			System.err.println ( "Error occurred while loading values from client.properties file.");
		}
   }	

	/**
	 * Creates a file in the home directory so other applications (i.e. Monitor)
	 * know that Syncrify is running (contents are written in the file).
	 * @param fileName
	 * @return true, if was able to create the "lock" file.
	 */	
	public final boolean lockFile (String fileName) {
		// A PID file that is no longer refreshed (e.g. left behind by a crashed
		// instance) is treated as stale and can be taken over.

        File pidFile = new File ( getHomeDir(), fileName);

        // Check if this is a stale PID file
        if (!isStale (pidFile)) {
        	// Someone else holds the lock on the file
        	return false;
        } else {
			try {
				// The timestamp is appended, not overwritten, so the file grows by one line per
				// successful lock; staleness depends only on the modified time, not on the
				// contents.
				String timestamp = CommonUtils.currentTimestamp () + CommonUtils.LINE_SEPARATOR;
				FileOutputStream fos = new FileOutputStream(pidFile, true);
				fos.write(timestamp.getBytes());
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A failed write is only logged; the method still registers the file and returns
				// true.
				ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to lock " + fileName + " file. " + e.getMessage());
			}				
			
			// Schedule the PID file to be deleted upon exit
			pidFile.deleteOnExit ();
			
			// Keep track of this file
			lockedFiles.add (pidFile);

			// Start the thread that keeps the locked files fresh
			if (!monitorStarted) {
				// Set before starting the thread so later calls in this instance never start a
				// second monitor; this flag is not synchronized.
				monitorStarted = true;
				new Thread(new PidMonitor(this)).start();
			}
        }
        return true;
	}	
	

	/**
     * A PID file is stale if it doesn't exist or if it hasn't been refreshed
     * within the last 60 seconds. The monitor thread refreshes every locked
     * file every 30 seconds.
     * 
     * @param pidFile
     * @return true if the pidFile is stale
     */
    private static boolean isStale (File pidFile) {
        // A missing file counts as stale, so the first lockFile call on a fresh home always
        // succeeds.
        if (!pidFile.exists ()) 
            return true;

        // Use lastModified time to check if the pid file is stale
        if (pidFile.lastModified () < System.currentTimeMillis () - 60 * 1000)
            return true;
        
        // PID file was refreshed within the last 60 seconds, this file is good
        return false;
    }

	/**
	 * Copies contents of the user's home directory to the shared data folder for Mac OS
	 */		
	public final void shareMacData() {
		if (!OsDetector.isMacOs()) {
			String osName = System.getProperty("os.name").toLowerCase();
			ActivityLog.instance.log(ActivityLog.WARN, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);
			return;
		}
		
		String sharedFolderPath = "/Users/Shared";
		String userHome = getUserDataDir();

		File src = new File(userHome);
		File dest = new File(sharedFolderPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");

		if (!dest.exists()){
			dest.mkdirs();
		}
			// Applied even when the folder already existed, so a shared folder created by another
			// user is opened to everyone.
			dest.setReadable(true, false);
			dest.setWritable(true,false );		
		
		
		if(!src.exists()){
			ActivityLog.instance.log(ActivityLog.INFO, this, "Data folder not found in user's home directory.");
		}
		
		try {
			// Runs even when src is missing; the earlier check only logs.
			CommonUtils.copyDirectory(src,dest,null,true);
		} catch (IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}
	
	/**
	 * Copies contents of the user's home directory to the shared data folder for windows
	 */		
	public final void shareWindowsData() {	
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("windows") == -1) {
			ActivityLog.instance.log(ActivityLog.WARN, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);
			return;
		}
		// Get All Users path from ALLUSERSPROFILE environment variable
		String sharedFolderPath = System.getenv("ALLUSERSPROFILE");
		// Without ALLUSERSPROFILE there is no shared location, so nothing is copied.
		if( (sharedFolderPath == null) || (sharedFolderPath.trim().length() == 0)){
			ActivityLog.instance.log(ActivityLog.WARN, this, "Unable to fetch the path for All User profile");
			return;	
		}
		// Get Syncrify User's home Folder
		String userHome = getUserDataDir();
		File src = new File(userHome);
		// Build Syncrify data folder path under All User/Shared path
		File dest = new File(sharedFolderPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");
		// Create if it doesn't exist
		if (!dest.exists()){
			dest.mkdirs();
		}
		// Log if the user's data folder is missing
		if(!src.exists()){
			ActivityLog.instance.log(ActivityLog.INFO, this, "Data folder not found in user's home directory.");
		}
		
		try {
			CommonUtils.copyDirectory(src,dest,null,true);
		} catch (IOException e) {
			ActivityLog.instance.log(ActivityLog.ERROR, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}
	
	
	public final File getClientJarFile () {
		// Always looks for the client jar in reqLibs directory, never in one of the profile
		File reqLibsDir = new File(getHomeDir(), "reqLibs");
		return new File ( reqLibsDir, clientJarName);
	}
	
	/**
	 * Returns the home directory where all the data gets stored. The returned
	 * path ends with a file separator.
	 * <p>
	 * The syncrify.custom.home property takes priority. On Windows and Mac OS
	 * the shared SyncrifyData folder is used, unless it doesn't exist while the
	 * user's data folder does. Otherwise the user's data folder is used.
	 * 
	 * @return path of the home directory
	 */ 
	public final String getHomeDir() {
		// The syncrify.custom.home property takes priority
		String homeDir = System.getProperty ("syncrify.custom.home", "");
		String profFile = "";

		// Handle case for windows
		if ((homeDir == null || homeDir.length() == 0) && OsDetector.isWindows()){
			// May return null when ALLUSERSPROFILE is unset; null falls through to the user's data
			// folder.
			homeDir = windowsSharedPath (false);
			File shared = (homeDir == null) ? null : new File (homeDir);
			if(shared != null && !shared.exists()){
				// Check if home directory exists
				File home = new File (getUserDataDir ());
				if(!home.exists())
					shared.mkdirs();
				else {
					// The shared folder is absent but the user's data folder exists, so null makes
					// the user's data folder win below.
					homeDir = null;
				}
			}
		}

		// Handle case for mac OS
		if ((homeDir == null || homeDir.length() == 0) && OsDetector.isMacOs()){
			homeDir = macSharedPath(false);
			File shared = new File (homeDir);
			if(!shared.exists()){
				// Check if home directory exists
				File home = new File (getUserDataDir ());
				if(!home.exists())
					shared.mkdirs();
				else {
					homeDir = null;
				}	
			}
		}
		
		if (homeDir == null || homeDir.length() == 0){
			homeDir = getUserDataDir (); 
			// Remembered so the creation step below can tell that the user's data folder was the
			// fallback.
			profFile = homeDir;	
		}

		String homePath = homeDir + CommonUtils.FILE_SEPARATOR;
		File home = new File (homePath);
		
		// Create the home directory if it doesn't exist yet. If the user's data
		// folder was picked, the shared folder is created instead.
		if (!home.exists()) {
			// A missing user's data folder is replaced by the shared folder here, so the returned
			// path may differ from homeDir.
			if(OsDetector.isWindows() && homeDir.equals(profFile)){
				String winShared = windowsSharedPath(false);
				if (winShared != null)
					home = new File(winShared);
			}
		
			if(OsDetector.isMacOs() && homeDir.equals(profFile)){
				home = new File(macSharedPath(false));
			}
			
			home.mkdirs();
			// Only this branch rebuilds the path from getAbsolutePath; otherwise the path is
			// homeDir plus a separator as given.
			homePath = home.getAbsolutePath() + CommonUtils.FILE_SEPARATOR;
		}
		
		return homePath;
	}
	
	/**
	 *  Returns the path of the shared SyncrifyData folder on Mac OS, or null if
	 *  the folder doesn't exist and ignoreProperty is true.
	 * */
	public static String macSharedPath(boolean ignoreProperty){
		String sharedFolderPath = "/Users/Shared";
		File shared = new File(sharedFolderPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");
		// With ignoreProperty false the path is returned whether or not the folder exists, which
		// lets getHomeDir create it.
		if(!shared.exists() && ignoreProperty){
			return null;
		}
		return shared.getAbsolutePath();
	}
	
	/**
	 *  Returns the path of the shared SyncrifyData folder on Windows, or null if
	 *  ALLUSERSPROFILE is not set or the folder doesn't exist and ignoreProperty is true.
	 * */
	public final String windowsSharedPath(boolean ignoreProperty){
		// Get All Users path from ALLUSERSPROFILE environment variable
		String sharedFolderPath = System.getenv("ALLUSERSPROFILE");
		if( (sharedFolderPath == null) || (sharedFolderPath.trim().length() == 0)){
			ActivityLog.instance.log(ActivityLog.WARN, this, "Unable to get Shared Path on Windows OS");
			return null;	
		}
		File shared = new File(sharedFolderPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");
		// As in macSharedPath, ignoreProperty true turns a missing folder into null for existence
		// checks.
		if(!shared.exists() && ignoreProperty){
			return null;
		}
		return shared.getAbsolutePath();
	}
	
	
	/**
	 * Returns the path of the JVM executable. The custom.jvm.path property takes
	 * priority. Otherwise a local JRE under jre/bin is preferred; on non-Windows
	 * systems the JVM under java.home is tried next, and finally the java
	 * executable on the path is used.
	 * 
	 * @return path of the JVM executable
	 */
	public final String getJvmPath() {
		String jvmPath = null;
		
		if ( ( jvmPath = System.getProperty ("custom.jvm.path")) == null) {
			if (OsDetector.isWindows()) {
				// Look for the local copy of the JRE
				if (new File ("jre/bin/java.exe").exists())
					jvmPath = "jre/bin/java.exe";
				else
					jvmPath = "java.exe";
			} else {
				if (new File ("jre/bin/java").exists())
					jvmPath = "jre/bin/java";
				else {
					// java.home is checked only when no local jre/bin/java exists in the working
					// directory.
					File jreDir = new File (System.getProperty("java.home", ""), "bin/java");
					if (jreDir.exists())
						jvmPath = jreDir.getAbsolutePath();
					else
						jvmPath = "java";
				}
				
				ActivityLog.instance.log( ActivityLog.INFO, this, "JVM path: " + jvmPath);
			}
		} else 
			ActivityLog.instance.log( ActivityLog.INFO, this, "Fetched JVM path from properties. ");
		return jvmPath;
	}
	
	/**
	 * Returns the per user data directory under the user's home directory.
	 */
	private static String getUserDataDir() {
		// Example: user.home /home/a gives /home/a plus a separator plus
		// ClientProfile.profileNameExt.
		return System.getProperty("user.home", "") + CommonUtils.FILE_SEPARATOR + ClientProfile.profileNameExt;
	}
	
	public final File getStrictSslFile () {
		return new File ( getHomeDir(), "strictSSL.dat");
	}
	
	
	/**
	 * Determines if a home location is available: either the
	 * syncrify.custom.home property is set, or the shared SyncrifyData folder
	 * exists on Windows or Mac OS.
	 * 
	 * @return true if a home location is available
	 */
	public final boolean hasHomeLocation() {
		// The custom home property takes priority
	    if (System.getProperty("syncrify.custom.home", "").length() > 0) 
	        return true;

	    if(OsDetector.isWindows()) {
		    // Null covers both an unset ALLUSERSPROFILE and a missing shared folder.
		    if(windowsSharedPath(true) != null)
		    	return true;
		    else return false;    
	    }
	    
	    if(OsDetector.isMacOs()) {
		    if(macSharedPath(true) != null)
		    	return true;
		    else return false;    
	    }
	    
	    return false;
	}

    /**
     * Checks if the given PID file in the home directory is stale.
     * 
     * @param pidFile name of the PID file
     * @return true if the PID file is stale
	 */	
	public final boolean isFileStale(String pidFile) {
		// Resolves the home directory on every call, which may create it as a side effect.
		return isStale ( new File (ClientHome.getInstance().getHomeDir(), pidFile));
	}
    
	/**
	 * Makes the file readable and writable by everyone, if it exists.
	 * @param file
	 */
	public static void makeAccessible(File file){
		if(file.exists()){
			file.setReadable(true, false);
			file.setWritable(true, false);
		}
	}

}
