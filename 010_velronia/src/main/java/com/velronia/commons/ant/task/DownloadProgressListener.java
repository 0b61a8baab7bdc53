package com.velronia.commons.ant.task;

/**
 * Forwards the download progress of a single file to DownloadProgressManager.
 */

final class DownloadProgressListener implements EnhancedGet.DownloadProgress
{
	private String fileName;
	private int total;
	private int downloaded = 0;
	
	public DownloadProgressListener(EnhancedGet eg, String fileName, int total)
	{
		this.fileName = fileName;
		this.total = total;
	}

	/**
	 * A zero or negative total keeps the one given to the constructor, so an unknown size does not
	 * replace a known one.
	 */
	public final void beginDownload(int total)
	{
		downloaded = 0;
		
		// Only a positive total replaces the current value
		if (total > 0)
			this.total = total;
	}
	
	public final void onTick(int bytesDownloaded)
	{
		// Ticks carry increments; the manager receives the running sum.
		downloaded += bytesDownloaded;
		DownloadProgressManager.getInstance().addProgress(
			fileName, downloaded, total);
	}
	
	public final void endDownload()
	{
		DownloadProgressManager.getInstance().downloadCompleted(fileName);
	}
}
