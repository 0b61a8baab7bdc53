/*
 * Supplies ConfigBackup with the client home folder as the folder to back up, and ConfigFileFilter
 * to pick which files go in.
 */
package com.velronia.syncrify.support2;

import com.velronia.syncrify.client.ClientHome;

import java.io.File;
import java.io.FilenameFilter;

public final class ClientConfigBackup extends ConfigBackup {

	@Override
	protected final FilenameFilter getBackupFilter() {
		return new ConfigFileFilter();
	}

	@Override
	protected final File getConfigDir() {
		return new File( ClientHome.getInstance().getHomeDir() );
	}
}
