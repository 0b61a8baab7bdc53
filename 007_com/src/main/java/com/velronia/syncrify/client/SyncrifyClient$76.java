package com.velronia.syncrify.client;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

final class SyncrifyClient$76 implements Runnable {

	private SyncrifyClient client;
	private final FileTreeNode node;

	SyncrifyClient$76(SyncrifyClient client,
			FileTreeNode node) {
		super();
		this.client = client;
		this.node = node;
	}
	
	@Override
	public final void run() {
        // The loader is created lazily and reused by later loads.
        if (this.client.folderLoader == null) {
        	this.client.folderLoader = new FolderLoader();
        }

        final FolderLoader loader = this.client.folderLoader;
        final JLabel label = this.client.loadingLabel;
        final File file = SyncrifyClient.toFile(this.node.getPath());
		
        final FileTreeNode treeNode = this.node;
	    final Runnable runnable = new FolderLoader$3(loader, label, file, treeNode);
	    
        // Runs the load at once on the event thread, otherwise queues it there, so Swing is
        // touched only from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
	}
}
