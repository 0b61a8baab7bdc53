package com.velronia.syncrify.client.service;

import java.io.File;

import com.velronia.archive.ZipArchiver;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientEnvironment;

/**
 * What the client asks of its background service when it cannot reach it.
 */
public final class ClientService {

	private static ClientService instance;

	private ClientService() {
	}

	public static synchronized ClientService getInstance() {
		if (instance == null) {
			instance = new ClientService();
		}
		return instance;
	}

	/**
	 * Packs the client's log folder into logs.zip in the config folder, where LogSubmitter takes
	 * it from.
	 */
	public void collectLogs() {
		String config = ClientEnvironment.getInstance().getConfigFolder();
		try {
			ZipArchiver.zipDirectory(new File(config, "logs").getAbsolutePath(), new File(config, "logs.zip").getAbsolutePath(), null);
		} catch (VelroniaException e) {
			ActivityLog.log(ActivityLog.ERROR, "ClientService", "Unable to collect the logs. " + e.getMessage());
		}
	}

	/**
	 * Downloads a newer client binary of the given name from the server into the patches folder,
	 * as the service's own update check does.
	 */
	public static void downloadUpdate(String jarName) {
		new ClientUpdater(ServiceHelper.getInstance(), jarName).run();
	}
}
