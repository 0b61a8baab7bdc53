/*
 * Answers a restart request with a plain-text notice that names the caller's address, then asks
 * the shutdown manager for a graceful shutdown tagged with that address.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.ShutdownManager;

/**
 * Restarts the application.
 *
 */
public class RestartApp extends AbstractPageHandler {
	
	/**
	 * A carriage return followed by a line feed, placed inside the notice to split it into lines.
	 */
	private static final StringBuffer lineSep = new StringBuffer(20).append((char)13).append((char)10);
	
	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		displayText("A request for restart has been received from " + request.getRemoteAddr() + "." + lineSep + "Server is now terminating and will restart. Try connecting" + lineSep + "back after a few seconds.");

		// Comes after displayText, so the reply text is produced before the shutdown is requested.
		ShutdownManager.getInstance().scheduleGracefulShutdown( request.getRemoteAddr() );
		return true;
		
	}

}
