package com.velronia.syncrify;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.sradef.servlet.handler.RequestAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Tells the ajax based folder manager whether the worker stored in the
 * session has manager permissions
 */
final class WorkerPermissionManager implements PermissionManager {
	
	WorkerPermissionManager( Ignition ignition) {}

	/**
	 * Permits the request only when the session's Worker is of type 2
	 */
	@Override
	public final boolean isHalaal( HttpServletRequest req, String path) {
		HttpSession session = req.getSession();
		RequestAuthenticator worker = (RequestAuthenticator)session.getAttribute( "Worker");
		
		// No worker in the session
		if ( worker == null) return false;
		
		if ( worker.getType() == 2) return true;
		return false;
	}
}
