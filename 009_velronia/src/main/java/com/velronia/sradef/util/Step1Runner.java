package com.velronia.sradef.util;

import com.velronia.commons.ant.AntRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * This is a runnable class that runs the downloaded Step1 Ant file from the given folder
 * and reports the outcome to the download progress manager.
 */
final class Step1Runner implements Runnable{

	private VersionManager versionManager;
	private final File directory;

	Step1Runner(VersionManager owner, File folder){
		versionManager = owner;
		directory = folder;
	}

	/**
	 * Runs step1.xml from the folder, then the post-update listener if one is set, then marks the
	 * job finished. Any exception skips the remaining steps and is recorded with the progress
	 * manager instead of being thrown.
	 */
	public final void run(){
		
		AntRunner runner = new AntRunner();
		try {
			LoggingFW.log(20000, this, "Processing tasks in step 1");
			AntRunner.runBuild( new File( directory, VersionManager.STEPONE_FILE ).getAbsolutePath(), null, null );
			if ( versionManager.listener != null ) versionManager.listener.runPostUpdate();
			DownloadProgressManager.getInstance().markTheJobFinished();
		} 
		catch ( Exception e ) {
			DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
			DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log(40000, this, "Unable to run commands from Step1.xml file. " + e.getMessage(), e);
		}
	}
}
