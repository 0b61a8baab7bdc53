package com.velronia.syncrify.client;

/**
 * The client's current state as the main window and its watchdog share it: the last status text,
 * whether a backup runs and whether it has been asked to stop.
 */
public final class ClientStatus {

	private static final ClientStatus instance = new ClientStatus();

	private volatile String status = "";
	private volatile boolean abort;

	private ClientStatus() {
	}

	public static ClientStatus getInstance() {
		return instance;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return true once the running job has been asked to stop
	 */
	public boolean isAbort() {
		return abort;
	}

	public void setAbort(boolean abort) {
		this.abort = abort;
	}

	/**
	 * @return true while the main window runs a backup
	 */
	public boolean isBackupRunning() {
		SyncrifyClient client = SyncrifyClient.getInstance();
		return client != null && client.isBackupRunning();
	}
}
