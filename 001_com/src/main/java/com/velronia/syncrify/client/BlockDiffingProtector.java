package com.velronia.syncrify.client;

import java.io.File;

import javax.swing.tree.TreePath;

/**
 * Block differencing for the file selected in the tree (the Block Differencing menu item): the
 * BlockDiffDialog shows while BlockDiffTask compares the file block by block with its copy on
 * the server (BackupRunner.uploadDeltaFile, as the JavaFX client's block analyzer does).
 */
final class BlockDiffingProtector {

	BlockDiffingProtector(SyncrifyClient client, File fileOnClient) {
		TreePath path = client.fileTree.getSelectionPath();
		if (fileOnClient == null || path == null) {
			return;
		}
		BlockDiffDialog dialog = new BlockDiffDialog(fileOnClient);
		new Thread(new BlockDiffTask(client, path, dialog)).start();
		dialog.setLocationRelativeTo(client);
		dialog.setVisible(true);
	}
}
