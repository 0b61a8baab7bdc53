/*
 * Adapts the client to the diff report host interface by forwarding status text, report completion
 * and abort checks to it. Each getter reads the client's field or method at call time, not a
 * snapshot taken at construction.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class ClientDiffReportHost2 implements FileDiffReportHost {
	
	private SyncrifyClient client;

	ClientDiffReportHost2(SyncrifyClient client,
			SyncrifyClient ui) {
		super();
		this.client = client;		
	}

	@Override
	public final void displayStatus(final String s) {
		this.client.displayStatus(s);
	}

	@Override
	public final void onReportGenerated(File file) {
		this.client.openFile(file);
	}

	@Override
	public final String resolveResource(String htmlFile) {
		// A new resolver is built on each call, so no resolver state carries over between lookups.
		return new ResourceResolver().resolve(htmlFile);
	}

	@Override
	public final int getDiffFlags() {
		// Reports the client's current host selection, read at each call.
		return this.client.getPreferredHostIndex();
	}

	@Override
	public final String getSelectionFilter() {
		return this.client.globalFilter;
	}

	@Override
	public final boolean isAborted() {
		return this.client.cancelRequested;
	}
}
