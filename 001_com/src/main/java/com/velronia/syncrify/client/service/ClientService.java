package com.velronia.syncrify.client.service;

/**
 * What the client asks of its background service when it cannot reach it.
 */
public final class ClientService {

	private ClientService() {
	}

	/**
	 * Downloads a newer client binary of the given name from the server into the patches folder,
	 * as the service's own update check does.
	 */
	public static void downloadUpdate(String jarName) {
		new ClientUpdater(ServiceHelper.getInstance(), jarName).run();
	}
}
