package com.velronia.sradef.servlet.helper;

import com.velronia.sradef.config.AppConfig;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.velronia.commons.exception.InvalidInputException;

import com.velronia.commons.util.GenericUtils;

public class MaxMemModifier {


	/**
	 * Tries to change the MaxMemory value for the running VM to newSize.
	 * Failures are logged; the method always returns true.
	 * 
	 * @return true
	 */
	public boolean modifyMaxMemoryTo(int newSize)  {
		
		// Now we store the value as entered in the properties file 
		if( ! updateConfig(newSize) ) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to save VMParams in Xeams.xml file" );
		}
		
		// Now update the wrapper.conf file to reflect the newly entered condition
		if( ! updateWrapperConf(newSize) ) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to save wrapper.conf file for memory update" );
		}
		
		// Now change the batch files to alter the maximum memory
		updateBatchFiles( "run.bat", newSize );
		updateBatchFiles( "run.sh",  newSize );
		
		return true;
	}

	private boolean updateBatchFiles(String fileName, int newSize) {
		

		try {
		
			// Relative to the working directory, so run.bat and run.sh are found only when the
			// process starts in the folder that holds them.
			File file = new File( fileName );
			if( ! file.exists() ) {
				LoggingFW.log(LoggingFW.INFO, this, "File " + fileName + " not found" );
				return false;
			}
			
			// Read the file
			String wrapperConf = GenericUtils.readFile( file );
			
			// Modify the memory part
			wrapperConf = wrapperConf.replaceAll( "-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m" );
			
			// Save the modified content back to the same file
			GenericUtils.writeString(file, wrapperConf);
			return true;
			
		} catch (FileNotFoundException ex) {
			LoggingFW.log(LoggingFW.WARN, this, "wrapper.conf file not found in the config directory" );
		} catch (IOException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex);
		}
		return false;	
	}
	
	
	/**
	 * Modify the properties file and place a new VmParams value.
	 * @param newSize
	 * @return true if the settings were saved
	 */
	private boolean updateConfig(int newSize) {

		String vmParams = AppConfig.getInstance().getStringValue("vmParams");
		vmParams = vmParams.replaceAll( "-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m" ); 
		
		LoggingFW.log(LoggingFW.INFO, this, "Changing VM Params to " + vmParams ); 
		try {
			AppConfig.getInstance().setConfigValue("vmParams", vmParams);
		} catch (InvalidInputException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex );
		}
		
		// The result reflects only the save, so a failed setValue above still returns whatever
		// save() reports.
		return AppConfig.getInstance().saveConfig();
	}
	/**
	 * Modify the wrapper.conf file on the disk as follows
	 * 
	 * if the wrapper.backup file doesn't exist then it is created first preserving the original
	 * state of the wrapper.conf file. 
	 * 	
	 * @param newSize
	 * @return true if the file was updated
	 */
	

	private boolean updateWrapperConf(int newSize) {
		
		try {
			File file;
			String wrapperConf = GenericUtils.readTextFile("config/wrapper.conf");
			
			// Make a file with original copy
			file = new File("config/wrapper.backup");
			// The backup is written only once, so it keeps the first content seen, not the
			// previous one.
			if ( ! file.exists() ) {
				GenericUtils.writeString(file, wrapperConf);
			}
			
			// Replaces only the digits after the key. Example: "wrapper.java.maxmemory=1024"
			// becomes "=4096" for newSize 4096.
			wrapperConf = wrapperConf.replaceAll( "wrapper.java.maxmemory=[0-9]{1,5}", "wrapper.java.maxmemory=" + newSize );
			
			// Save the new copy of the string as file(config:wrapper.conf)
			file = new File("config/wrapper.conf");
			GenericUtils.writeString(file, wrapperConf);
			
			return true;
			
		} catch (FileNotFoundException ex) {
			LoggingFW.log(LoggingFW.WARN, this, "wrapper.conf file not found in the config directory" );
		} catch (IOException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex);
		}
		
		return false;
	}	
	
}
