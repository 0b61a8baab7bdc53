package com.velronia.syncrify.client;

import java.util.List;

import com.velronia.crypto.FileUtils;

/**
 * 
 * Summarizes and constructs a string of backup operations to be reviewed by the user, 
 * or attached in a log or emails to others.
 *
 */
public final class BackupSummary {

	public BackupSummary() {
		super();
	}
	
	/**
	 * Returns the constructed summary from the completed items list
	 * @param success whether the backup completed without errors
	 * @param completedItems items processed by the backup
	 * @param startTime time the backup started, in milliseconds
	 * @param endTime time the backup ended, in milliseconds
	 * @param hideUnchanged true to leave out unchanged items
	 */
	public static String buildSummary(boolean success, List completedItems, long startTime, long endTime, boolean hideUnchanged) {
		// Duration in milliseconds; an end before the start gives a negative value.
		long dur = endTime - startTime;

		// Now write the items to the buffer
		String NEW_LINE = "\r\n";
		StringBuffer sb = new StringBuffer();
		String err = success ? " and completed successfully " : " but encountered one or more errors ";
		sb.append("Backup started on ").append(FileUtils.formatDateTime(startTime)).append(err);
		sb.append("in ").append(FileUtils.formatDuration(dur)).append(NEW_LINE).append(NEW_LINE);
		
		long total = 0;
		// A null list gives only the header and a zero total.
		if (completedItems != null) {
			for (int i = 0; i < completedItems.size(); i++) {
				SyncItemInfo item = (SyncItemInfo) completedItems.get(i);
				// State 2 items are left out when hiding unchanged ones and add nothing to the
				// total.
				if (hideUnchanged && item.getState() == 2)
					continue;
				
				sb.append(((SyncItemInfo) completedItems.get(i)).getName()).append(" - ").
				append(((SyncItemInfo) completedItems.get(i)).getStateLabel());
				sb.append(" - ").append(((SyncItemInfo) completedItems.get(i)).getSize()).append(" bytes").append(NEW_LINE);
				// The total counts only the listed items, so with unchanged ones hidden it sums
				// the remaining sizes.
				total += ((SyncItemInfo) completedItems.get(i)).getSize();
			}
		}
		sb.append(NEW_LINE).append("").append(NEW_LINE);
		sb.append("Total bytes transferred: ").append(FileUtils.formatByteSize(total));
		return sb.toString();		
	}
	
}
