/*
 * Applies one percent value to an EncryptDialog's progress bar and, only when it is above 0,
 * rewrites the status label with the current file name.
 */
package com.velronia.syncrify.client;

final class ProgressRunnable implements Runnable 
{
	private EncryptDialog dialog;
	private final int percent;

	ProgressRunnable(EncryptDialog dialog, int percent) 
	{
		this.dialog = dialog;
		this.percent = percent;
	}

	public final void run() 
	{
		if( percent > 0 ) {
			dialog.statusLabel.setText(Messages.getInstance().getFormatted("STS_PROCESSING_PERCENT", dialog.currentFileName, Integer.valueOf( percent )));
		}
		dialog.progressBar.setValue(percent);
	}
}
