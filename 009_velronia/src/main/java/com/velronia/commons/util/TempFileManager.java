package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

/**
 * A utility class to create, clean and delete temporary files.
 */
public final class TempFileManager {

	private static TempFileManager instance = null;	
	/**
	 * This base prefix is read directly by TempFileFilter. The full prefix also includes randomId.
	 */
	String prefix = "tfm";
	private int randomId;
	private String folder = null;
	
	/**
	 * The lazy initialisation is unsynchronised. Concurrent first calls may create separate
	 * instances.
	 */
	public final static TempFileManager getInstance(){
		if (instance == null)
			instance = new TempFileManager();
		
		return instance;
	}

	private TempFileManager(){
	}
	
	public final void cleanupAsync(long maxAgeInMillis){
		com.velronia.commons.util.TempCleanupTask task = new com.velronia.commons.util.TempCleanupTask(this, maxAgeInMillis);
		new Thread(task).start();
	}
	
	/**
	 * Creates a temporary file with randomly generated name. Registers the file (so 
	 * that on exit, this file is deleted).  
	 */
	public final File createTempFile(String midPart){
		return createTempFile(midPart, true, null);
	}
	
	/**
	 * Creates a temporary file with randomly generated name starting with the prefix. 
	 * If the <code>delete</code> flag is set, the delete this file on shutdown.
	 */
	public final File createTempFile(String midPart, boolean delete, String extension){
		File file = null;
		try {
			if (midPart == null)
				file = File.createTempFile(getPrefix(), extension);
			else
				file = File.createTempFile(getPrefix() + midPart, extension);
			
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to create temp file. " + e.getMessage()); 
			return null;
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "TempFileManager", file.getAbsolutePath());
		
		if (delete)
			file.deleteOnExit();
		
		return file;
		
	}
	
	/**
	 * Creates a temporary file with the file name supplied. However, the name of the 
	 * file will be used with the prefix. The file will be created in 
	 * the system temp folder.
	 */
	public final File createTmpFileNamed(String fileName, boolean deleteOnExit){
		
		// The file is only named, not created. A file that never gets created is simply not there
		// to delete on exit.
		File file = new File(System.getProperty("java.io.tmpdir"), getPrefix() + fileName);
		if (deleteOnExit)
			file.deleteOnExit();

		return file;
	}
	
	final String getPrefix(){
		// Until setPrefix is called, randomId is 0 and the prefix is "tfm_0_".
		return prefix + "_" + randomId + "_";
	}
	
	public final void setPrefix(String prefix, int id){

		this.prefix = prefix;
		
		// An id of zero or less picks a random seven-digit id, so names differ between runs.
		if (id > 0)
			this.randomId = id;
		else 
			randomId = GenericUtils.randomInt(1000000, 9999999);
		
	}
}
