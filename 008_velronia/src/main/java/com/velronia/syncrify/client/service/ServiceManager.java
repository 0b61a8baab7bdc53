package com.velronia.syncrify.client.service;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommandLineBuilder;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientHome;

import java.io.File;
import java.io.IOException;

/**
 * Supplies the settings used to install and control the client service.
 * 
 *
 */
public final class ServiceManager extends CommandLineBuilder {
	
   /**
    * Copies the client jar template to the reqLibs folder if the client jar is not there yet.
    */
   @Override protected final void prepare() {
   	// The home dir is joined as a string, so it is expected to end with a path separator.
   	File f = new File (ClientHome.getInstance().getHomeDir() + "reqLibs", ServiceLauncher.CLIENT_JAR_NAME);
   	// An existing jar in reqLibs is never replaced by the template.
   	if (f.exists()) {
   		// jar found, do nothing
   		return;
   	}
   	File ft = new File (ServiceLauncher.CLIENT_JAR_TEMPLATE);
   	if (ft.exists()) {
   		try {
				// A failed copy is only logged; service setup goes on without the jar.
				CommonUtils.copyFile(ft, f);
			} catch (IOException e) {
	      	ActivityLog.log(ActivityLog.ERROR, this, "Unable to copy template file to reqLibs folder. " + e.getMessage());				
			}   		
   		// If neither the jar nor the template exists, nothing is done.
   		return;
   	}
   }
   
	/**
    * Returns the classpath to the loader jar file.
    * 
    * @return The absolute path to the loader jar.
    */
   @Override protected final String getClasspath () throws VelroniaException {
		// Resolved against the working directory; the absolute path is what gets returned.
		File f = new File (ServiceLauncher.LOADER_JAR_NAME);
   	if (!f.exists()) {
   		// Without the loader jar no classpath can be built, so this fails with code 3.
   		throw new VelroniaException (ServiceLauncher.LOADER_JAR_NAME + " file not found.", 3); 
   	}
    	return f.getAbsolutePath();
   }
   
   /**
    * Returns a folder to which the service should write it logs to
    * @return a folder to which the service should write it logs to
    */
   @Override protected final String getLogPath () {
   	File f = new File (ClientHome.getInstance().getHomeDir() + "logs");
    	return f.getAbsolutePath();
   }
   
   /**
    * Returns the name of the file that will hold the pid of the service
    * @return the name of the file that will hold the pid of the service
    */
   @Override protected final String getPidFileName () {
   	return "BKServ.pid";
   }

   @Override protected final String getDisplayName()  {
		return ServiceLauncher.SERVICE_DESC;
	}

   @Override protected final String getExecutable() {
   	return ServiceLauncher.SERVICE_EXE;
   }
   
   @Override protected final String getServiceName() {
		return ServiceLauncher.SERVICE_NAME;
	}

   /**
    * Returns the name of the class used to start the service
    * @return the name of the class used to start the service
    */
   @Override protected final String getStartClass() {
   	// The same Loader class handles both start and stop.
   	return "com.velronia.syncrify.client.service.Loader";
   }

   /**
    * Returns the name of the class used to stop the service
    * @return the name of the class used to stop the service
    */
   @Override protected final String getStopClass() {
   	return "com.velronia.syncrify.client.service.Loader";
   }

   /**
    * Extra arguments passed when starting the service
    */
   @Override protected final String getExtraArgs() {
   	return "";
   }
}
