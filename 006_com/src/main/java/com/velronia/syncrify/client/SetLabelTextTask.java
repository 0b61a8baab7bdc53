package com.velronia.syncrify.client;

/**
 * A simple class that sets the text being displayed in the status label.
 */
final class SetLabelTextTask implements Runnable {
	private RestoreRunner owner;
	private final String text;

	SetLabelTextTask(RestoreRunner o, String txt ) {
		this.owner=o;
		this.text=txt;
	}

	public final void run() {
		// Sets the text given at construction time, which is meant to be run on the UI thread.
		owner.statusLabel.setText( text );
	}
}
