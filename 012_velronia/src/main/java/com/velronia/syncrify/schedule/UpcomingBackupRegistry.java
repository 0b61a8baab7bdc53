package com.velronia.syncrify.schedule;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.backupschedule.BackupRecordGroups;
import com.velronia.syncrify.backupschedule.NextRunComparator;
import com.velronia.syncrify.core.Job;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps one LastRunRecordBean per key, where the key comes from the bean itself; a later record
 * for the same key replaces the earlier one.
 */
public final class UpcomingBackupRegistry {

	private static UpcomingBackupRegistry instance = null;

	private Hashtable records = new Hashtable ();
	
	private UpcomingBackupRegistry () {}
	
	/**
	 * Creates the instance lazily with no synchronization, so two threads calling this first at
	 * the same moment can each get their own registry.
	 */
	public static UpcomingBackupRegistry getInstance() {
		
		if (instance == null) {
			instance = new UpcomingBackupRegistry ();
		}
		return instance;
		
	}
	
	/**
	 * A negative next run is ignored, zero removes any stored record, and a positive value stores
	 * or replaces the record for its key.
	 */
	public final void updateRecord (LastRunRecordBean newRecord){
		
		if (newRecord.getNextRun() < 0){
			// A negative value means that there should be no more runs, scheduled:
			return;
		}

		LastRunRecordBean oldRecord = (LastRunRecordBean) records.get(newRecord.getKey());
		
		// A zero next run with no stored record leaves nothing to delete, so only positive values
		// get added here.
		if (oldRecord == null) {
			
			/**
			 *  If it is a valid item (one that should be kept track of)
			 *  save the run recrod and then return:
			 */
			if (newRecord.getNextRun() > 0){
				records.put(newRecord.getKey(), newRecord);
			}
			
			return;
			
		} else if (newRecord.getNextRun() == 0){
			// Next run was set to 0: delete the older record and get done:
			
			LoggingFW.log(LoggingFW.INFO, this, "Removing an older LastRunRecord because next run was set to 0");
			records.remove(newRecord.getKey());
			return;
		}
		
		// Now here is the interesting part --> Update the exsitin record
		records.put(newRecord.getKey(), newRecord);

	}
	
	/**
	 * Builds a bean holding just the three fields so the key is worked out the same way as for
	 * stored records.
	 */
	public final void removeRecord (String hostName, String login, String profileName) {
		
		LastRunRecordBean dummyRecord = new LastRunRecordBean ();
		dummyRecord.setHostName(hostName);
		dummyRecord.setLogin(login);
		dummyRecord.setProfileName(profileName);
		
		records.remove(dummyRecord.getKey());
		
	}
	
	public final void addJobRecord (Job job) {
		
		// A job with no positive interval gets no record; passing a zero-or-less next run on to
		// updateRecord would mean skip or delete there anyway.
		if (job.getNextRunInterval() <= 0){
			return;
		}
		
		LastRunRecordBean rec = new LastRunRecordBean ();
		rec.setHostName(job.getClientHost());
		rec.setIpAddress(job.getClientIp());
		rec.setLastRunEndTime(System.currentTimeMillis());
		rec.setLogin(job.getLogin());
		// Example: a 3,600,000 ms interval sets the next run one hour after the current time.
		rec.setNextRun(System.currentTimeMillis() + job.getNextRunInterval());
		rec.setProfileName(job.getProfileName());
		updateRecord(rec);
		
		LoggingFW.log(LoggingFW.DEBUG, "UpcomingBackupRecords", "Adding a new record in upcomingBackupRecords");
		
	}
	
	/**
	 * Splits the records into upcoming runs and runs whose time has already passed,
	 * each list sorted.
	 */
	public final BackupRecordGroups partitionRecords () {
		
		BackupRecordGroups parts = new BackupRecordGroups ();

		LastRunRecordBean lrr;
		Enumeration enumeration = records.elements();
		while (enumeration.hasMoreElements()){
			lrr = (LastRunRecordBean) enumeration.nextElement();
			// A record whose time equals the current time counts as overdue.
			if (lrr.getNextRunAbsolute() > System.currentTimeMillis()){
				parts.getUpcomingRecords().add(lrr);
			} else {
				
				parts.getExpiredRecords().add(lrr);
			}
		}
		
		
		// Sort each of the two lists:
		Collections.sort(parts.getUpcomingRecords(), new NextRunComparator());
		Collections.sort(parts.getExpiredRecords(), new NextRunComparator());
		
		return parts;
	}
}
