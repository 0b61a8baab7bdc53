package com.velronia.ui.status;

final class StatusTextUpdater implements Runnable {
	
	private StatusLabelPanel panel;
	private final String text;
	
	/**
	 * Constructs an updater that puts the given text on the detail label of the panel.
	 */
	StatusTextUpdater ( final StatusLabelPanel panel, final String text ) {
		this.panel = panel;
		this.text = text;
	}
	
	
	/**
	 * Runs on the event dispatch thread when posted through invokeLater by setDetailText.
	 */
	@Override
	public final void run() {
		panel.detailLabel.setText ( text );
	}
	

	
}
