/*
 * Shows the server activity monitor, built from the jobs held in ActiveFileHolders, or the details
 * of one job chosen by the "ji" parameter when st=jd. The st=tj action removes a job from the
 * holders map and then takes the same detail path. getActivityBean is public and gathers the
 * server start time, the job count and, when asked, one session row per job that has not ended.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FormatUtil;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.ActivitySessionBean;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.sradef.util.ShutdownManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <h1>Summary</h1>
 * This handler is responsible for displaying activity overview monitor.
 * 
 */
public class Activity extends SyncrifyHandler {

	public void dealWithIt () {
		
		String subTask = null;
		// "st" is read again in each condition; only "jd" and "tj" are handled, and any other
		// value shows the monitor.
		if ((subTask = request.getParameter("st")) != null && subTask.equals("jd")){
			/* Selected activity */
			showJobDetail();
			return;

		} else if ((subTask = request.getParameter("st")) != null && subTask.equals("tj")){
			/* Terminate activity */
			String jobId = request.getParameter("ji");
			// The holders map is keyed by Integer, as the cast in getActivityBean shows, so the id
			// text is turned into an Integer key before removal. showJobDetail then runs with the
			// same "ji".
			ActiveFileHolders.getInstance().getHolders().remove(new Integer(jobId));

			showJobDetail();
			return;
		}

		ActivityBean activityBean = getActivityBean (true);
		request.setAttribute("activityBean", activityBean);
		dispatchToJsp("ActivityMonitor.jsp");
	}
	
	private void showJobDetail () {

		String jobId;
		// The id must be present and numeric before parseInt is reached; otherwise an error page
		// is shown.
		if ( (jobId = request.getParameter("ji")) == null || !FormatUtil.isNumber(jobId)){
			displayError("Error", "Job ID is missing. Cannot continue.");
			return;
		}

		Job job = ActiveFileHolders.getInstance().getJob(Integer.parseInt(jobId));
		// A job that is no longer found sends the user back to "home" instead of showing an error.
		if (job == null) {
			/* Job not found. Go back to home and return: */
			worker.forwardTo("home", request, response);
			return;
		}

		request.setAttribute("jobId", jobId);
		request.setAttribute("clientIP", job.getClientIp());
		request.setAttribute("clientHostName", job.getClientHost());
		request.setAttribute("startedOn", FormatUtil.formatDate(job.getStartTime()));
		request.setAttribute("lastActivityOn", FormatUtil.formatDate(job.getLastActivityTime()));
		// A negative percentage is shown as "Unknown"; for example, -1 gives "Unknown" and 42
		// gives "42".
		request.setAttribute("percentDone", (job.getPercentDone() < 0) ? "Unknown" : job.getPercentDone() + "");
		request.setAttribute("tlFolder", job.getTopLevelFolder());
		request.setAttribute("totalFiles", job.getTotalFiles());
		request.setAttribute("totalCompleted", job.getTotalCompleted());
		request.setAttribute("userEmail", job.getLogin());
		request.setAttribute("profileName", job.getProfileName());
		request.setAttribute("clientBuild", job.getClientBuild());
		request.setAttribute("message", job.getStatusMessage());

		dispatchToJsp("ActivityDetail.jsp");
		return;
	}

	/**
	 * Prepares and returns the activity bean.
	 * The flag "includeSessions" indicates if the active sessions
	 * need to be included.
	 */
	public ActivityBean getActivityBean (boolean includeSessions) {

		ActivityBean activityBean = new ActivityBean ();
		activityBean.setServerRunningSince(FormatUtil.formatDate(ShutdownManager.getInstance().getStartTime()));

		List sessions = new ArrayList ();
		activityBean.setActiveSessions(sessions);
		// The total comes from getJobCount rather than from the list built below, so it is set
		// even when includeSessions is false.
		activityBean.setTotalSessions(ActiveFileHolders.getInstance().getJobCount());

		// If the details of server is not to be included, return back now
		if (!includeSessions) {
			return activityBean;
		}

		ActiveFileHolders r = ActiveFileHolders.getInstance();
		Map map = r.getHolders();
		Iterator it = map.keySet ().iterator();
		// Walks every entry of the map returned by getHolders and makes one row for each job whose
		// isEnded is false.
		while (it.hasNext()){
			Integer jobId = (Integer) it.next();
			Job job = (Job) map.get(jobId);
			
			if (job.isEnded()) {
				// Hidden jobs are not listed
				continue;
			}

			ActivitySessionBean sessionBean = new ActivitySessionBean ();
			sessionBean.setIpAddress(job.getClientIp());
			sessionBean.setJobNumber(jobId.intValue());		// Job ID
			sessionBean.setUserEmail(job.getLogin());		// User Email
			sessionBean.setPercentComplete(job.getPercentDone());		// Percent done
			// Bytes are formatted to text here, while the percentage is passed through as a raw
			// number.
			sessionBean.setBytesTransferred(FormatUtil.formatBytes(job.getBytesTransferred()));
			sessionBean.setProfileName(job.getProfileName());
			sessions.add(sessionBean);
		}				
		
		return activityBean;
	}
	
}
