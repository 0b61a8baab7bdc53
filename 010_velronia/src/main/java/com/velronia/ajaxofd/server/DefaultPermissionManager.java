package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Default permission manager used by FolderManager. It grants access to every
 * path.
 */
public class DefaultPermissionManager implements PermissionManager
{
	/**
	 * Returns true for every request and path, so FolderManager lists anything that exists.
	 */
	public boolean isHalaal(HttpServletRequest req, String path)
	{
	    // Write your own code allow or deny access
	    return true;
	}

}
