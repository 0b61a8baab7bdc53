/*
 * Shows the status popup for a file tree node, creating the client's DocStatusPopup on first use
 * and reusing it afterwards. The ShowPopupTask runs at once on the event dispatch thread,
 * otherwise through invokeLater.
 */
package com.velronia.syncrify.client;

import javax.swing.SwingUtilities;

final class FileDetailsRunner implements Runnable {
	
	private SyncrifyClient client;
	private final FileTreeNode selectedNode;

	FileDetailsRunner(SyncrifyClient client, FileTreeNode selectedNode) {
		this.client = client;
		this.selectedNode = selectedNode;
	}

	public final void run() {
		// Makes sense to reuse the popup window. 
		if (this.client.docStatusPopup == null) {
			this.client.docStatusPopup = new DocStatusPopup();
		}
		Runnable toBeRun = new ShowPopupTask(this.client.docStatusPopup, this.client.infoLabel, SyncrifyClient.nodePathToFile(selectedNode.getPath()), selectedNode);
		if (SwingUtilities.isEventDispatchThread()) {
			toBeRun.run();
		} else {
			SwingUtilities.invokeLater(toBeRun);
		}
	}
}
