package app.crypt;

import java.io.File;
import java.io.IOException;

import logging.Logger;

/**
 * Lazily created singleton. Call configure first, since the filter and the file names read prefix
 * and instanceId. Before configure, the per-instance prefix is "tfm_0_".
 */
public final class TempFileManager {
	private static TempFileManager instance = null;
	String prefix = "tfm";
	private int instanceId;
	private String tempPrefixCache = null;

	public static TempFileManager getInstance() {
		if (instance == null) { instance = new TempFileManager(); }
		return instance;
	}


	private TempFileManager() { }


	/**
	 * Returns at once; the scan runs on its own thread. Example: a relativeMaxLMD of 86400000
	 * deletes matching files not modified in the last 24 h. Directories that cannot be deleted
	 * count as failures.
	 */
	public final void cleanupOldFiles(final long relativeMaxLMD) {
	/**
	 * A.K.A. 'temp file garbage collection'
	 * Note that the temp dir may contain files from multiple applications.
	 * Therefore, the files that will be deleted are prefixed with the string found in this.prefix
	 * Configuration should be done up front so the resource managers know how to do this.
	 */
		Runnable r = new Runnable() { public final void run() {
			long cleanStartTime = System.currentTimeMillis();
			File dir = new File(System.getProperty("java.io.tmpdir"));
			File[] list = dir.listFiles(new TempFileFilter(TempFileManager.this));
			int deletedCount = 0;
			int notDeletedCount = 0;
			if (list != null) {
				long deleteTime = 0;
				long minTimeToKeep = System.currentTimeMillis() - relativeMaxLMD;
				for (int i=0; i < list.length; ++i) {
					deleteTime = list[i].lastModified();
					if (deleteTime < minTimeToKeep) {  // delete this file
						if (list[i].delete()) {
							deletedCount++;
						} else {
							notDeletedCount++;
						}
					}
				}
				
				long procTime = (System.currentTimeMillis() - cleanStartTime);
				String elapsed = ClientUtils.formatDuration(procTime);
				Logger.log(Logger.DEBUG, TempFileManager.this, "Temporary folder " +
						dir.getAbsolutePath() + 
						" cleaned up in " + elapsed + 
						" Delete count: " +
						deletedCount + ", failure count: " + notDeletedCount);
			}
		}};
		
		(new Thread(r)).start();
	}


	public final File createTempFile() {
		return createTempFile(null, true, null);
	}


	public final File createTempFile(String prefix) {
		return createTempFile(prefix, true, null);
	}

	/**
	 * Creates a temp file whose name starts with this manager's prefix,
	 * optionally marked to be deleted on exit.
	 */
	public final File createTempFile(String prefix, boolean autoDelete, String finalSuffix) {
		// Returns null if the file cannot be created. A null finalSuffix gives
		// File.createTempFile's default ".tmp".
		File tmpFile = null;
		try {
			if (prefix == null) {
				tmpFile = File.createTempFile(getTempPrefix(), finalSuffix );
			} else {
				tmpFile = File.createTempFile(
						getTempPrefix() + prefix, finalSuffix);
			}
		} catch (IOException ex) { 
			Logger.log(Logger.ERROR, this, "Unable to create temp file. " + ex.getMessage() +
				  ". Temp dir is set to " + System.getProperty("java.io.tmpdir") );
			return null; 
		}
		Logger.log(Logger.DEBUG, "TempFileManager", tmpFile.getAbsolutePath() );
		if (autoDelete) {
			tmpFile.deleteOnExit();
		}
		return tmpFile;
	}


	/**
	 * Only builds the path and does not create the file; the same name always gives the same path.
	 */
	public final File createNamedTempFile(String plainName, boolean autoDelete) {
		File tmpFile = new File(System.getProperty("java.io.tmpdir"),
				getTempPrefix() + plainName);
		if (autoDelete) {
			tmpFile.deleteOnExit();
		}
		return tmpFile;
	}


	final String getTempPrefix() {
		return prefix + "_" + instanceId + "_";
	}


	public final void configure(String prefix, int uniqueID) {
		/**
		 *  Should be done up front so the resource managers know how to do this.
		 */
		this.prefix = prefix;
		// A non-positive id is replaced by a random 7-digit one.
		if (uniqueID > 0) {
			instanceId = uniqueID;
		} else {
			instanceId = ClientUtils.randomInt(1000000, 9999999);
		}
	}


	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}
}
