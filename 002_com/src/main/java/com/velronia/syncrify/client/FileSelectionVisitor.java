package com.velronia.syncrify.client;

import java.io.File;

/**
 * Implementations decide, file by file, whether a backup job includes it.
 */
public interface FileSelectionVisitor{
	
	/**
	 * Returns whether the file is selected for the given backup job.
	 * @param file
	 * @param pathPrefix
	 * @param bjob
	 * @return
	 */
	public boolean accept( final File file, final StringBuffer pathPrefix, BackupJob bjob);
}
