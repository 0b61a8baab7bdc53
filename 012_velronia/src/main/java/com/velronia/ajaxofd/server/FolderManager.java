package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.commons.util.ExtensionFilenameFilter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is a singleton. It is responsible for returning the list of files and folders.
 */
public class FolderManager {

	/**
	 * Created on the first getInstance call and then shared by every servlet request, so its
	 * permission manager applies to all callers.
	 */
	private static FolderManager instance = null;
	/**
	 * Allows every path until setPermissionManager replaces it.
	 */
	private PermissionManager permissionManager = new DefaultPermissionManager();
	
	/**
	 * Private constructor, use getInstance
	 */
	private FolderManager () {}
	
	/**
	 * Returns an instance of the object
	 */
	public static FolderManager getInstance () {
		if (instance == null) {
			instance = new FolderManager();
		}		
		return instance;
	}
	
	/**
	 * This method returns the list of files in a give folder.
	 * 
	 * @param request should be passed in the contect of HTTPServletRequest
	 * @param path should be the folder whoes files need to be returned
	 * @param extension only files matching the given extension should be returned
	 * @return the sorted file names, or null if the folder is not allowed or does not exist
	 */
	public String[] getFileNames (HttpServletRequest request, String path, String extension) {
		
		// A null path yields one empty-string entry rather than null or an empty array.
		if (path == null) {
			LoggingFW.log(30000, this, "The path value sent from the client is empty. Sending an empty value back.");
			return new String [] {""};
		}

		// A denied path and a missing folder both return null, unlike the null-path case.
		if (! permissionManager.isHalaal(request, path) ) return null;		
		
		File folder = new File (path);
		
		if (! folder.exists() ) return null;
		List<String> list = new ArrayList<String>();
		File[] children;
		
		// A null or empty extension means no filtering.
		if (extension != null && extension.length() > 0) {
			ExtensionFilenameFilter filter = new ExtensionFilenameFilter ();
			filter.addAcceptedExtension(extension);
			filter.setUseRegex(true);
			children = folder.listFiles(filter);
		} else {
			children = folder.listFiles();
		}

		// listFiles gives null for a path naming a plain file or on an I/O error; the result is
		// then an empty array.
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// Only regular files are kept; subfolders are dropped even if they match the
				// filter.
				if ( ! children[i].isFile()) continue;
				list.add(children[i].getName());
			}	
			Collections.sort(list, new FileNameComparator (this));		
		}
		return list.toArray(new String [] {});		
	}
	
	/**
	 * This method returns the list of folder names in a give folder.
	 * 
	 * @param request should be passed in the contect of HTTPServletRequest
	 * @param path should be the folder whoes folder names need to be returned
	 * 
	 * @return an array of String object representing the folder names in the given folder. If
	 * the folder cannot be accessed null is returned.
	 */
	public String[] getFolderNames(HttpServletRequest request, String path) {
		
		if (path == null) {
			LoggingFW.log(30000, this, "The path value sent from the client is empty. Sending an empty value back.");
			return new String [] {""};
		}
		
		if (! permissionManager.isHalaal(request, path) ) return null;
		
		File folder = new File (path);
		if (! folder.exists() ) return null;
		List<String> list = new ArrayList<String>();
		File[] children;
		
		if ( (children = folder.listFiles()) != null) {
			for (int i = 0; i < children.length; i++) {
				// Only directories are kept; files are dropped.
				if ( ! children[i].isDirectory() ) continue;
				list.add(children[i].getName());
			}	
			Collections.sort(list, new FolderNameComparator (this));		
		}
		return list.toArray(new String [] {});
	}

	
	public String[] getRootNames (HttpServletRequest request) {
		// One root per file system root, such as "/" or each drive. The permission manager is not
		// consulted and the request is not used.
		File[] roots = File.listRoots();
		String[] toReturn = new String [roots.length]; 
		for (int i = 0; i < roots.length; i++)  {
			toReturn[i] = roots[i].getAbsolutePath();
		}
		return toReturn;		
	}


	
	/**
	 * Affects every later call on the shared instance; a null here makes later calls with a
	 * non-null path throw.
	 */
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	
	
}
