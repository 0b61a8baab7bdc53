/*
 * Builds the path of a per-user settings folder under the home directory and creates the folder on
 * demand. The folder is created again on any later call where it has gone missing.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.crypto.FileUtils;

public final class AppDirectory {

	private static AppDirectory instance = null;

	private AppDirectory(){
	}
	
	public static AppDirectory getInstance(){
		if(instance == null){
			instance = new AppDirectory();
		}
		return instance;
	}
	
	public static String getConfigDirectory(){
		String userHome = System.getProperty("user.home", "");
		String fName = userHome + 
		FileUtils.fileSeparator + ".syncrify" + FileUtils.fileSeparator;
		File dataRoot = new File(fName);
		if (!dataRoot.exists()){
			dataRoot.mkdirs();
		}
		// The returned path ends with a separator, so callers can append a file name directly.
		return fName;
	}

}
