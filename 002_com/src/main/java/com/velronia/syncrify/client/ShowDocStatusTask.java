/*
 * Shows the document status popup for a tree node, creating the popup on first use and reusing it
 * afterwards.
 */
package com.velronia.syncrify.client;

import javax.swing.SwingUtilities;

final class ShowDocStatusTask implements Runnable {
	private SyncrifyClient client;
	private final FileTreeNode syncNode;

	ShowDocStatusTask(SyncrifyClient client, FileTreeNode syncNode) {
		this.client = client;
		this.syncNode = syncNode;
	}

	@Override
	public final void run() {

		if (client.docStatusPopup == null) {
			client.docStatusPopup = new DocStatusPopup();
		}
		Runnable runnable = new ShowPopupTask(client.docStatusPopup, client.infoLabel,
				SyncrifyClient.nodePathToFile(syncNode.getPath()), syncNode);
		// Show the popup on the event dispatch thread
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		SwingUtilities.invokeLater(runnable);
	}
}
