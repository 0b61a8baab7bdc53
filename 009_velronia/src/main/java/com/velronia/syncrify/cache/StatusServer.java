package com.velronia.syncrify.cache;

import com.velronia.commons.b.Session;
import com.velronia.commons.b.SessionFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.Socket;

/**
 * Listens on the status port and creates a StatusClient for each console connection. The port is taken from the
 * syncrify.status.server.port system property; a port of 0 or less disables the listener.
 */
public final class StatusServer implements SessionFactory {

	private static StatusServer instance = null;
	private com.velronia.commons.d.StatusServer server;

	private StatusServer() {
		// Restrict instantiation
	}

	/**
	 * Returns the singleton instance, starting the status listener on the first call.
	 * 
	 * @return instance of the current class.
	 */
	public static StatusServer getInstance() {
		// The instance is stored before the listener starts, so a failed start is not retried on
		// later calls.
		if (instance == null) {
			instance = new StatusServer();
			try {
				// The default port is 52110. A non-numeric value throws, and the exception is
				// caught and logged below, leaving the instance without a listener.
				int port = Integer.parseInt(System.getProperty("syncrify.status.server.port", "52110"));
				if (port > 0) {
					instance.server = new com.velronia.commons.d.StatusServer(instance);
					instance.server.listen(port);
				}
			} catch (Exception e) {
				LoggingFW.log(LoggingFW.ERROR, "SyncrifyStatusServer", "Unable to start Status server. " + e.getMessage());
			}
		}
		return (instance);
	}

	/**
	 * Creates a console session for an accepted connection.
	 */
	@Override
	public final Session createSession(Socket socket) {
		return new StatusClient(socket);
	}

}
