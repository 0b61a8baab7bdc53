package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements a singleton object that provides common services for both, select file dialog and
 * the browser dialog
 * 
 */
public class FolderManager {

	/**
	 * Instance of the singleton object
	 */
	private static FolderManager instance = null;
	
	/**
	 * Decides whether an access request is allowed
	 */
	private PermissionManager permissionManager = new DefaultPermissionManager();
	
	/**
	 * Private constructor to avoid instantiation
	 */
	private FolderManager() {
		// Only getInstance creates objects, so every caller shares one instance and one permission
		// manager.
		super();
	}
	
	/**
	 * Returns a singleton instance of the {@link FolderManager} object
	 * 
	 * @return					An instance of this class providing utility services
	 */
	public static FolderManager getInstance() {
		// Created lazily on the first call and reused after that.
		if (instance == null) {
			instance = new FolderManager();
		}
		return instance;
	}
	
	/**
	 * Returns array of file names that match the specified pattern or all files if no pattern is specified
	 * in the provided folder
	 * 
	 * @param origin			The originating request
	 * @param folderPath		The folder for which contents to be returned
	 * @param pattern			A regular expression to be used for finding matching file names
	 * @return					Array of file names that match the specified pattern or all file names when no
	 * 							pattern was specified
	 */
	public String[] getFileNames(HttpServletRequest origin, String folderPath, String pattern) {
		// A null path gets a one-element array holding an empty name rather than null. The client
		// then adds one blank item instead of showing the permission alert.
		if (folderPath == null) {
			LoggingFW.log(LoggingFW.WARN, this, "The path value sent from the client is empty. Sending an empty value back.");
			return new String[] {""};
		} else {
			// The permission check runs before the filesystem is touched. A refusal returns null,
			// which the client reports as an invalid path or missing permission.
			if (permissionManager.isHalaal(origin, folderPath)) {
				File f = new File(folderPath);
				if (f.exists()) {
					List<String> fileNames = new ArrayList<String>();
					
					File[] flist;
					
					/**
					 * Use the file filter if a pattern was provided
					 */
					if (pattern != null && pattern.length() > 0) {
						// The pattern is a regular expression for names to include. A null or
						// empty pattern lists every entry.
						FileNameFilter fileFilter = new FileNameFilter();
						fileFilter.addInclude(pattern);
						fileFilter.setRegex(true);
						flist = f.listFiles(fileFilter);
					} else {
						flist = f.listFiles();							
					}
					
					if (flist != null) {				// Could be null if the path is not a folder or cannot be read
						
						/**
						 * Build a list of file names, we need to make sure all items are
						 * files, not folders
						 */
						for (int i = 0; i < flist.length; i++) {
							// listFiles returns folders as well, so only plain files are kept.
							if (flist[i].isFile()) {
								fileNames.add(flist[i].getName());
							}
						}
						Collections.sort(fileNames, new FileNameComparator(this));
					}
					// An existing folder that cannot be listed yields an empty array, not null.
					return fileNames.toArray(new String[]{});
				}
			} else {
				return null;
			}
		}
		// Reached only when access is allowed but the path does not exist.
		return null;
	}

	/**
	 * Returns array of sub-folder names in the provided folder
	 * 
	 * @param origin			The originating request
	 * @param folderPath		The folder for which sub-folders to be returned
	 * @return					Array of sub-folders
	 */
	public String[] getFolderNames(HttpServletRequest origin, String folderPath) {
		if (folderPath == null) {
			LoggingFW.log(LoggingFW.WARN, this, "The path value sent from the client is empty. Sending an empty value back.");
			return new String[] {""};
		} else {
			if (permissionManager.isHalaal(origin, folderPath)) {
				File f = new File(folderPath);
				if (f.exists()) {
					List<String> folderNames = new ArrayList<String>();

					/**
					 * Use the system's file listing utility to obtain all entries of the folder
					 */
					File[] flist = f.listFiles();		
					if (flist != null) {				// Could be null if the path is not a folder or cannot be read

						/**
						 * Build a list of folder names but we need to make sure all items contain
						 * only folders
						 */
						for (int i = 0; i < flist.length; i++) {
							// Only directories are kept, so files never appear as folder items.
							if (flist[i].isDirectory()) {
								folderNames.add(flist[i].getName());
							}
						}
						Collections.sort(folderNames, new FolderNameComparator(this));
					}
					// An existing path that cannot be listed yields an empty array. A missing path
					// falls through to null.
					return folderNames.toArray(new String[]{});
				}
			} 
			
			/**
			 * Returns null when access is not permitted or the specified folder does not exist
			 */
			return null;
		}
	}

	/**
	 * Returns the root names on the machine where this service is running 
	 * 
	 * @param origin			The originating request
	 * @return					The root names on the machine where this service is running
	 */
	public String[] getRootNames(HttpServletRequest origin) {
		// The request is not consulted here. Every filesystem root is returned: "/" alone on
		// Unix-like systems, and one entry per drive such as "C:\" on Windows.
		File[] roots = File.listRoots();
		String[] names = new String[roots.length];
		for (int i = 0; i < roots.length; i++) {
			names[i] = roots[i].getAbsolutePath();
		}
		return names;
	}
	
	/**
	 * Sets the permission manager for the use of this file manager instance
	 * 
	 * @param pm				The permission manager to be set
	 */
	public void setPermissionManager(PermissionManager pm) {
		// The instance is shared, so this replaces the checker for every later request from all
		// callers.
		this.permissionManager = pm;
	}
}
