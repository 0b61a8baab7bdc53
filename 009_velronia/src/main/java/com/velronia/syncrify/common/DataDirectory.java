package com.velronia.syncrify.common;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Resolves the per-machine data folder. On first use it also loads client.properties into the
 * system properties.
 */
public final class DataDirectory {

	static {
		System.getProperty("control.panel.service.name", "BMService");
		System.getProperty("control.panel.service.desc", "Backup Monitor Service");
		System.getProperty("control.panel.service.exe", "BMService.exe");
		System.getProperty("syncrify.client.jar.name", "clientRT.jar");
		System.getProperty("syncrify.client.jar.tmpl", "clientRT.tmpl");
		System.getProperty("loader.jar.name", "Loader.jar");
	}

	private static DataDirectory instance = null;

	/**
	 * Lazily created without synchronization. Concurrent first calls may each construct an
	 * instance and load client.properties more than once.
	 */
	public static DataDirectory getInstance() {
		if (instance == null) {
			instance = new DataDirectory();
		}

		return instance;
	}

	private DataDirectory() {
		// Attempt to load client.properties file right away. If there is no such
		// file, that is fine.
		new ArrayList<String>();
		try {

			File propertyFile = new File("client.properties");
			if (!propertyFile.exists()) {
				// A missing client.properties is not an error, and the system properties stay
				// unchanged.
				return;
			}

			FileInputStream is = new FileInputStream(propertyFile);
			// Entries from the file overwrite existing system properties with the same key.
			System.getProperties().load(is);
			is.close();
		} catch (FileNotFoundException fnfe) {
			System.err.println("Error: client.properties file could not be opened for reading. " + fnfe.getMessage());
		} catch (IOException ioe) {
			System.err.println("Error occurred while loading values from client.properties file.");
		}
	}

	/**
	 * The path is chosen in this order: the syncrify.custom.home property, then the Windows shared
	 * folder (ALLUSERSPROFILE\SyncrifyData), then /Users/Shared/SyncrifyData on macOS, then
	 * user.home plus the home folder name. The returned path always ends with the file separator.
	 */
	public final String getDataDirectory() {
		String customHomeDir = System.getProperty("syncrify.custom.home", "");
		String defaultHomeDir = "";
		// A shared folder that does not exist is only used when the default folder is also
		// missing, and then it is created. If the default already exists, the shared folder is
		// dropped and the default is used.
		if ((customHomeDir == null || customHomeDir.length() == 0) && OsDetector.isWindows() == true) {
			// This returns null when ALLUSERSPROFILE is unset or blank; null falls through to the
			// default folder.
			customHomeDir = getWindowsSharedDirectory(false);
			// if it does not exist, fall back to the default folder when that
			// one exists
			File syncrifyDataFolder = (customHomeDir == null) ? null : new File(customHomeDir);
			if (syncrifyDataFolder != null && !syncrifyDataFolder.exists()) {
				File defaultDataFolder = new File(getDefaultHomeDirectory());
				if (!defaultDataFolder.exists()) {
					syncrifyDataFolder.mkdirs();
				} else {
					customHomeDir = null;
				}
			}
		}

		if ((customHomeDir == null || customHomeDir.length() == 0) && OsDetector.isMacOs() == true) {
			customHomeDir = getSharedDataDirectory(false);
			// if it does not exist, fall back to the default folder when that
			// one exists
			File syncrifyDataFolder = new File(customHomeDir);
			if (!syncrifyDataFolder.exists()) {
				File defaultDataFolder = new File(getDefaultHomeDirectory());
				if (!defaultDataFolder.exists()) {
					syncrifyDataFolder.mkdirs();
				} else {
					customHomeDir = null;
				}
			}
		}

		if (customHomeDir == null || customHomeDir.length() == 0) {
			customHomeDir = defaultHomeDir = getDefaultHomeDirectory();
		} // For Linux and all other environment the default value is the fall
			// back

		// create folder (if it needs be)
		String homeDirPath = customHomeDir + GenericUtils.FILE_SEPARATOR;
		File dir = new File(homeDirPath);
		// When the default folder was picked but does not exist, the shared folder is created and
		// returned instead, on Windows and macOS only.
		if (!dir.exists()) {
			// Use the shared folder when the default folder was chosen
			if (OsDetector.isWindows() == true && customHomeDir.equals(defaultHomeDir)) {
				String sharedDir = getWindowsSharedDirectory(false);
				if (sharedDir != null)
					dir = new File(sharedDir);
			}
			if (OsDetector.isMacOs() == true && customHomeDir.equals(defaultHomeDir)) {
				dir = new File(getSharedDataDirectory(false));
			}

			dir.mkdirs();

			homeDirPath = dir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR;
		}

		return homeDirPath;
	}

	private static String getSharedDataDirectory(boolean isTray) {
		File dir = new File("/Users/Shared" + GenericUtils.FILE_SEPARATOR + "SyncrifyData");
		dir.exists();

		return dir.getAbsolutePath();
	}

	private String getWindowsSharedDirectory(boolean isTray) {
		// Local variables
		String userDirectory = null;

		// Get the system value of ALLUSERSPROFILE environment variable
		userDirectory = System.getenv("ALLUSERSPROFILE");

		// If the environment variable is null or blank, log a warning and
		// return null
		if ((userDirectory == null) || (userDirectory.trim().length() == 0)) {
			LoggingFW.log(LoggingFW.WARN, this, "Unable to get Shared Path on Windows OS");
			return null;
		}

		// Construct the shared data path
		File dir = null;
		dir = new File(userDirectory + GenericUtils.FILE_SEPARATOR + "SyncrifyData");

		dir.exists();

		return dir.getAbsolutePath();
	}

	private static String getDefaultHomeDirectory() {
		return System.getProperty("user.home", "") + GenericUtils.FILE_SEPARATOR + FileSuffixes.HOME_DIR_NAME;
	}

	/**
	 * Grants read and write access to all users, not only the owner. Missing files are skipped.
	 */
	public static void makeAccessible(File f) {
		if (f.exists() == true) {
			f.setReadable(true, false); // Readable and writable by everyone
			f.setWritable(true, false);
		}
	}
}
