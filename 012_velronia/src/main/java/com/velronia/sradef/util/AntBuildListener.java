/*
 * Logs each Ant build, target, task and message event to standard output as a BuildListener, with
 * one static helper that starts the application again in a separate JVM. startLauncher builds a
 * four-part command that runs a starter class from AppLauncher.jar in the patches folder, using
 * the data folder as the working directory when one is set. The public restarting flag is set by
 * ServerController.restart before its restart thread begins, so other code can tell that a restart
 * is under way.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FormatUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

public final class AntBuildListener  implements BuildListener {
	
	
	/**
	 * Static and unsynchronized, so it is shared by every instance. Once set to true, nothing
	 * shown here resets it.
	 */
	public static boolean restarting = false;

	public static void startLauncher() {
		// The launcher can only start if this jar exists in the patches folder; otherwise only a
		// message is printed and nothing is spawned.
		File patchesFolder = new File(StaticConfig.getInstance().getPatchesFolder(), "AppLauncher.jar");

		String[] cmdArray = new String[4];

		if (patchesFolder.exists()){
			// A custom.jvm.path system property wins over the configured jvmPath value, so a JVM
			// can be chosen per run without editing the configuration.
			cmdArray[0] = System.getProperty("custom.jvm.path", AppConfig.getInstance().getStringValue("jvmPath"));
			cmdArray[1] = "-cp";
			cmdArray[2] = patchesFolder.getAbsolutePath();
			cmdArray[3] = "com.velronia.sradef.util.ApplicationStarter";

			try{
				String workingFolder = StaticConfig.getInstance().getDataFolder();
				System.out.println("Command line = " + FormatUtil.join(cmdArray, " "));
				System.out.println("Current directory: " + workingFolder);
				// With a null or blank folder, the child process runs in this process's current
				// directory. A null environment array makes it inherit this process's environment.
				if (workingFolder == null || workingFolder.trim().length() <= 0){
					// The child is not waited for, so startLauncher returns as soon as exec does.
					Runtime.getRuntime().exec(cmdArray, null);
				}else
					Runtime.getRuntime().exec(cmdArray, null, new File(workingFolder));
			}catch(IOException io){System.err.println("Could not spawn Engine Starter. " + io.getMessage());}
		}else
			System.out.println("patches/AppLauncher.jar file was not found. Cannot start the application.");
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#buildFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void buildFinished(BuildEvent event) {
		System.out.println("Build finished - " + event.getMessage());
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#buildStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void buildStarted(BuildEvent event) {
		System.out.println("Build started - " + event.getMessage());
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#messageLogged(org.apache.tools.ant.BuildEvent)
	 */
	public void messageLogged(BuildEvent event) {
		// Prints every logged message at any priority level, so verbose builds produce a lot of
		// output.
		System.out.println("ANT message - " + event.getMessage());
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#targetFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void targetFinished(BuildEvent event) {
		System.out.println("Target finished - " + event.getTarget().getName());		
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#targetStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void targetStarted(BuildEvent event) {
		System.out.println("Target started - " + event.getTarget().getName());
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#taskFinished(org.apache.tools.ant.BuildEvent)
	 */
	public void taskFinished(BuildEvent event) {
		System.out.println("Task finished - " + event.getTask().getTaskName());
	}

	/**
	 * @param event
	 * @see org.apache.tools.ant.BuildListener#taskStarted(org.apache.tools.ant.BuildEvent)
	 */
	public void taskStarted(BuildEvent event) {
		System.out.println("Task started - " + event.getTask().getTaskName());
	}

}
