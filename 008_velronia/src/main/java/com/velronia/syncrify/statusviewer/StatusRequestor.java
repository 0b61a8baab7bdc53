package com.velronia.syncrify.statusviewer;

import com.velronia.syncrify.common.ClientProfile;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.VersionInfo;
import com.velronia.syncrify.support2.LocalMonitorClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Polls the local monitor for job statuses and drives the tray icon and the open viewer.
 */
final class StatusRequestor implements Runnable {

	private JobStatusViewerApp owner;
	
	StatusRequestor(final JobStatusViewerApp owner) {
		this.owner = owner;
	}

	public void run() {
		ActivityLog.log(ActivityLog.INFO, this, "Starting requestor thread");
		while (true) {

			// Begin the loop by requesting the job statuses.
			// If there is a malfunction, count failures

			// Prepare command
			LocalMonitorClient client = new LocalMonitorClient();
			// Type 5 asks for a job summary; a type 6 reply carries comma-separated job IDs, or
			// "-" when none run.
			VersionInfo request = new VersionInfo(5, 0);

			// When no job is running, the failure count is neither reset nor checked
			boolean noJobsRunning = false;

			try {
				// Send to the server
				VersionInfo response = client.sendMonitorRequest(request, 500, true);

				// If we get the expected response
				if (response.getType() == 6) {

					// "-" means no job is running, so the icon is set to paused and the failure
					// count is left untouched.
					if (response.getPath().equals("-")) {
						ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "No backup running...");
						owner.updateJobs(null);
						owner.updateTrayIcon(0, 0);
						noJobsRunning = true;
					} else {
						ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "Job summary response: " + response.getPath());
						// Split the response where IDs are separated by comma
						List jobIDs = CommonUtils.splitCommaList( response.getPath());
	
						// Holder for the statuses
						List statuses = new ArrayList();
						int size = jobIDs.size();
	
						ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "Total running jobs: " + size);
						// Each ID gets its own type 3 request; only type 4 replies are kept, so
						// the count shown can be lower than the number of IDs.
						for (int i = 0; i < size; i++) {
							// Request job status via local socket
							VersionInfo statusResponse = client.sendMonitorRequest(
											new VersionInfo(3,	Integer.parseInt(((String) jobIDs.get(i)).trim())),
										700, true);
							// If the status request generates the expected response
							if ( statusResponse.getType() == 4) {
								statuses.add(statusResponse);
								
							} else {
								ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "Response to status request is unexpected. " + statusResponse.getType());
							}
						}

						ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "Total jobs holders: " + statuses.size());
						// The running icon shows only the jobs whose status came back.
						owner.updateTrayIcon(1, statuses.size());
						owner.updateJobs(statuses);
 					}
					
				} else {
					// Response type is unexpected	
				}

				// Reset the failure count as the request went through
				if (!noJobsRunning) {
					// Any completed exchange, even one with an unexpected type, resets the failure
					// count.
					owner.failureCount = 0;
				}
						
			} catch (IOException ee) {
				ActivityLog.log(ActivityLog.DEBUG, "JobStatusViewerApp", "Unable to fetch job summary or status. " + ee.getMessage());
				// Only IOExceptions count as failures; a non-numeric job ID throws
				// NumberFormatException and ends this thread.
				owner.failureCount ++;
			}
			
			// If we failed 3 times to fetch the job status
			if (!noJobsRunning && owner.failureCount >= 3 ) {
				// Switch the icon to indicate this scenario
				owner.updateTrayIcon( 2, 0);
			}
			
			// Sleep the configured interval
			try {
				// An interrupt during the sleep is the only way out of this loop.
				Thread.sleep( ClientProfile.getInstance().getJobMonitoringUpdateFrequency() );
			} catch (InterruptedException ee) {
				ActivityLog.log(ActivityLog.INFO, this, "Requestor thread terminated");
				break;
			}
		}
	}
}
