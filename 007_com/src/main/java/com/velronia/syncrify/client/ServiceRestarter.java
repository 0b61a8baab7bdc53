package com.velronia.syncrify.client;

import java.io.File;

/**
 * Tells whether a restart of this client was asked for with the RestartSBox.txt file of the
 * config folder. Only a file written after this process started counts, so that a restarted
 * client does not exit again for the same request.
 */
public final class ServiceRestarter {

	private static ServiceRestarter instance = null;
	private final long startTime = System.currentTimeMillis();

	public static synchronized ServiceRestarter getInstance() {
		if (instance == null) {
			instance = new ServiceRestarter();
		}
		return instance;
	}

	private ServiceRestarter() {
	}

	public boolean isRestartRequested() {
		File f = new File(ClientEnvironment.getInstance().getConfigFolder(), "RestartSBox.txt");
		return f.exists() && f.lastModified() >= startTime;
	}
}
