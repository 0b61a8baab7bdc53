/*
 * Runs the default target of step1.xml from the given folder through Ant, on its own thread. On
 * success it tells the VersionManager's UpdateListener, if one is set, and marks the download job
 * finished. Any exception is instead recorded as an error message and error count in
 * DownloadProgressManager and logged.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs Step1.xml
 * 
 */
final class Step1Runner  implements Runnable {

	private final File folder;
	private VersionManager versionManager;
	
	Step1Runner(VersionManager manager, File step1Folder){
		versionManager = manager;
		folder = step1Folder;
	}

	public final void run() {
		new AntRunner();
		try{
			LoggingFW.log(20000, this, "Processing tasks in step 1");
			String buildFile = new File(folder, VersionManager.STEPONE_FILE).getAbsolutePath();

	        Project antProject = new Project();
	        File buildFileTemp;
		    // A missing build file becomes an exception, so it is counted as a download error like
		    // any other failure.
		    if (!(buildFileTemp = new File(buildFile)).exists())
	            throw new VelroniaException("Build file " + buildFile + " not found");

			// ant.file is set before init and parse so the build file can refer to its own
			// location.
			antProject.setUserProperty("ant.file" , buildFileTemp.getAbsolutePath());
	        antProject.init();

	        ProjectHelper helper = ProjectHelper.getProjectHelper();
	        // The helper is registered under ant.projectHelper before parsing, which Ant expects
	        // when importing other files.
	        antProject.addReference("ant.projectHelper", helper);
	        helper.parse(antProject, buildFileTemp);

	        antProject.executeTarget(antProject.getDefaultTarget());

	        if (versionManager.getListener() != null)
	        	versionManager.getListener().stepOneFinished();
			// Reached only after the target and the listener both succeed. A throw from either is
			// reported as an error instead.
			DownloadProgressManager.getInstance().markTheJobFinished();
		}catch(Exception e){
			DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
			DownloadProgressManager.getInstance().incrementErrorCount();
			LoggingFW.log(40000, this, "Unable to run commands from Step1.xml file. " + e.getMessage(), e);
		}
	}

}
