package com.velronia.syncrify.client;

import com.velronia.circular.ProgressListener;

/**
 * Wraps delta sync progress as regular backup engine status messages.
 */
final class ProgressForwarder implements ProgressListener {

	private BackupEngine session; 
	private final String prefix;
	
	/**
	 * Initializes this object
	 * @param session the engine receiving the messages
	 * @param prefix text placed before the percentage
	 */
	ProgressForwarder (BackupEngine session, String prefix) {
		this.session = session;
        this.prefix = prefix;
	}
	
	/**
	 * Forwards progress from Delta Sync to the backup engine
	 */
	public final void onProgress(final int totalSteps, final int step) {
        // Zero totals would divide by zero and step zero adds nothing, so both are ignored; the
        // percentage uses integer division, so 1 of 3 reports 33%.
        if (totalSteps > 0 && step > 0) {
        	// Messages are produced only when the engine is verbose.
        	if (session.verbose) {
        		session.log(1, prefix + (step * 100 / totalSteps) + "% complete");
        	}
        }
	}
}
