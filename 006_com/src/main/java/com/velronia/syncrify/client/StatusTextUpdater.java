package com.velronia.syncrify.client;

/**
 * Task to update the text on the parent's details area
 */
final class StatusTextUpdater implements Runnable {
	/**
	 * Reference to the parent whose text needs to be updated
	 */
	private TransferReportDialog parent;
	/**
	 * Text to be assigned in the "details" text area
	 */
	private final String text;

	/**
	 * @param parent
	 * @param text
	 */
	StatusTextUpdater(TransferReportDialog parent, String text) {
		this.parent = parent;
		this.text = text;
	}

	/**
	 * Update the text
	 */
	public final void run() {
		// Despite the class name, this sets the details area, not the status label.
		parent.detailsArea.setText(text);
	}

}
