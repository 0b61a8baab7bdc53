package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Checks the file list of a profile read from XML before the client takes it over: folders of
 * the list that do not exist on this computer are shown to the user, who decides whether the
 * list is taken anyway. Single files are not checked; the client creates the missing ones.
 */
final class FileListVerifier {

	private final SyncrifyClient client;

	FileListVerifier(SyncrifyClient client) {
		this.client = client;
	}

	/**
	 * Returns true if every folder of the list exists, or if the user accepts the list
	 * with the missing folders.
	 */
	boolean verify(List includedObjects) {
		StringBuilder missing = new StringBuilder();
		for (int index = 0; index < includedObjects.size(); index++) {
			BackupJob job = (BackupJob) includedObjects.get(index);
			if (!job.isSingleFile() && !new File(job.getPath()).exists()) {
				missing.append(job.getPath()).append('\n');
			}
		}
		if (missing.length() == 0) {
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(client,
				"These folders do not exist on this computer:\n" + missing + "\nUse this file list anyway?",
				"Syncrify", JOptionPane.YES_NO_OPTION);
		return answer == JOptionPane.YES_OPTION;
	}
}
