package com.velronia.syncrify.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import app.crypt.ClientUtils;
import com.velronia.archive.FileLocker;
import app.crypt.OsDetector;

/**
 * Process-wide singleton that resolves the config folder, loads client.properties and manages PID
 * files.
 */
public final class ClientEnvironment
{
	static {
		System.getProperty("control.panel.service.name", "BMService"); 
		System.getProperty("control.panel.service.desc", "Backup Monitor Service"); 	
		System.getProperty("control.panel.service.exe", "BMService.exe");
		
		// Both jar names can be overridden with system properties, but only before this class is
		// first loaded, since they are final.
		clientJarName = System.getProperty("syncrify.client.jar.name", "clientRT.jar");	
		clientTmplName = System.getProperty("syncrify.client.jar.tmpl", "clientRT.tmpl");
		System.getProperty("loader.jar.name", "Loader.jar");

	}

	/** A constant defining the jar name of the client application file */
	public static final String clientJarName;

	
	/** A constant defining the name of the file that has template of the client application file (with Unix specific CRLN) */
	public static final String clientTmplName;
	
	/**
	 * Used by getInstance() to enforce singleton  
	 */
	private static ClientEnvironment instance = null;
	

	/**
	 * Used for the purpose of monitoring 
	 */
	List<File> monitoredPidFiles = new ArrayList<File>();
	private boolean monitorRunning = false;
	
	/**
	 * Loads client.properties from the working directory and from the config folder into the system properties 
	 */private ClientEnvironment() {
		// Order matters: properties from the working directory are loaded first, so they can set
		// syncrify.custom.home before getConfigFolder decides where the second file lives. Keys in
		// the second file override those in the first.
		try {

			File clientProperties = new File("client.properties");
			if (clientProperties.exists()) {
				FileInputStream fis = new FileInputStream(clientProperties);
				System.getProperties().load(fis);
				fis.close();
				fis = null;
			}
			
			clientProperties = new File(getConfigFolder(), "client.properties");
			// A missing config-folder file is not an error; only the working-directory values
			// apply then.
			if (!clientProperties.exists()) return; 
			FileInputStream fis = new FileInputStream(clientProperties);
			System.getProperties().load(fis);
			fis.close();
			fis = null;

		} catch (FileNotFoundException e) {
			System.err.println("Error: client.properties file could not be opened for reading. " + e.getMessage());
		} catch (IOException e) { 
			System.err.println("Error occurred while loading values from client.properties file.");
		}
	}

	/**
	 * Provides access to common environment settings  
	 */
	public static ClientEnvironment getInstance() { 
		// The instance is created lazily, with no synchronisation.
		if (instance == null) instance = new ClientEnvironment();
		return instance;
	}


	/**
	 * Writes a new PID file based on the name passed to this function. It returns
	 * true if it could write the file. If the file already exist, then it ensures
	 * that it is not locked before overwriting so if someone else already wrote the
	 * file, and it is in locked state, then it returns false.
	 *   
	 * @param pidFileName
	 * @return
	 */
	public final boolean writePidFile(String pidFileName) {
		
		File pidFile = new File (getConfigFolder(), pidFileName);
		FileLocker fl;
		// An existing PID file that cannot be locked means another process owns it, so false is
		// returned without writing.
		if (pidFile.exists() && !(fl = new FileLocker()).tryRelease(pidFile)) return false;
		
		try {
			
			FileOutputStream fos = new FileOutputStream(pidFile);
			fos.write(ClientUtils.currentTimestamp().getBytes());
			fos.flush();
			fos.close();
			fos = null;

			// Lock the file 
			fl = new FileLocker();
			// The lock is taken after the timestamp is written and closed. The file is deleted
			// when the JVM exits.
			fl.tryLock(pidFile);
			
			pidFile.deleteOnExit(); 
			return true; 
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to lock " + pidFile.getAbsolutePath() + ". Error: " + e.getMessage());
			return false; 
		}		
	}
	
