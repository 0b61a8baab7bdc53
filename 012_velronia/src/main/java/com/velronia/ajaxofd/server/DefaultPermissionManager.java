package com.velronia.ajaxofd.server;

import com.velronia.ajaxofd.contract.PermissionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * The permission manager FolderManager starts with. It answers true for every request and path.
 */
public class DefaultPermissionManager implements PermissionManager {

	/**
	 * No restriction on file system access is implemented here; every path is allowed.
	 * A stricter implementation of the com.velronia.ajaxofd.contract.PermissionManager
	 * interface can be hooked to FolderManager using the setPermissionManager method.
	 */
	@Override
	public boolean isHalaal(HttpServletRequest request, String path) {
		return true;
	}

}
