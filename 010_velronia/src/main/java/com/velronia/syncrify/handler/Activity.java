/*
 * Shows sync jobs held in the shared ActiveFileHolders map, keyed by integer job id. st=jd shows
 * one job's details, st=tj removes that job's entry from the map and then calls the same details
 * view, and any other value shows the monitor of unfinished jobs.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.util.AppLifecycle;
import com.velronia.syncrify.bean.ActivityBean;
import com.velronia.syncrify.bean.ActivitySessionBean;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Activity extends SyncrifyHandler {
	
	@Override
	public void dealWithIt() {
		
		String st = request.getParameter("st");
		
		if (st != null && st.equals("jd")) {	// Job Detail
			a();
			return;
		} else if (st != null && st.equals("tj")) {	// Terminate job
			String jobId = request.getParameter("ji"); 
			// The map key is built from the raw ji text; a() then reads and validates ji on its
			// own.
			ActiveFileHolders.getInstance().getHolders().remove(new Integer(jobId));
			a();
			return;
		}
		
		b();

	}




	private void a() {

		String jobIdStr = request.getParameter("ji");
		int jobId = 0;
		// A missing or non-integer ji shows an error page, while a valid id with no job sends the
		// user to the home view.
		if (jobIdStr == null || !GenericUtils.isInteger(jobIdStr)) {
			displayError("Error", "Job ID is missing. Cannot continue.");
			return;
		}

		jobId = Integer.parseInt(jobIdStr);

		Job job = ActiveFileHolders.getInstance().getJob(jobId);

		if (job == null) {
			worker.dispatchTo("home", request, response);
			return;
		}


		request.setAttribute("jobId", jobIdStr);
		request.setAttribute("clientIP", job.getClientIp());
		request.setAttribute("startedOn", GenericUtils.formatDate(job.getStartTime()));
		request.setAttribute("lastActivityOn", GenericUtils.formatDate(job.getLastActivityTime()));
		// A negative percentage is shown as Unknown, e.g. -1 gives Unknown and 45 gives "45".
		request.setAttribute("percentDone", job.getPercentDone() < 0 ? "Unknown" : job.getPercentDone() + "");
		request.setAttribute("tlFolder", job.getTopLevelFolder());
		request.setAttribute("totalFiles", job.getTotalFiles());
		request.setAttribute("totalCompleted", job.getTotalCompleted());
		request.setAttribute("userEmail", job.getUserEmail());
		request.setAttribute("profileName", job.getProfileName());
		request.setAttribute("clientBuild", job.getClientBuild());
		request.setAttribute("message", job.getMessage());

		dispatchToJsp("ActivityDetail.jsp");
	}


	/**
	 * The total session count comes from getJobCount, but the listed sessions include only jobs
	 * whose isFinished is false, so the two numbers can differ; e.g. of three jobs in the map with
	 * one finished, two rows are listed.
	 */
	private void b() {
		ActivityBean rtc = new ActivityBean();
		
		rtc.setServerRunningSince(GenericUtils.formatDate(AppLifecycle.getInstance().getStartTime()));

		List<ActivitySessionBean> beans = new ArrayList<ActivitySessionBean>();
		rtc.setActiveSessions(beans);
		rtc.setTotalSessions(ActiveFileHolders.getInstance().getJobCount());
		
		Map<Integer, Job> holders = ActiveFileHolders.getInstance().getHolders();
		for (Iterator<Integer> iter = holders.keySet().iterator(); iter.hasNext();) {
			int jobNumber = ((Integer)iter.next()).intValue();
			Job job = (Job) holders.get(jobNumber);
			if (!job.isFinished()) {
				ActivitySessionBean asb = new ActivitySessionBean();
				asb.setIpAddress(job.getClientIp());
				asb.setJobNumber(jobNumber);
				asb.setUserEmail(job.getUserEmail());
				asb.setPercentComplete(job.getPercentDone());
				asb.setBytesTransferred(GenericUtils.formatBytes(job.getBytesTransferred()));
				asb.setProfileName(job.getProfileName());
				beans.add(asb);
			}
		}
				
		request.setAttribute("activityBean", rtc);
		
		dispatchToJsp("ActivityMonitor.jsp");
	}

}
