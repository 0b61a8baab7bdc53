package com.velronia.syncrify.client;

/**
 * The result of BackupLogBuilder: the text of a run's log summary and whether the run logged
 * errors. ConsoleClient mails and saves the text.
 */
public final class BackupLog {

	private String logText = "";
	private boolean errorOccurred;

	public final String getText() {
		return logText;
	}

	public final boolean hasErrors() {
		return errorOccurred;
	}

	public final void setLogText(String logText) {
		this.logText = logText;
	}

	public final void setErrorOccurred(boolean errorOccurred) {
		this.errorOccurred = errorOccurred;
	}
}
