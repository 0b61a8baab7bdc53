package com.velronia.syncrify.client.service;

import com.velronia.commons.callback.Action;
import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.status.StatusClientHandler;
import com.velronia.commons.status.StatusServer;
import com.velronia.logging.Logger2;

import java.net.Socket;

/**
 * Singleton that starts the local status server. If the requested port cannot be used, the following ports are tried in turn.
 */
public final class MonitoringServer implements SocketHandlerFactory {

	private StatusServer statusServer;
	private static MonitoringServer instance = null;

	/**
	 * Only the first call's port is used; later calls return the existing instance whatever port
	 * they pass.
	 */
	public static MonitoringServer getInstance(int statusPort) {
		if (instance == null) {
			instance = new MonitoringServer(statusPort);
		}
		return instance;
	}

	private MonitoringServer() {
	}

	/**
	 * Up to 20 consecutive ports are tried, starting at the given one; each failure moves to the
	 * next port. If all 20 fail, no exception is raised and the instance is still created.
	 */
	private MonitoringServer(int statusPort) {
		boolean success = false;
		// 20 tries
		for (int i = 0; i < 20; i++) {
			success = startStatusServer(statusPort);
			if (success) {
				break;
			} else {
				Logger2.log(Logger2.WARN, this, "Unable to start Monitoring server on port " + statusPort + ". Will attempt to start on " + (++statusPort));
			}
		}
	}

	/**
	 * Creates the status server and starts it on the given port. A port of zero or less starts nothing.
	 *
	 * @return false if the server could not be started
	 */
	private boolean startStatusServer(int statusPort) {
		try {
			// A non-positive port counts as success, so the constructor's loop stops at once and
			// no server is created.
			if (statusPort > 0) {
				statusServer = new StatusServer(MonitoringServer.this);
				statusServer.start2(statusPort);
			}
			return true;
		} catch (Throwable e) {
			Logger2.log(Logger2.ERROR, "SyncrifyStatusServer", "Unable to start Status server. " + e.getMessage());
			return false;
		}
	}

	@Override
	public Action createHandler(Socket sock) {
		return new StatusClientHandler(sock);
	}
}
