package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Immediately removes all the files in the temporary folder that are older than the specified
 * duration. This class uses <code>TempFileFilter</code> to select files to be deleted. 
 */
final class TempCleanupTask implements Runnable {
	
	private TempFileManager manager;
	
	private final long maxAgeInMillis;
	
	TempCleanupTask(TempFileManager manager, long maxAgeInMillis){
		this.manager = manager;
		this.maxAgeInMillis = maxAgeInMillis;
	}
	
	@Override
	public final void run(){
		cleanupTempFolder(manager, maxAgeInMillis);
	}
	
	
	private final static void cleanupTempFolder(TempFileManager s, long maxAgeInMillis){

		long start = System.currentTimeMillis();
		File tempFolder = new File(System.getProperty("java.io.tmpdir"));
		File fileList[] = tempFolder.listFiles(new com.velronia.commons.util.TempFileFilter(s));
		
		// listFiles returns null when the temp folder cannot be read. Nothing is then logged.
		if (fileList == null) return;
		
		// Delete all the files. This is the clean up.
		int deletedCount = 0;
		int errorDeleteCount = 0;
		// Files modified before now minus maxAgeInMillis are deleted. A maxAge of 0 deletes every
		// matching file that is not newer than now.
		long oldestOneInMillis = System.currentTimeMillis() - maxAgeInMillis;  
		
		for (int i=0; i<fileList.length; i++){
			if (fileList[i].lastModified() < oldestOneInMillis){
				if (fileList[i].delete()) deletedCount++;
				else errorDeleteCount++;
			}
		}

		long totalTimeInMs = System.currentTimeMillis() - start;
		LoggingFW.log(LoggingFW.DEBUG, s, "Temporary folder " + tempFolder.getAbsolutePath() + " cleaned up in " + com.velronia.commons.util.GenericUtils.formatDuration(totalTimeInMs) + " Delete count: " + deletedCount + ", failure count: " + errorDeleteCount);
		
	}	

	

}
