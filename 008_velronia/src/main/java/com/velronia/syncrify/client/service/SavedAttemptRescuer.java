package com.velronia.syncrify.client.service;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.ClientHome;

import java.io.File;

/**
 * Every five seconds, renames any .saved_attempt file in the home folder to its orignal name,
 * replacing an existing file with that name. Runs until the helper is asked to stop.
 *
 */
final class SavedAttemptRescuer implements Runnable {
	
	/** The service helper */ 
	private ServiceHelper helper;
	
	/**
	 * @param helper 
	 */
	SavedAttemptRescuer(ServiceHelper helper) {
		// The helper's stopRequested flag is read after each sleep, so a stop takes effect within
		// five seconds.
		this.helper = helper; 
	}
	
	@Override
	public final void run() {
		
		
		do { 
			// Sleep for 5 seconds
			try { Thread.sleep(5000); } catch (InterruptedException ie) {}
			
			// We are asked to stop
			if (this.helper.stopRequested) return;
			ActivityLog.log(ActivityLog.DEBUG, ServiceHelper.logTag, "Five second sleeper woke up");
			
			try {
				try {					
					// Deal with .saved_attempt
					FileNameFilter filter = new FileNameFilter();
					filter.addInclude(".saved_attempt");
					File files[] = new File (ClientHome.getInstance().getHomeDir()).listFiles(filter);
					if (files != null) {
						for (int i = 0 ; i < files.length ; i ++) {
							// Drops the last 14 characters, the length of ".saved_attempt", e.g.
							// "a.txt.saved_attempt" becomes "a.txt".
							String orignalPath = files[i].getAbsolutePath().substring(0, files[i].getAbsolutePath().length() - 14);
							File  newfile = new File (orignalPath);
							boolean success = false;
							if (!newfile.exists()) {
								success = files[i].renameTo(newfile);
							} else {
								// The existing file must be removed first, because the rename is
								// not counted on to replace it. If the delete fails, the saved
								// file is kept for the next pass.
								if (newfile.delete()) {
									success = files[i].renameTo(newfile);
								} else {
									ActivityLog.log(ActivityLog.ERROR, this.helper, "Wanted to save " + files[i] + ", but could not delete the actual file.");
								}
							}
							
							// A failed rename leaves the .saved_attempt file in place, so it is
							// tried again five seconds later.
							if (!success) {
								ActivityLog.log(ActivityLog.ERROR, this.helper, "Unable to rename " + files[i] + " to " + newfile);
							} else {
								ActivityLog.log(ActivityLog.DEBUG, ServiceHelper.logTag, "File rescued - " + orignalPath);
							}
						}
					}			
				} catch (Throwable t) {
					ActivityLog.log(ActivityLog.ERROR, this.helper, "Unable to save 2nd attempt profiles. " + t.getMessage());			
				}
			} catch (Throwable t) {
				ActivityLog.log(ActivityLog.ERROR, this, t.getMessage());
			}
		
		// We don't exit until asked to stop
		} while (true);
	}
}
