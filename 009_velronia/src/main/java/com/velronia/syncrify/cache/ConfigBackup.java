package com.velronia.syncrify.cache;

import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This class is responsible for taking backup of the configuration - the .dat, .xml and .txt files of the config folder.
 * The backup goes into a folder built inside the config folder. It relies on the base class AbstractConfigBackup for backup functions
 * and restricts it's own capabilities for file filter and source path.
 */
public final class ConfigBackup extends AbstractConfigBackup {

	@Override
	protected final FilenameFilter createFilter() {
		// A new filter is returned on each call.
		return new ConfigFileFilter();
	}

	@Override
	protected final File getConfigDir() {
		// The configured config folder path is used as the backup source.
		return new File( StaticConfig.getInstance().getConfigFolder() );
	}

}