	/**
	 * This function locks a pid file (tries), then returns true if it was successful. 
	 * @param pidFileName
	 * @return
	 */
	public final boolean lockPidFile(String pidFileName) { 
		
		File pidFile = new File (getConfigFolder(), pidFileName);
		
		// Proceed only if no one else holds a lock on the file
		String fileContent; 
		// Succeeds only when the file is missing or was last touched more than 60 seconds ago;
		// otherwise another process is assumed to be live.
		if (!isFileStale(pidFile)) return false;
		
		try {
			// The timestamp is appended, not overwritten. A write failure is logged, but the file
			// is still tracked and true is returned.
			fileContent = ClientUtils.currentTimestamp() + ClientUtils.lineSeparator; 
			FileOutputStream fos = new FileOutputStream(pidFile, true);
			fos.write(fileContent.getBytes());
			fos.flush();
			fos.close(); 
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to lock " + pidFileName + " file. " + e.getMessage());
		} 
		
		pidFile.deleteOnExit(); 
		monitoredPidFiles.add(pidFile);
		
		// Only one monitor thread starts, however many files are locked. It never stops and runs
		// until the process exits.
		if (!monitorRunning) {
			monitorRunning = true;
			new Thread (new Runnable () {
				@Override
				public void run() {
					Thread.currentThread().setName("PID-Monitor"); 
					while (true) {
						// Touching every 30 seconds keeps live files well inside the 60-second
						// staleness window. For example, a file touched at t=0 is still fresh at
						// t=30 and is touched again.
						ClientUtils.sleep(30000);
						for (int i = 0 ; i < monitoredPidFiles.size(); i++) monitoredPidFiles.get(i).setLastModified(System.currentTimeMillis());; 
					}
				}
			}).start();
		}
		
		return true; 
	}
	
	public final void copyToSharedMac() {

		if (!OsDetector.isMac()) {
			String osName = System.getProperty("os.name").toLowerCase();
			Logger.log(Logger.WARN, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);
			return;
		}

		String sharedPath = "/Users/Shared";
		File dataSource = new File(ClientEnvironment.getDefaultUserHome());
		File dataDest   = new File (sharedPath + ClientUtils.fileSeparator + "SyncrifyData");


		
		if (!dataDest.exists()) dataDest.mkdirs();
		dataDest.setReadable(true, false);
		dataDest.setWritable(true, false); 
		
		
		// Copy the files from source to dest  
		if (!dataSource.exists()) {
			Logger.log(Logger.INFO, this, "Data folder not found in user's home directory.");
		}
		try {
			// The copy is attempted even when the source is missing; the log line above only
			// records the fact.
			ClientUtils.copyFolder(dataSource, dataDest, null, true, 3);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
			return; 
		}
	}
	
	public final void copyToSharedWindows() {

		String osName = System.getProperty("os.name").toLowerCase(); 
		if (osName.indexOf("windows") == -1) {
			Logger.log(Logger.WARN, this, "Trying to set shared path in a non-Windows OS. OS name = " + osName);
			return;
		}


		// Step 1: Get the system's shared path 
		String sharedPath = System.getenv("ALLUSERSPROFILE");
		// Without ALLUSERSPROFILE there is no shared location, so nothing is copied.
		if (sharedPath == null || sharedPath.trim().length() == 0) {
			Logger.log(Logger.WARN, this, "Unable to fetch the path for All User profile");
			return;
		}
		
		// Step 2: Define source and destination paths
		File dataSource = new File(ClientEnvironment.getDefaultUserHome()); //This is different from ClientEnvironment.getConfigFolder method
		File dataDest   = new File (sharedPath + ClientUtils.fileSeparator + "SyncrifyData"); 
		
		if (!dataDest.exists()) dataDest.mkdirs();
		
		// Step 3: Copy the files from source to dest  
		if (!dataSource.exists()) {
			Logger.log(Logger.INFO, this, "Data folder not found in user's home directory.");
		}
		try {
			ClientUtils.copyFolder(dataSource, dataDest, null, true, 3);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
			return; 
		}
	}

	/**
	 * This method returns a File object referencing the client's jar file
	 *  
	 * return A File object referencing the client's latest jar file
	 */
	public final File getClientJarFile() {
		final File reqLibFolder = new File(getConfigFolder(), "reqLibs");
		return new File(reqLibFolder, ClientEnvironment.clientJarName);
	}	

