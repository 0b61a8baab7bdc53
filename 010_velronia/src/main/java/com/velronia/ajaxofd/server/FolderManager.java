/*
 * Answers the open-file dialog's directory queries from the local file system. A shared instance
 * checks each path with a replaceable PermissionManager, then lists the entries of that path.
 * Regular files can be narrowed by a name filter; subfolders are kept separately. Both lists are
 * sorted without regard to case before they are returned as arrays. Root names come straight from
 * File.listRoots.
 */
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
 * The class is a bridge between the client (GWT based dialog on an AJAX enabled
 * HTML page) and the services offered by the underlying O/S. This classes bare
 * minimum services for its sole consumer i.e AJAX Open File Dialog. It is not a
 * general purpose file manager.
 */
public class FolderManager
{
	/**
	 * Created lazily on the first getInstance call and then returned to every caller, so all
	 * requests share one permission manager.
	 */
	private static FolderManager instance = null;
	/**
	 * Starts as DefaultPermissionManager, which returns true for every path. setPermissionManager
	 * swaps it for all later calls.
	 */
	private PermissionManager permissionManager = new DefaultPermissionManager();

	// -------------------------------------------
	private FolderManager()
	// -------------------------------------------
	{

	}

	// -------------------------------------------
	public static FolderManager getInstance()
	// -------------------------------------------
	{
		if (instance == null)
			instance = new FolderManager();
		return instance;
	}

	// -------------------------------------------
    public String[] getFileNames(HttpServletRequest req, String path, String filter)
	// -------------------------------------------
	{
	    // A null path gets a one-element array holding an empty string, not null. A denied or
	    // nonexistent path gets null instead.
	    if (path == null)
	    {
	        // Log
	        LoggingFW.log(30000, this, "The path value sent from the client is empty. Sending an empty value back.");
	        return new String[]
	        { "" };
	    }

	    if (!permissionManager.isHalaal(req, path))
	        return null;

	    File f = new File(path);
		if (f.exists())
		{
			List files = new ArrayList();

			File[] fa = null; // File array
			// A null or empty filter skips FileNameFilter, so every entry is listed and the isFile
			// check below does the narrowing.
			if (filter != null && filter.length() > 0)
			{
				FileNameFilter fileFilter = new FileNameFilter();
				fileFilter.setFilter(filter);
				fileFilter.setExcludeFolder(true);
				fa = f.listFiles(fileFilter);
			}
			else
				fa = f.listFiles();

			// File.listFiles returns null when the path is not a directory or cannot be read. An
			// existing plain file therefore yields an empty array rather than null.
			if (fa != null)
			{

				for (int i = 0; i < fa.length; i++)
				{
					// Only regular files are kept, so folders are dropped even when no filter was
					// given.
					if (fa[i].isFile())
						files.add(fa[i].getName());
				}

				// Sort the list alphabetically
				Collections.sort(files, new FileNameComparator(this));
			}
			return (String[]) files.toArray(new String[] {});
		}
		return null;
	}

	// -------------------------------------------
	public String[] getFolderNames(HttpServletRequest req, String path)
	// -------------------------------------------
	{
	    if (path == null)
	    {
	        // Log
	        LoggingFW.log(30000, this, "The path value sent from the client is empty. Sending an empty value back.");
	        return new String[]
	        { "" };
	    }

	    if (!permissionManager.isHalaal(req, path))
	        return null;

	    File f = new File(path);
		if (f.exists())
		{
			List files = new ArrayList();
			File[] fa = null; // File array
			// Same null handling as getFileNames: an existing non-directory gives an empty array.
			// Only isDirectory entries are collected.
			if ((fa = f.listFiles()) != null)
			{
				for (int i = 0; i < fa.length; i++)
				{
					if (fa[i].isDirectory())
						files.add(fa[i].getName());
				}

				// Sort the list alphabetically
				Collections.sort(files, new FolderNameComparator(this));
			}

			return (String[]) files.toArray(new String[] {});
		}
		return null;
	}

	// -------------------------------------------
    public String[] getRootNames(HttpServletRequest req)
	// -------------------------------------------
	{
		// Each root is given as its absolute path, for example "/" on Unix or "C:\" on Windows, in
		// the order File.listRoots returns them.
		File[] roots = File.listRoots();
		String[] names = new String[roots.length];
		for (int i = 0; i < roots.length; i++)
		{
			names[i] = roots[i].getAbsolutePath();
		}
		return names;
	}

    // -------------------------------------------
    public void setPermissionManager(PermissionManager mgr)
    // -------------------------------------------
    {
        // The new manager applies to every caller of the shared instance. A null argument would
        // make the next getFileNames or getFolderNames call throw a NullPointerException once the
        // path is non-null.
        permissionManager = mgr;
    }

}
