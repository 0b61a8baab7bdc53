/*
 * Adapts the client to the diff-report host interface. Status text, the finished report file, the
 * selection filter and the cancel flag all pass straight through to client members, and each value
 * is read at the time of the call.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class ClientDiffReportHost implements FileDiffReportHost {
	private SyncrifyClient client;

	ClientDiffReportHost(SyncrifyClient client, SyncrifyClient unusedClient) {
		this.client = client;
	}

	@Override
	public final void displayStatus(String msg) {

		client.displayStatus(msg);
	}

	@Override
	public final void onReportGenerated(File file) {

		client.openFile(file);
	}

	@Override
	public final String resolveResource(String resource) {

		// Each call builds a new ResourceResolver.
		return new ResourceResolver().resolve(resource);
	}

	@Override
	public final int getDiffFlags() {

		return client.getPreferredHostIndex();
	}

	@Override
	public final String getSelectionFilter() {

		return client.globalFilter;
	}

	@Override
	public final boolean isAborted() {

		return client.cancelRequested;
	}
}
