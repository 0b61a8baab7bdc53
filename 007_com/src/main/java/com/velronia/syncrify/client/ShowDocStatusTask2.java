/*
 * Shows the document status popup for a tree node. It turns the node's path into a file and runs
 * ShowPopupTask with the shared popup and the info label on the Swing event thread.
 */
package com.velronia.syncrify.client;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

final class ShowDocStatusTask2 implements Runnable {

	private SyncrifyClient client;
	private final FileTreeNode node;

	ShowDocStatusTask2(SyncrifyClient client,
			FileTreeNode node) {
		super();
		this.client = client;
		this.node = node;
	}
	
	@Override
	public final void run() {
        // The popup is created lazily and reused by later loads.
        if (this.client.docStatusPopup == null) {
        	this.client.docStatusPopup = new DocStatusPopup();
        }

        final DocStatusPopup loader = this.client.docStatusPopup;
        final JLabel label = this.client.infoLabel;
        final File file = SyncrifyClient.nodePathToFile(this.node.getPath());
		
        final FileTreeNode treeNode = this.node;
	    final Runnable runnable = new ShowPopupTask(loader, label, file, treeNode);
	    
        // When already on the event thread, the task runs at once instead of waiting behind queued
        // events; otherwise it is queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
	}
}
