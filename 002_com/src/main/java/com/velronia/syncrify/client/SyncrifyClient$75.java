package com.velronia.syncrify.client;

import javax.swing.SwingUtilities;

final class SyncrifyClient$75 implements Runnable {
	private SyncrifyClient client;
	private final SyncNode syncNode;

	SyncrifyClient$75(SyncrifyClient client, SyncNode syncNode) {
		this.client = client;
		this.syncNode = syncNode;
	}

	@Override
	public final void run() {

		// The popup is created once and reused for later requests.
		if (client.fileInfoPopup == null) {
			client.fileInfoPopup = new FileInfoPopup();
		}
		Runnable runnable = new FileInfoPopup$3(client.fileInfoPopup, client.infoLabel,
				SyncrifyClient.fileFromPath(syncNode.getPath()), syncNode);
		// Show the popup on the event dispatch thread
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		SwingUtilities.invokeLater(runnable);
	}
}
