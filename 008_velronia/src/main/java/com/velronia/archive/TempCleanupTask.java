package com.velronia.archive;

import com.velronia.logging.ActivityLog;

import java.io.File;

/**
 * Scans the temporary folder and deletes files of the file manager that are older than the
 * specified amount of time.
 */
final class TempCleanupTask implements Runnable
{
	private TempFileManager fm;
	private final long age;

	TempCleanupTask(TempFileManager fm, long age)
	{
		this.fm = fm;
		this.age = age;
	}

	public void run()
	{
		TempFileManager fileManager = this.fm;
		long maxAge = this.age;

		long startTime = System.currentTimeMillis();

		// List the files of the file manager in the temp folder
		File temp = new File(System.getProperty("java.io.tmpdir"));
		// The filter selects files by the manager's current file prefix, so files from runs with
		// other IDs may not match.
		File[] files = temp.listFiles(new PrefixFilter(fileManager));

		// listFiles returns null when the temp folder cannot be read.
		if (files == null)
		{
			return;
		}

		int deleteCount = 0, failureCount = 0;
		// This is the cutoff time, not an age; files modified before it are deleted.
		long age = System.currentTimeMillis() - maxAge;
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].lastModified() < age)
			{
				if (files[i].delete())
				{
					deleteCount++;
				} else
				{
					// Files that cannot be deleted, for example because they are still open, are
					// counted, not retried.
					failureCount++;
				}
			}
		}
		long stopTime = System.currentTimeMillis() - startTime;
		String msg = "Temporary folder " + temp.getAbsolutePath() + " cleaned up in " + CommonUtils.formatDuration(stopTime) + " "
				+ "Delete count: " + deleteCount + ", failure count: " + failureCount;
		ActivityLog.log(ActivityLog.DEBUG, fileManager, msg);
	}

}
