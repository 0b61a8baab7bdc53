/*
 * Starts one process-wide status listener and gives each accepted socket its own StatusSession.
 * The first getInstance call builds it, and the constructor retries startServer on successive
 * ports.
 */
package com.velronia.syncrify.client.service;

import com.velronia.commons.callback.Action;
import com.velronia.commons.callback.SocketHandlerFactory;

import com.velronia.logging.ActivityLog;

import java.net.Socket;

public final class StatusServer implements SocketHandlerFactory {

	private static StatusServer instance=null;
	
	/**
	 * Only the first call's port is used; later calls return the existing instance whatever port
	 * they pass.
	 */
	public static StatusServer getInstance ( int port ) {
		if ( instance==null )
			instance= new StatusServer (port);
		return instance;
	}
	
	/**
	 * Constructor
	 */
	private StatusServer () {
		// Empty constructor
	}
	
	/**
	 * Constructor
	 * 
	 * @param port
	 */
	private StatusServer ( int port ) {
		final int MAX_RETRIES = 20;
		for ( int i = 0; i < MAX_RETRIES; i++ ) {
			// On failure, the ++port inside the warning moves the next try up by one, so starting
			// at 5000 tries 5000 through 5019 at most.
			boolean started =startServer ( port );
			if ( started == false ) {
				// Without failing, loop within and try different port
				ActivityLog.log ( ActivityLog.WARN, this, "Unable to start Monitoring server on port " + port + ". Will attempt to start on " + (++port));
			} else {
				break;
			}
		}
	}
	
	@Override
	public final Action createHandler ( final Socket remoteSocket ) {
		return new StatusSession ( remoteSocket );
	}

	private boolean startServer ( int port ) {
		try {
			// A port of zero or less starts nothing but still returns true, which ends the retry
			// loop.
			if ( port > 0 ) {
				// Start the server and listen on the given port
				server = new com.velronia.commons.status.StatusServer ( this );
				server.start2 ( port );
			}

			return true;
		} catch ( Throwable e ) {
			String msg = "Unable to start Status server. " + e.getMessage() ;
			ActivityLog.log ( ActivityLog.ERROR, "SyncrifyStatusServer", msg );
			return false;
		}
	}

	private com.velronia.commons.status.StatusServer server;
}
