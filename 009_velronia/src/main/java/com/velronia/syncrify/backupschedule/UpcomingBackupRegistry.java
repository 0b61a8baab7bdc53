package com.velronia.syncrify.backupschedule;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.cache.JobDataHolder;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a very light-weight class which stores information regarding <br>
 * upcoming backup jobs, one record per profile. You cannot rely on this <br>
 * class to know the run status of any specific backup
 */
public final class UpcomingBackupRegistry {

  private static UpcomingBackupRegistry instance= null;

  /**
   * A collection of records. There will be only one entry for <br>
   *  each profile
   */
  private Hashtable records= new Hashtable();

  private UpcomingBackupRegistry() {
  }

  /**
   * Returns the single instance of the registry.
   */
  public static UpcomingBackupRegistry getInstance() {
    // The instance is created lazily with no synchronization, so two threads calling this at once
    // can each create a registry and one of them keeps a separate table.
    if (instance == null)
      instance= new UpcomingBackupRegistry();
    return instance;
  }

  /**
   * Stores a record as follows: <br>
   * -- Records with a negative next run are ignored <br>
   * -- A new record is added only if its next run is greater than zero <br>
   * -- If a record already exists for this profile; then overwrite it. <br>
   * -- If the next run is zero, remove the current entry (if any) <br>
   * @param record the record to store
   */
  public final void storeRecord(LastRunRecordBean record) {

    // Do not store anything which has already expired. 
    if (record.getNextRun() < 0)
      return;

    // Records are keyed by getKey(), which removeRecord builds from host name, login and profile
    // name, so one profile has at most one entry.
    LastRunRecordBean existingRecord= (LastRunRecordBean) records.get(record.getKey());
    if (existingRecord == null) {
      // A new record with a next run of zero is dropped rather than stored, so zero only ever
      // removes an existing entry.
      if (record.getNextRun() > 0)
        records.put(record.getKey(), record); // If the record
      // does not already exists; then simply
      // add it to the cache.
    } else {
      // A next run of zero on an existing profile clears its entry instead of overwriting it.
      if (record.getNextRun() == 0) {
        LoggingFW.log(LoggingFW.INFO, this, "Removing an older LastRunRecord because next run was set to 0");
        records.remove(record.getKey());
      } else
        records.put(record.getKey(), record);
    }
  }

  /**
   * Removes a record from Upcoming Backup Registry
   * @param hostname host name
   * @param login login of the user
   * @param profileName name of the profile
   */
  public final void removeRecord(String hostname, String login, String profileName) {
    // A bean with only host, login and profile set is built just to derive the same key that
    // storeRecord used.
    LastRunRecordBean record= new LastRunRecordBean();
    record.setHostName(hostname);
    record.setLogin(login);
    record.setProfileName(profileName);
    records.remove(record.getKey());
  }

  /**
   * Adds a new record in the registry based on the job data holder
   * @param dataHolder see params
   */
  public final void addUpcomingRecord(JobDataHolder dataHolder) {
    // A last check time of zero or less gives no future run, so nothing is stored and nothing is
    // removed.
    if (dataHolder.getLastCheckTime() <= 0)
      return;

    LastRunRecordBean lastRunRecordBean= new LastRunRecordBean();
    // The client's host name is part of the key, which must match the one that later removes this
    // profile.
    lastRunRecordBean.setHostName(dataHolder.getClientHostName());
    lastRunRecordBean.setIpAddress(dataHolder.getClientIp());
    lastRunRecordBean.setLastRunEndTime(System.currentTimeMillis());
    lastRunRecordBean.setLogin(dataHolder.getUserEmail());
    // The next run is now plus getLastCheckTime(); with now at 1000000 and a check time of 60000
    // the next run is 1060000.
    lastRunRecordBean.setNextRun(System.currentTimeMillis() + dataHolder.getLastCheckTime());
    lastRunRecordBean.setProfileName(dataHolder.getProfileName());

    storeRecord(lastRunRecordBean);
    // This log line is written even when storeRecord ignored the record.
    LoggingFW.log(LoggingFW.DEBUG, "UpcomingBackupRecords", "Adding a new record in upcomingBackupRecords");
  }

  /**
   * Returns the records sorted by next backup time
   * @return See description
   */
  public final BackupRecordGroups getSortedRecords() {

    BackupRecordGroups groups= new BackupRecordGroups();

    LastRunRecordBean record= null;
    // Records are split by getNextRunAbsolute() against the clock read for each record, so a
    // record due right at that moment counts as expired.
    for (Enumeration lastRunRecordBeans= records.elements(); lastRunRecordBeans.hasMoreElements();) {
      record= (LastRunRecordBean) lastRunRecordBeans.nextElement();

      // Divide the records into two parts: those whose next run is still
      // in the future and those whose next run has already passed.
      if (record.getNextRunAbsolute() > System.currentTimeMillis())
        groups.getUpcomingRecords().add(record);
      else {
        groups.getExpiredRecords().add(record);
      }
    }

    // Both groups are sorted in ascending order of next run, so the earliest upcoming and the
    // oldest expired come first.
    Collections.sort(groups.getUpcomingRecords(), new NextRunComparator());
    Collections.sort(groups.getExpiredRecords(), new NextRunComparator());

    return groups;

  }

}
