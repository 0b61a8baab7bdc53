package com.velronia.syncrify.client;

import java.net.Socket;

import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.callback.Action;
import com.velronia.commons.status.StatusServer;
import com.velronia.logging.Logger2;

/**
 * <p>
 * A singleton class to manage the StatusServer
 * 
 */

public final class MonitorServer implements SocketHandlerFactory {

	private static MonitorServer instance 	= null;
	private StatusServer statusServer;


	/**
	 * 
	 * @param port
	 */
	private MonitorServer(int port) {
		boolean ok;

		// Tries up to 20 consecutive ports from the one given, e.g. 8080 through 8099; if all
		// fail, construction ends with no running server.
		for (int i=0; i<20; i++) {

			ok =  startServer(port);

			if (ok) {
				break;
			} else {
				Logger2.printLine(Logger2.WARN, this, "Unable to start Monitoring server on port "+ port + ". Will attempt to start on "+ (port+1));
				port++;
			}
		}
	}

	/**
	 * Try to start monitoring server
	 * 
	 * @param port Port on which the server is to start
	 */
	private boolean startServer(int port) {

		try {

			// A port of zero or below skips starting entirely but still returns true, so the retry
			// loop stops at once.
			if (port > 0) {
				statusServer = new StatusServer(this);
				statusServer.start2(port);
			}
			return true;

		} catch (Exception e1) {
			Logger2.printLine(Logger2.ERROR, "SyncrifyStatusServer", "Unable to start Status server. " + e1.getMessage());
			return false;
		}
	}

	/**
	 * 
	 * @param port Port number to be used by the StatusServer
	 * @return
	 */
	public static MonitorServer getInstance(int port) {

		// Only the first call's port is used; later calls return the existing instance whatever
		// port they pass.
		if (instance == null) {

			instance = new MonitorServer(port);
		}
		return instance;
	}

	public final Action createHandler(Socket socket) {
		return new MonitorSession(socket, 0);
	}
}
