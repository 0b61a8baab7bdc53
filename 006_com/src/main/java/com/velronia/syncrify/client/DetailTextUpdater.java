package com.velronia.syncrify.client;

/**
 * Class to update the text on the parent's status label
 */
final class DetailTextUpdater implements Runnable {
	/**
	 * Reference to the parent whose text needs to be updated
	 */
	private TransferReportDialog parent;
	/**
	 * Text to be assigned to the status label
	 */
	private final String text;

	/**
	 * @param parent
	 * @param text
	 */
	DetailTextUpdater(TransferReportDialog parent, String text) {
		this.parent = parent;
		this.text = text;
	}

	/**
	 * Update the text
	 */
	public final void run() {
		// Runs as a Runnable so the label update can be queued onto the Swing event thread.
		parent.statusLabel.setText(text);
	}

}
