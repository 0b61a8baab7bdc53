package com.velronia.syncrify.client;

/**
 * The client's background task that the file difference report dialog restarts (its Generate
 * button): it runs the report of the selected entry through the client's startFileDiff.
 */
final class BackgroundAction implements Runnable {

	private final SyncrifyClient client;

	BackgroundAction(SyncrifyClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.startFileDiff();
	}
}
