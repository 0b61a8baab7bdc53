/*
 * Runnable that shows a fixed message in a progress frame's message bar when it is run.
 */
package com.velronia.syncrify.client;

final class FieldSetter implements Runnable {
	private BackupProgressFrame panel;
	private final String value;
	
	FieldSetter(BackupProgressFrame panel, String value) {
		this.panel = panel;
		this.value = value;
	}
	public final void run() {
		panel.messageBar.showMessage(this.value);
	}
}
