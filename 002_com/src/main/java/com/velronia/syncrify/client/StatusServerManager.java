/*
 * Runs a status server as a singleton that also serves as its socket handler factory. The first
 * getInstance call tries preferredPort and up to 19 ports after it, stopping at the first that
 * starts. Each accepted socket gets a StatusClientHandler that carries the serverType given at
 * creation.
 */
package com.velronia.syncrify.client;

import java.net.Socket;

import com.velronia.logging.Logger2;
import com.velronia.syncrify.network.FileNameUtil;
import com.velronia.commons.callback.Action;
import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.status.StatusServer;

/**
 * <code>StatusServerManager</code> starts up the status server if necessary,
 * trying the following ports when a port cannot be used.
 */
public final class StatusServerManager implements SocketHandlerFactory {
	public static final class ServerMode {
		private static int MODE_2 = 2;
		public static final int MODE_3 = 3;
		public static final int MODE_1 = 1;
	}

	// Instance variables
	private static StatusServerManager instance = null;

	// Store the status server here
	private StatusServer statusServer;

	private int serverType;

	private StatusServerManager(int preferredPort, int serverType) {
		
		this.serverType = serverType;
		boolean started;
		for (int k = 0; k < 20; k++) {
			
			// The pre-increment inside the log message moves the port on, e.g. a failure on 9000
			// logs 9001 and the next pass tries 9001.
			if (!(started = startServer(preferredPort))) {
				
				Logger2.log(30000, this, "Unable to start Monitoring server on port " + 
						preferredPort + ". Will attempt to start on " + ++preferredPort);
			} else {
				return;
			}
		}
	}

	private boolean startServer(int port) {

		try {
			// A zero or negative port starts nothing yet reports success, so the loop ends on its
			// first pass with no server.
			if (port > 0) {
				statusServer = new StatusServer(this);
		
				// The server binds either by default or to the address supplied by FileNameUtil,
				// as the client config chooses.
				if (ClientConfig.getInstance().useDefaultBinding()) {
					
					statusServer.start(port);
				} else {
					
					statusServer.start(port, FileNameUtil.getBindAddress());
				}
				
			}
			return true;
		} catch (Exception ex) {
			
			Logger2.log(40000, "SyncrifyStatusServer", "Unable to start Status server. " + ex.getMessage());
			return false;
		}
	}
	

	/**
	 * Implementation of Singleton
	 */
	public static StatusServerManager getInstance(int preferredPort, int serverType) {
		
		// Arguments passed after the first call are ignored, because the existing instance is
		// returned.
		if (instance == null) {
			
			instance = new StatusServerManager(preferredPort, serverType);
		}
		return instance;
	}

	@Override
	public final Action createHandler(Socket socket) {
		
		return new StatusClientHandler(socket, serverType);
	}
}
