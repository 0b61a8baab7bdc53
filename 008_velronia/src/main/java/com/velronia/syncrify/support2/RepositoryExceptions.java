/*
 * Lazily created singleton that loads key/value properties from RepositoryExceptions.txt in the
 * data directory, once, on the first getInstance call. A missing file leaves the properties empty,
 * and a read failure is only logged.
 */
package com.velronia.syncrify.support2;

import com.velronia.logging.ActivityLog;
import com.velronia.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public final class RepositoryExceptions {
	private static RepositoryExceptions instance = null;
	private Properties properties = null;

	public static RepositoryExceptions getInstance() {
		if (instance == null) {
			instance = new RepositoryExceptions();
		}
		return instance;
	}

	// Needs to be private to prevent object creation from the outside
	private RepositoryExceptions() {
		properties = new Properties();
		File ef = getExceptionsFile();
		if (ef.exists()) {
			try {
				FileReader fr = new FileReader(ef);
				properties.load(fr);
				ActivityLog.log(ActivityLog.INFO, "DefaultSyncManager", "Exceptions loaded: " + properties.toString());
			} catch (Exception e) {
				ActivityLog.log(ActivityLog.ERROR, "DefaultSyncManager", "Unable to read " + ef.getAbsolutePath() );
			}
		}
	}
	public static File getExceptionsFile() {
		// Plain concatenation, so the data directory string must already end with a separator.
		return new File(StaticConfig.getInstance().getDataDirectory() + "RepositoryExceptions.txt");
	}
}
