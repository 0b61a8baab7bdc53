package com.velronia.syncrify;

import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.syncrify.handler.SyncrifyHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Tells the ajax based folder manager whether the worker stored in the
 * session has manager permissions
 */
final class WorkerPermissionManager implements PermissionManager {
	
	WorkerPermissionManager( Ignition ignition) {}

	/**
	 * Permits the request only when the session's Worker has access level 2 (administrator)
	 */
	@Override
	public final boolean isHalaal( HttpServletRequest req, String path) {
		// getSession() creates a session when none exists, so a request without one gets an empty
		// session and is refused.
		HttpSession session = req.getSession();
		RequestWorker worker = (RequestWorker)session.getAttribute( "Worker");
		
		// No worker in the session
		if ( worker == null) return false;
		
		// Only an exact ADMIN_LEVEL match is allowed, and the path is not consulted.
		if ( worker.getAccessLevel() == SyncrifyHandler.ADMIN_LEVEL) return true;
		return false;
	}
}