	/**
	 * Returns the folder path where syncrify stores its configuration
	 * 
	 * @return The folder path for configuration files 
	 */
	public final String getConfigFolder() {
		// The place where local properties are stored 
		String baseDir = System.getProperty("syncrify.custom.home", "");
		String userHomeDir = "";
		
		if ((baseDir == null || baseDir.length() == 0) && OsDetector.isWindows()) {
			
			baseDir = getWindowsSharedDataPath(false);;
			
			// If the shared folder does not exist yet, create it unless a folder already exists in the user's home
			File cf; 
			if (!(cf = new File (baseDir)).exists()) {
				if (!new File (ClientEnvironment.getDefaultUserHome()).exists()) {
					// Use shared path
					cf.mkdirs(); 	
				}  else {
					// Use local folder 
					baseDir = null; 
				}				
			}

		}
		
		if ((baseDir == null || baseDir.length() == 0) && OsDetector.isMac()) {
			baseDir = getMacSharedDataPath(false);
			File cf;
			if (!(cf = new File(baseDir)).exists()) {
				if (!new File(ClientEnvironment.getDefaultUserHome()).exists()) {
					// Use shared path
					cf.mkdirs();
				} else {
					// Use local folder
					baseDir = null;
				}
			}
		}
		
		if (baseDir == null || baseDir.length() == 0) {
			userHomeDir = baseDir = ClientEnvironment.getDefaultUserHome(); 
		}
		
		// The result always ends with a file separator, so callers can append a name directly.
		String configFolder = baseDir + ClientUtils.fileSeparator;
		
		File cf;
		if (!(cf = new File (configFolder)).exists()) {

			// When the home folder is missing on Windows or Mac, the shared folder is created
			// instead. In that case the returned path comes from that shared folder.
			if (OsDetector.isWindows() && baseDir.equals(userHomeDir)) {
				cf = new File (getWindowsSharedDataPath(false));
			}
			
			if (OsDetector.isMac() && baseDir.equals(userHomeDir)) {
				cf = new File(ClientEnvironment.getMacSharedDataPath(false));
			}
			
			
			
			cf.mkdirs(); 

			// Use the absolute path of the created folder
			configFolder = cf.getAbsolutePath() + ClientUtils.fileSeparator; 
		}

		return configFolder;
	}

	/**
	 * Returns the Path to the SyncrifyData folder
	 *  
	 * @param mustExist
	 * @return
	 */
	public static String getMacSharedDataPath(boolean mustExist) {
		String sharedPath = "/Users/Shared";
		File dataDir = new File(sharedPath + ClientUtils.fileSeparator + "SyncrifyData");

		// With mustExist false, the path is returned even if the folder does not exist.
		if (!dataDir.exists() && mustExist) return null;
		return dataDir.getAbsolutePath();
	}

	/**
	 * Returns the Path to the SyncrifyData folder within the AllUsers folder
	 *  
	 * @param mustExist
	 * @return
	 */
	public final String getWindowsSharedDataPath(boolean mustExist) {

		// Step 1: Get the system's shared path 
		String sharedPath = System.getenv("ALLUSERSPROFILE");
		// Returns null when the variable is unset, whatever mustExist says; callers must handle
		// null.
		if (sharedPath == null || sharedPath.trim().length() == 0) {
			Logger.log(Logger.WARN, this, "Unable to get Shared Path on Windows OS");
			return null;
		}
		
		File dataDir = new File (sharedPath + ClientUtils.fileSeparator + "SyncrifyData"); 
		if (!dataDir.exists() && mustExist) return null;
		
		return dataDir.getAbsolutePath();
	}
	
	
	

	/**
	 * Returns the folder where patches are stored
	 * 
	 * @return The folder path where patches are downloaded to 
	 */
	public final File getPatchesFolder() {
		return new File(getConfigFolder(), "patches");
	}
	
