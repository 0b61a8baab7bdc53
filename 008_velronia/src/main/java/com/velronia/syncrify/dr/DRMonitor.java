/*
 * Keeps a table of files currently being backed up, keyed by a numeric id: addFile registers a
 * file and returns its MonitoredFile, and removeFile drops that entry by the same id when the
 * transfer ends.
 */
package com.velronia.syncrify.dr;

import com.velronia.logging.ActivityLog;

import java.io.File;
import java.util.Hashtable;

/*
 * Singleton class to keep track of files been actively backed up
 */
public final class DRMonitor {

	private static DRMonitor	instance	= null;

	public static DRMonitor getInstance() {
		if (instance == null) {
			instance = new DRMonitor();
		}
		return instance;
	}

	private Hashtable	monitors;
	private long		nextId;

	private DRMonitor() {
		monitors = new Hashtable();
		nextId = 0;
	}

	public synchronized MonitoredFile addFile(File f) {
		if (f == null) {
			ActivityLog.log(ActivityLog.ERROR, this, "Wanted to add a file for DRMonitor, but file is null.");
			return new MonitoredFile(-1);
		}
		
		ActivityLog.log(ActivityLog.DEBUG, "DRMonitor", "ADDING   - " + f.getAbsolutePath() );

		// Pre-increment makes ids start at 1, so the -1 given for a null file never clashes with a
		// stored entry.
		MonitoredFile mf = new MonitoredFile(++nextId);
		mf.setFile(f);
		monitors.put(nextId, mf);
		return mf;
	}

	public boolean removeFile(MonitoredFile mf) {
		if (mf == null) {
			return false;
		}

		boolean done = monitors.remove(mf.getId()) != null;
		// A file-less entry, such as the -1 one made for a null file, reports true even though
		// nothing was removed.
		if (mf.getFile() == null) {
			ActivityLog.log(ActivityLog.DEBUG, this, "ERROR NL - File is null");
			return true;
		}
		if (done) {
			ActivityLog.log(ActivityLog.DEBUG, "DRMonitor", "REMOVING - " + mf.getFile().getAbsolutePath() );
		} else {
			ActivityLog.log(ActivityLog.DEBUG, "DRMonitor", "ERROR RM - " + mf.getFile().getAbsolutePath() );
		}
		return done;
	}
}
