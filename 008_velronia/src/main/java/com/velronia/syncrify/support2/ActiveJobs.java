/*
 * Keeps a single shared table from job numbers to JobDataHolder objects, reached through a
 * singleton that is created on first use. A lookup for a client thread's ChunkFile refreshes the
 * job's last-activity time before anything else is checked. removeJob takes a job out of the table
 * only after its holder reports that it has expired, and clears the holder's sessions first. The
 * other lookups log the job number when it is not in the table.
 */
package com.velronia.syncrify.support2;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of the active jobs by their job number
 *
 */
public final class ActiveJobs {
	
	/**
	 * Created by the first getInstance call and then reused by every later call.
	 */
	private static ActiveJobs instance = null;
	
	public static ActiveJobs getInstance() {
		if (instance == null)
			instance = new ActiveJobs();
		return instance;
	}
	
	/* Active jobs, keyed by job number */
	private Hashtable jobs = new Hashtable();

	/**
	 * Private, so the only instance is the one getInstance hands out.
	 */
	private ActiveJobs() {		
	}	

	/**
	 * Returns the active file of the given client thread, or null if the job or the file cannot be found or if the sync token
	 * does not match.
	 */
	public final ChunkFile getActiveFile(int jobNumber, String clientThreadName, long syncToken, boolean verbose) {

		JobDataHolder psh;
		ChunkFile chunkFile;

		// Keys are boxed Integer values, so a new Integer with the same value finds the entry
		// through equals.
		psh = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );
		if ( psh == null ) {
			// describeActiveJobs lists every key in the table, so the log shows the numbers that
			// were valid.
			ActivityLog.log(ActivityLog.ERROR, this, "Invalid job number encountered: " + jobNumber + ", syncToken: " + syncToken + ". Active jobs: " + describeActiveJobs() );
			return null;
		}

		// Update the last activity time right away
		psh.setLastActivity( System.currentTimeMillis() );

		// Get the chunk file based on the thread name
	    chunkFile = psh.getSession( clientThreadName );
		// The activity time was refreshed before this point, so it changes even when no file is
		// found for the thread.
		if ( chunkFile == null ) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to locate active file. jobNumber: " + jobNumber + ", thread name: " + clientThreadName + ", syncToken: " + syncToken );
			return null;
		}

		// Only a sync token of zero is accepted
		if ( 0L != syncToken ) {
			// Reached for any nonzero token: a token of 5 gives null even when the job and file
			// both exist.
			ActivityLog.log(ActivityLog.ERROR, this, "SyncToken for the current file does not match" );
			return null;
		}

		return chunkFile;
	}

	/**
	 * Removes the job if it has expired and returns null. Otherwise, returns the job.
	 */
	public final JobDataHolder removeJob(int jobNumber) {

		JobDataHolder psh;
		psh = ( JobDataHolder ) jobs.get( new Integer( jobNumber ) );
		// Only a job that exists and has expired goes on to removal. An unknown number returns
		// null, and a job that has not expired is returned unchanged.
		if ( psh != null && psh.isExpired() ) {
			ActivityLog.log(ActivityLog.INFO, this, "Forcefully removing job number " + jobNumber + ". Timeout occurred." );
		} else {
			return psh;
		}

		// Looks the entry up a second time; the holder's sessions are cleared before the entry
		// leaves the table.
		JobDataHolder holder = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );
		if ( holder != null ) {
			holder.clearSessions();

			if ( ActivityLog.isEnabled("JobsData" ) ) {
				// The logged count is size minus one, which is the count the table will have after
				// the remove below.
				ActivityLog.log(ActivityLog.DEBUG, "JobsData", "[Remve] JobID: " + jobNumber + ", activeJobCount: " + ( this.jobs.size() - 1 ) );
			}
		} else {
			ActivityLog.log(ActivityLog.DEBUG, "ActiveFileHolders", "Unable to locate any active file holders for job number " + jobNumber
					+ ". Could not remove it" );
			if ( ActivityLog.isEnabled("JobsData" ) ) {
				ActivityLog.log(ActivityLog.DEBUG, "JobsData", "[Error] JobID: " + jobNumber + ", activeJobCount: " + ( this.jobs.size() - 1 ) );
			}
		}
		// Removing a key that is not in the Hashtable does nothing.
		this.jobs.remove( new Integer( jobNumber ) );
		return null;
	}

	public final String getFileSeparator(int jobNumber) {
		JobDataHolder psh = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );
		if ( psh == null ) {
			ActivityLog.log(ActivityLog.ERROR, this, "Could not locate JobNumber " + jobNumber + " and therefore, could not get "
					+ "the File Separator on the client." );
			// The separator constant comes back only for an unknown job; a job that is found
			// yields null.
			return CommonUtils.FILE_SEPARATOR;
		} else {
			return null;
		}
	}

	/**
	 * Both branches return 0, so the result is 0 for any job number; only the error log differs.
	 */
	public final int getTimeZoneOffset(int jobNumber) {
		JobDataHolder psh = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );
		if ( psh == null ) {
			ActivityLog.log(ActivityLog.ERROR, this, "Could not locate JobNumber " + jobNumber + " and therefore, could not get "
					+ "the time zone offset." );
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * As with the time-zone offset, both branches give 0; the branch only decides whether an error
	 * is logged.
	 */
	public final int getVersionsToKeep(int jobNumber) {
		JobDataHolder psh = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );
		if ( psh == null ) {
			ActivityLog.log(ActivityLog.ERROR, this, "Could not locate JobNumber " + jobNumber + " and therefore, could not get "
					+ "number of versions to keep. Assuming 0." );
			return 0;
		} else {
			return 0;
		}
	}

	public final String describeActiveJobs() {
		Enumeration keys = this.jobs.keys();
		StringBuffer result = new StringBuffer();
		while ( keys.hasMoreElements() ) {
			// The buffer's length shows whether this is the first key, so no separator comes
			// before it.
			if ( result.length() == 0 ) {
				result.append( keys.nextElement() );
			} else {
				result.append( ", " ).append( keys.nextElement() );
			}
		}
		// Keys are joined with ", " in the Hashtable's enumeration order, for example "7, 3"; an
		// empty table gives the fixed message instead of an empty string.
		if ( result.length() == 0 ) {
			return "No active jobs found";
		} else {
			return result.toString();
		}
	}
	

	public final void setSyncToken(int jobNumber, long bytesSent) {
		JobDataHolder psh;
		psh = ( JobDataHolder ) this.jobs.get( new Integer( jobNumber ) );		
		if ( psh != null ) {		 
			// Adds bytesSent to the holder through addBytesSent; a job number that is not in the
			// table is ignored without a log entry.
			psh.addBytesSent(bytesSent);
		}
		return;		
	}

}
