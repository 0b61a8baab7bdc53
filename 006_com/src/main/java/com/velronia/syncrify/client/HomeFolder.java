package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import java.io.File;
import java.io.IOException;

/**
 * Class representing Home location
 * 
 */
public final class HomeFolder {

	private static HomeFolder instance = null;

	/**
	 * Lazily creates the single instance on first call; there is no synchronization, so concurrent
	 * first calls may each build one.
	 */
	public static HomeFolder getInstance() {
		if (instance == null) {
			instance = new HomeFolder();
		}
		return instance;
	}

	/**
	 * Hide Constructor
	 */
	private HomeFolder() {
	}

	/**
	 * Copy user profile folder to shared folder under all users
	 */
	public final void setSharedPath() {
		
		// Only Windows has a shared all-users location, so other systems log and leave the home in
		// the user profile.
		final String OS_NAME = System.getProperty("os.name").toLowerCase();
		if (OS_NAME.indexOf("windows") ==-1) {
			Logger2.log(Logger2.WARN, this, "Trying to set shared path in a non-Windows OS. OS name = " + OS_NAME);
			return;
		}

		String allUsersPath = System.getenv("ALLUSERSPROFILE");
		if (allUsersPath == null || allUsersPath.trim().length() == 0) {
			Logger2.log(Logger2.WARN, this, "Unable to fetch the path for All User profile");
			return;
		}

		File userProfilePath = new File(getDefaultHome());
		File sharedPath = new File(allUsersPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");
		if (! sharedPath.exists()) {
			sharedPath.mkdirs();
		}
		
		// A missing source folder is only logged; the copy is still attempted so the shared folder
		// exists either way.
		if (! userProfilePath.exists()) {
			Logger2.log(Logger2.INFO, this, "Data folder not found in user's home directory.");
		}
		
		try {
			CommonUtils.copyDirectory(userProfilePath, sharedPath, null, true);
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to copy files from user's home directory to shared. " + e.getMessage());
		}
	}
	
	/**
	 * Returns the path to home folder
	 */
	public final String getHomePath() {
		// An explicit custom home property always wins over both shared and per-user locations.
		String path = System.getProperty("syncrify.custom.home", "");
		
		// We will also check the shared path, if available
		String defaultPath = "";
		if (path == null || path.length() == 0) {
			if (ZipArchiver.isWindows()) {
				path = getSharedPath(false);
				File f = (path == null) ? null : new File(path);
				// An existing per-user home takes precedence over a shared folder that was never
				// created, so older installs keep their data.
				if (f != null && ! f.exists()) {
					// If the shared folder does not exist, check if default home exists
					File defaultHome = new File(getDefaultHome());
					if (! defaultHome.exists()) {
						// Default home also does not exist, create shared home
						f.mkdirs();
					} else {
						// Default home exists, leave it as it is
						path = null;
					}
				}
			}
		}
		
		// If path was not specified then set it to default home, without checking anything
		if (path == null || path.length() == 0) {
			// Both variables get the default so the check below can tell the fallback path from a
			// custom or shared one.
			defaultPath = path = getDefaultHome();
		}

		String homePath = path + CommonUtils.FILE_SEPARATOR;
		File f = new File(homePath);
		if (!f.exists()) {
			// If the folder does not exist, create it
			if (ZipArchiver.isWindows() && path.equals(defaultPath)) {
				String sharedPath = getSharedPath(false);
				if (sharedPath != null)
					f = new File(sharedPath);
			}
			f.mkdirs();
			// The path is rebuilt here because the created folder may differ from the requested
			// one.
			homePath = f.getAbsolutePath() + CommonUtils.FILE_SEPARATOR;
		}
		
		return homePath;
	}	
	
	/**
	 * Returns shared path
	 */
	public final String getSharedPath(boolean checkIfFolderExists) {
		// Returns null when the environment variable is unset, and also when checkIfFolderExists
		// is true and the folder is absent.
		String allUsersPath = System.getenv("ALLUSERSPROFILE");
		if (allUsersPath == null || allUsersPath.trim().length() == 0) {
			Logger2.log(Logger2.WARN, this, "Unable to get Shared Path on Windows OS");
			return null;
		}
		File sharedData = new File(allUsersPath + CommonUtils.FILE_SEPARATOR + "SyncrifyData");
		if (! sharedData.exists() && checkIfFolderExists) {
			return null;
		}
		return sharedData.getAbsolutePath();
	}

	/**
	 * Example: user.home of C:\Users\a gives C:\Users\a\.syncrify, joined with
	 * CommonUtils.FILE_SEPARATOR.
	 */
	private static String getDefaultHome() {
		return System.getProperty("user.home", "") + CommonUtils.FILE_SEPARATOR + ".syncrify";
	}

	/**
	 * True when a custom home is set or, on Windows, the shared data folder already exists.
	 */
	public final boolean hasCustomHome() {
		if (System.getProperty("syncrify.custom.home", "").length()>0) {
			return true;
		}
		
		if (ZipArchiver.isWindows() && getSharedPath(true)!=null) {
			return true;
		}
		
		return false;
	}
	
}
