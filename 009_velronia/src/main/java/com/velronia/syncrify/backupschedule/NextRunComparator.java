package com.velronia.syncrify.backupschedule;

import com.velronia.syncrify.bean.LastRunRecordBean;

import java.util.Comparator;

/**
 * Compare two LastRunRecordBeans by their next run time
 */
public final class NextRunComparator implements Comparator {

  /**
   * Orders records by ascending next run time; null records compare as equal.
   */
  @Override
  public final int compare(Object bean1, Object bean2) {
    LastRunRecordBean record1= (LastRunRecordBean) bean1;
    LastRunRecordBean record2= (LastRunRecordBean) bean2;
    // A null on either side compares as equal to anything, so nulls keep no fixed place in a sort.
    if (record1 == null || record2 == null)
      return 0;
    // Explicit comparisons are used instead of subtracting the two long values, which could
    // overflow or lose bits when cast to an int.
    if (record1.getNextRunAbsolute() < record2.getNextRunAbsolute())
      return -1;
    else if (record1.getNextRunAbsolute() > record2.getNextRunAbsolute())
      return 1;
    else
      return 0;
  }

}