	/**
	 * Return the path to the JVM as defined in the environment.
	 *  
	 * @return
	 */
	public final String getJvmPath(StringBuffer jvmPathFrom) {
		
		/**
		 * JVM can be custom specified in different ways
		 *  1. By adding a value in ClientConfig.xml 
		 *  2. By adding a value in command line via -Dcustom.jvm.path=<Blah>
		 *  3. By placing JVM within the jre folder in the same folder as the client's jar
		 *  4. By letting system take the one it finds
		 */
		
		// By adding a value in ClientConfig.xml
		if (ClientConfig.getInstance().getCustomJvmPath() != null) {
			if (jvmPathFrom != null) jvmPathFrom.append("From ClientConfig.xml");
			return ClientConfig.getInstance().getCustomJvmPath();
		}
		
		// By adding a value in command line via -Dcustom.jvm.path=<Blah>
		String customJvmPath = System.getProperty("custom.jvm.path");
		if (customJvmPath != null) { 
			Logger.log(Logger.INFO, this, "Fetched JVM path from properties. ");
			if (jvmPathFrom != null) jvmPathFrom.append("From custom.jvm.path");
			return customJvmPath; 
		}
		
		// By placing JVM within the jre folder in the same folder as the client's jar
		File localJvmFile;
    	// On Windows the result is a relative path or a bare name, which is resolved against the
    	// working directory or PATH.
    	if (OsDetector.isWindows()) {
    		localJvmFile = new File ("jre/bin/java.exe");
    		if (localJvmFile.exists()) {
    			customJvmPath = "jre/bin/java.exe";
    			if (jvmPathFrom != null) jvmPathFrom.append("Local JRE on Windows");
    		} else {
    			customJvmPath = "java.exe";
    			if (jvmPathFrom != null) jvmPathFrom.append("Shared JRE on Windows");
    		}
    		return customJvmPath;
    	} 
    	else {

        	// Assume Linux and Mac OS
    		localJvmFile = new File ("jre/bin/java");
    		if (localJvmFile.exists()) {
    			customJvmPath = "jre/bin/java";
    			if (jvmPathFrom != null) jvmPathFrom.append("LocalJRE on Linux");
    		} else {

    			// Use java.home to fetch the path
    			File f = new File (System.getProperty("java.home", ""), "bin/java");
    			if(f.exists()) {
        			customJvmPath = f.getAbsolutePath();
        			if (jvmPathFrom != null) jvmPathFrom.append("From java.home on Linux");
    			} else {
        			customJvmPath = "java";
        			if (jvmPathFrom != null) jvmPathFrom.append("Just Java");
    			}
    		}
    		Logger.log(Logger.INFO, this, "JVM path: " + customJvmPath + ", UserDir: " + System.getProperty("user.dir"));
    	}

		return customJvmPath;
	}
	
	/**
	 * Returns path to the home folder within user's directory
	 *  
	 * @return
	 */
	private static String getDefaultUserHome() {
		// The path is always built under user.home, whether or not the folder exists.
		return System.getProperty("user.home", "") + ClientUtils.fileSeparator + ".syncrify";
	}
	
	/**
	 * Returns the path to the strictSSL file.
	 *  
	 * @return
	 */
	public final File getStrictSslFile() {
		return new File (getConfigFolder(), "strictSSL.dat"); 
	}
	
	public final boolean isCustomHomeConfigured() {
		// A non-empty custom home counts even if that folder does not exist. The shared folders
		// count only when they exist.
		if (System.getProperty("syncrify.custom.home", "").length() > 0) return true; 
		
		if (OsDetector.isWindows()) {
			if (this.getWindowsSharedDataPath(true) != null) return true;
			else return false;  
		} else 	if (OsDetector.isMac()) {
			if (ClientEnvironment.getMacSharedDataPath(true) != null) return true;
			else return false; 
		} else {
			return false; 
		}
		
		
	}
	
	private static boolean isFileStale(File pidFile) {
		// If the file does not exist then it is stale.. 
		if (!pidFile.exists()) return true;
		
		// If the file is one minute old then it is stale 
		if (pidFile.lastModified() < System.currentTimeMillis() - 60000) return true; 
		
		return false; 
	}
	
	public final boolean isPidFileStale(String clientPidFile) {
		return isFileStale(new File (ClientEnvironment.getInstance().getConfigFolder(), clientPidFile)); 
	}
	
	public static void makeAccessible(File f) {
		if (f.exists()) {
			// The false argument grants access to all users, not just the owner. A missing file is
			// left alone.
			f.setReadable(true, false);
			f.setWritable(true, false); 
		}
	}

	public final boolean hasDelayedLogging() {
		File delayedLogging = new File (getConfigFolder(), "delayedLogging.txt"); 		
		return delayedLogging.exists();
	}
}
