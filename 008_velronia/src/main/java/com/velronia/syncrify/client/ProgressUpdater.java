/*
 * Runnable that sets the progress bar on the event thread; only values above zero rewrite the
 * status label, so setProgress(0) leaves a completion message intact.
 */
package com.velronia.syncrify.client;

final class ProgressUpdater implements Runnable {
	private final int i;
	private EncryptDecryptDialog dlg;

	ProgressUpdater(EncryptDecryptDialog dlg, int i) {
		this.dlg = dlg;
		this.i = i;
	}

	@Override
	public final void run() {
		if (i > 0) {
			dlg.statusLabel.setText(Messages.getInstance().getFormatted("STS_PROCESSING_PERCENT", dlg.currentFileName, Integer.valueOf(i)));
		}
		dlg.progressBar.setValue(i);
	}
	
}
