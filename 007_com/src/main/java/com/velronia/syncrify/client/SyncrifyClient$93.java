package com.velronia.syncrify.client;

import java.io.File;

final class SyncrifyClient$93 implements ClientCallback {
	
	private SyncrifyClient client;

	/**
	 * The second argument is ignored; only the first is used.
	 */
	SyncrifyClient$93(SyncrifyClient client,
			SyncrifyClient ui) {
		super();
		this.client = client;		
	}

	@Override
	public final void displayStatus(final String s) {
		this.client.displayStatus(s);
	}

	@Override
	public final void showReport(File file) {
		this.client.showReport(file);
	}

	@Override
	public final String readResource(String htmlFile) {
		return new ResourceLoader().readText(htmlFile);
	}

	@Override
	public final int getJobNumber() {
		// Reports the client's current selection, read at each call.
		return this.client.selectedJobNumber;
	}

	@Override
	public final String getProfileName() {
		return this.client.selectedProfileName;
	}

	@Override
	public final boolean isBusy() {
		return this.client.treeWorker.isBusy();
	}
}
