/*
 * Tries each comma-separated server URL in turn until fetchQuota succeeds, recording the index in
 * the client's progressBase. Afterwards it re-enables the controls and clears the error text,
 * whether or not any URL worked.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.TokenList;
import com.velronia.common.util.logging.LogWriter;

final class ServerUrlConnector implements Runnable {

	private SyncrifyClient client = null;

	ServerUrlConnector(SyncrifyClient client) {
		this.client = client;
	}

	public void run() {

		// Find the first server URL that responds
		boolean connectionSucessful = false;
		// Tokenize url based on ","
		TokenList parts = new TokenList(client.getServerURL(false), ",");
		String currentUrl = null;
		for (int i = 0; i < parts.size(); i++) {
			// Blank entries, such as one left by a trailing comma, are skipped and leave
			// currentUrl unchanged.
			if (parts.getToken(i).trim().length() == 0) {
				continue;
			}
			currentUrl = parts.getToken(i);
			// progressBase is set before the attempt only for later entries, and for the first
			// entry only on success. For example, with "a,b", a failing and b succeeding leaves
			// progressBase at 1.
			if (i > 0) {
				LogWriter.log(20000, this, "Unable to connect to "
						+ parts.getToken(i - 1) + ". Trying " + currentUrl);
				// Remember the index of the URL being tried
				client.progressBase = i;
			}
			connectionSucessful = client.fetchQuota();
			if (connectionSucessful) {
				client.progressBase = i;
				if (i > 0) {
					LogWriter.log(20000, this, "Using " + currentUrl
							+ " for server URL");
				}
				break;
			}
		}

		client.enableControls(true);
		client.showError("");

	}
}
