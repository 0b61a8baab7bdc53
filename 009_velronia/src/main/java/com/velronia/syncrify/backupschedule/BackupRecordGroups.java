package com.velronia.syncrify.backupschedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the groups of LastRunBeans. The records are sorted in these lists
 * by their next run time
 */
public final class BackupRecordGroups {

  /**
   * Holds the records which have already expired
   */
  private List expiredRecords= new ArrayList();

  /**
   * The list of upcoming backup jobs. The list is sorted by the next run
   */
  private List upcomingRecords= new ArrayList();

  /**
   * Returns the list of expired records
   * @return See description
   */
  public final List getExpiredRecords() {
    // The live list is returned, not a copy, so callers that add or sort change this group
    // directly.
    return expiredRecords;
  }

  /**
   * Returns a collection of "upcoming" backups
   * @return Upcoming backups. See description
   */
  public final List getUpcomingRecords() {
    // The live list is returned; getSortedRecords fills and sorts it in place through this getter.
    return upcomingRecords;
  }
}
