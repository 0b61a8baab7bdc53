package com.velronia.syncrify.dr;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

public final class DrMonitor {

	private static DrMonitor instance = null;

	/**
	 * Ids come from lastId and start at 1; -1 marks an entry created for a null file and never
	 * stored.
	 */
	private Hashtable monitoredFiles = new Hashtable(); // [Long] => [DrMonitorEntry]
	private long lastId = 0;

	public static DrMonitor getInstance() {
		if(instance == null) {
			instance = new DrMonitor();
		}

		return instance;
	}

	private DrMonitor() {
	}

	public final synchronized DrMonitorEntry addFile(File file) {
		
		if(file == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Wanted to add a file for DRMonitor, but file is null.");
			return new DrMonitorEntry(-1);
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "DRMonitor", "ADDING   - " +  file.getAbsolutePath());

		// The id is incremented under the method lock, so ids stay unique within one monitor.
		DrMonitorEntry fli = new DrMonitorEntry(++lastId);
		fli.setFile(file);
		monitoredFiles.put(new Long(lastId), fli);
		return fli;
	}

	public final long getLastId() {
		return lastId;
	}

	/** 
	 * Return an iterator to all the monitored files
	 * @return DrMonitorEntry
	 */
	public final Iterator getMonitoredFiles() {
		return monitoredFiles.values().iterator();
	}

	/**
	 * Remove file. If the file id does not exist, no error will
	 * result, false will simply be returned
	 * @return true if the file was removed or the entry has no file, false if it did not exist in the queue
	 */
	public final boolean removeFile(DrMonitorEntry drFile) {
		if(drFile == null) {
			return false;
		}
		
		Object removed = monitoredFiles.remove(new Long(drFile.getId()));
		boolean result = true;
		if(removed == null) {
			result = false;
		}

		// An entry without a file cannot be logged by path
		if(drFile.getFile() == null) {
			LoggingFW.log(LoggingFW.DEBUG, this, "ERROR NL - File is null");
			return true;
		}
		
		if(result) {
			LoggingFW.log(LoggingFW.DEBUG, "DRMonitor", "REMOVING - " +  drFile.getFile().getAbsolutePath());
		} else {
			LoggingFW.log(LoggingFW.DEBUG, "DRMonitor", "ERROR RM - " +  drFile.getFile().getAbsolutePath());
		}

		return result;
	}
}
