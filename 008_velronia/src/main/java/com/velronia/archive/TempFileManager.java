package com.velronia.archive;

import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;

public final class TempFileManager
{
	/**
	 * All temporary files created by this class must begin with this prefix so the files can be
	 * cleaned up individually.
	 */
	String prefix = "tfm";

	/**
	 * Unique ID that is part of the prefix of all temporary files.
	 */
	private int uniqueId;

	private String folder = null;

	// Support for the singleton
	private static TempFileManager instance = null;

	/**
	 * Returns the singleton instance.
	 * 
	 * @return Instance of the temporary file manager
	 */
	public static TempFileManager getInstance()
	{
		// This check is not synchronized.
		if (instance == null)
		{
			instance = new TempFileManager();
		}
		return instance;
	}

	private TempFileManager()
	{
	}

	/**
	 * Schedules cleanup of temporary files and delete files older than the argument age in
	 * milliseconds age.
	 * 
	 * @param age - Age of files in milliseconds. Files older than this age will be deleted.
	 */
	public final void scheduleCleanup(long age)
	{
		TempCleanupTask tsk = new TempCleanupTask(this, age);
		// Each call starts a new cleanup thread.
		new Thread(tsk).start();
	}

	/**
	 * Creates a temporary file; sets the temporary file to be deleted on exit.
	 * 
	 * @param prefix Prefix to be used for the file name.
	 * @return Reference to the temporary file that was created
	 */
	public final File newTempFile(String prefix)
	{
		return createTempFile(prefix, true, null);
	}

	/**
	 * Creates a file in the temporary folder. If the file could not be created, null is returned
	 * and an error is logged in the activity log.
	 * 
	 * @param prefix Prefix to be used for the file name.
	 * @param deleteOnExit If true, the file will be deleted on exit
	 * @param suffix Suffix to be used for the file name. If suffix is null, suffix of ".tmp"
	 *          will be appended.
	 * 
	 * @return Reference to the temporay file
	 */
	public final File createTempFile(String prefix, boolean deleteOnExit, String suffix)
	{
		File tempFile = null;
		try
		{
			if (prefix == null)
			{
				// createTempFile requires a prefix of at least 3 characters; getFilePrefix always
				// returns at least "_0_" in length. A null suffix gives ".tmp".
				tempFile = File.createTempFile(getFilePrefix(), suffix);
			} else
			{
				tempFile = File.createTempFile(getFilePrefix() + prefix, suffix);
			}
		} catch (IOException e)
		{
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to create temp file. " + e.getMessage());
			// Returns null on failure, so callers must check for it.
			return null;
		}
		ActivityLog.log(ActivityLog.DEBUG, "TempFileManager", tempFile.getAbsolutePath());
		if (deleteOnExit)
		{
			tempFile.deleteOnExit();
		}
		return tempFile;
	}

	/**
	 * Returns a reference to the named temporary file. This permits older files to be retrieved.
	 * 
	 * @param name - Name of the file in the temp folder
	 * @param deleteOnExit If true, the file will be deleted on exit
	 * 
	 * @return Reference to the temporay file
	 */
	public final File getNamedTempFile(String name, boolean deleteOnExit)
	{
		// Only builds the path; the file is not created and may already exist from an earlier run.
		File tempFile = new File(System.getProperty("java.io.tmpdir"), getFilePrefix() + name);

		if (deleteOnExit)
		{
			tempFile.deleteOnExit();
		}

		return tempFile;
	}

	/**
	 * Returns the prefix used for the names of temporary files.
	 */
	final String getFilePrefix()
	{
		// The prefix and ID are joined with underscores, so "tfm" with ID 42 gives "tfm_42_".
		return prefix + "_" + uniqueId + "_";
	}

	/**
	 * Assigns prefix to be used at the beginning of all temporary files. The prefix must be a
	 * character or a sequence of characters. No special symbols such as *, comma, semi-colon should
	 * be used. A unique ID is appended to the prefix. This separates the files generated for the
	 * specific run of the application.
	 * 
	 * @param prefix - User provide prefix for the temporary files
	 * @param uniqueId - Unique ID for the program; if not positive, a random ID is used
	 */
	public final void configure(String prefix, int uniqueId)
	{
		this.prefix = prefix;
		if (uniqueId > 0)
		{
			this.uniqueId = uniqueId;
		} else
		{
			// A non-positive ID is replaced with a random 7-digit number.
			this.uniqueId = CommonUtils.randomInRange(1000000, 9999999);
		}
	}

	/**
	 * Returns the temporary directory
	 * 
	 * @return Temporary directory
	 */
	public static String getTempDir()
	{
		return (System.getProperty("java.io.tmpdir"));
	}
}
