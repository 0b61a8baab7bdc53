/*
 * Carries one file and the backup server's root URL from syncDirectory, through the Threader pool,
 * to DrRunner.handle. The runner passed to the constructor is not kept.
 */
package com.velronia.syncrify.dr;

import com.velronia.commons.util.IndexedTask;

import java.io.File;

//==========================================================
final class DrSyncTask extends IndexedTask {
//==========================================================

	private File file;

	/**
	 * The server base URL rather than a local path; uploadFile passes it to buildBrUrl.
	 */
	private String rootPath;

//----------------------------------------------------------
	DrSyncTask(final DrRunner dr) {
//----------------------------------------------------------

		super();
	}
	
//----------------------------------------------------------
	public final File getFile() {
//----------------------------------------------------------
		return file;
	}

//----------------------------------------------------------
	public final String getRootPath() {
//----------------------------------------------------------
		return rootPath;
	}

//----------------------------------------------------------
	public final void setFile(final File file) {
//----------------------------------------------------------
		this.file = file;
	}

//----------------------------------------------------------
	public final void setRootPath(final String rootPath) {
//----------------------------------------------------------
		this.rootPath = rootPath;
	}

}
