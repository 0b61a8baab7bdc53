/*
 * Supplies ConfigBackup's daily zip with the config folder path from StaticConfig and a filter
 * that keeps only .dat, .xml and .txt files.
 */
package com.velronia.syncrify.core;

import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FilenameFilter;

public final class ConfigFolderBackup extends ConfigBackup {

@Override
protected final FilenameFilter getBackupFilter() {
	return new BackupFileFilter();
}

	@Override
	protected final File getConfigDir() {
		return new File(StaticConfig.getInstance().getConfigFolder());
	}
}
