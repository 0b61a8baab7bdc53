package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;

/**
 * Runs the default target of the downloaded step1.xml with Ant and notifies the
 * version manager's listener when done.
 */
final class Step1Runner implements Runnable {
	
	private VersionManager versionManager;
	private final File directory;
	
	/**
	 * @param vm version manager whose listener is notified when the step finishes
	 * @param folder folder that holds the downloaded step1.xml
	 */
	Step1Runner( VersionManager vm, File folder) {
		this.versionManager = vm;
		this.directory = folder;
	}
	

	@Override
	public final void run() {
		try {
			LoggingFW.log( LoggingFW.INFO, this, "Processing tasks in step 1");
			Target targets[] = null;
			// step1.xml is looked up inside the folder given to the constructor.
			String buildFileName = new File( directory, VersionManager.STEPONE_FILE).getPath();
			Project proj = new Project();
			File buildFile = new File( buildFileName);
			if ( ! buildFile.exists()) throw new VelroniaException( "Build file " + buildFileName + " not found");
			else {
				// Ant exposes this path to the build script as ${ant.file}. Setting it as a user
				// property before init and parse keeps the script from overriding it.
				proj.setUserProperty("ant.file" , buildFile.getAbsolutePath());
				proj.init();
					ProjectHelper helper = ProjectHelper.getProjectHelper();
					// Registered under this name so that tasks such as import can find the helper
					// during parsing.
					proj.addReference("ant.projectHelper", helper);
					helper.parse(proj, buildFile);
					// Only the project's default target is run.
					proj.executeTarget( proj.getDefaultTarget());
				
				// The job is marked finished and the listener is called only when the build
				// succeeds. Any exception, including a missing file, is recorded in the error
				// count instead.
				DownloadProgressManager.getInstance().markTheJobFinished();
				if ( versionManager.listener != null) versionManager.listener.runPostUpdate();
			}


		} catch ( Exception e) {
			DownloadProgressManager.getInstance().setLastErrorMessage( e.getMessage());
			DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to run commands from Step1.xml file. " + e.getMessage(), e);
		}
	}
}
