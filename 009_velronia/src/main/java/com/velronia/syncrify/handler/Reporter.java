/*
 * Serves the reports pages. An admin (access level above 1) picks a report through flag
 * parameters: by date, by user, users with no recent backup, upcoming and missed backups, error
 * details, sending the inactivity email, or the report settings page. A client only ever gets the
 * error summary or the access log of its own login. Each branch reads from the backup report
 * store, the daily reporter, the schedule registry, the list of connected clients or the user
 * manager. It then puts its results into request attributes and forwards to one JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TailReader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.bean.LastRunRecordBean;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.cache.BackupReporter;
import com.velronia.syncrify.cache.DailyReporter;
import com.velronia.syncrify.clientadmin.ClientPingManager;
import com.velronia.syncrify.backupschedule.BackupRecordGroups;
import com.velronia.syncrify.backupschedule.UpcomingBackupRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Reporter extends SyncrifyHandler {

	/**
	 * An admin can choose between several reports. A client only sees the access log
	 * of the account it is using.
	 */
	@Override
	protected void dealWithIt() {
		
		/* Figure out who is authorizing us and what to do next */
		String selectedId = request.getParameter("uid");
		
		// Stays null unless the by-user report builds the user list; that list supplies the login
		// to show when no uid was sent.
		String defaultLogin = null;
	
		request.setAttribute("breadcrumbs", 
				"<a href='app'>Home</a>" +
				" | " +
				"<a href='app?operation=reports'>Reports</a>");

		
		// Access levels of 1 or lower fall through to the client branch.
		if (worker.getAccessLevel() > 1 /* Authorized as admin */) {
			// The flags are tested in this order and only the first match runs, so drbd=1 wins
			// over drbu=1 if both are sent. Each flag must equal "1" exactly; any other value
			// falls through to the settings page.
			if(request.getParameter("drbd") != null && request.getParameter("drbd").equals("1")) { // drbd = Display report by date
				this.showReportForDate();
			} else if(request.getParameter("drbu") != null && request.getParameter("drbu").equals("1")) { // drbu = Display report by user
				// Tells the JSP to offer the user drop-down, which the client branch turns off.
				request.setAttribute("allowSwitching", "true");
				// Sets the userOptions attribute and returns the login of the first user in the
				// list, or null when there are no users.
				defaultLogin = this.buildUserOptions(selectedId);				
				if(selectedId == null) {
					selectedId = defaultLogin;
				}
				this.showUserLog(selectedId);
			} else if(request.getParameter("drbe") != null && request.getParameter("drbe").equals("1")) { // drbe = Display report for those who missed backup for sometime
				this.showMissingReport();
			} else if(request.getParameter("upmb") != null && request.getParameter("upmb").equals("1")) { // upmb = Upcoming and missed backup
				this.showUpcomingAndMissed();
			} else if(request.getParameter("sendte") != null && request.getParameter("sendte").equals("1")) {
				// Sends the inactivity report right away and then shows the settings page with the
				// outcome as infoMessage.
				DailyReporter reporter = new DailyReporter();
				boolean success = reporter.sendInactivityReport();
				if(success) {
					this.request.setAttribute("infoMessage", "Report sent successfully");
				} else {
					this.request.setAttribute("infoMessage", "Unable to send email. Check logs for details");
				}
				this.showReportSettings();
			} else if(request.getParameter("errf") != null) {
				this.showErrorDetails();
			} else {
				showReportSettings();
			}
		} else { // authorized as a client
			// The return keeps a client from also getting the access log dispatched after the
			// error page.
			if(request.getParameter("errf") != null) {
				this.showErrorDetails();
				return;
			}
			
			// A client always sees its own login's log, whatever uid it sent.
			String repositoryOwner = worker.getLoginId();
			request.setAttribute("allowSwitching", "false");
			showUserLog(repositoryOwner);
		}
	}

	private void showUpcomingAndMissed() {
		UpcomingBackupRegistry backupRegistry = UpcomingBackupRegistry.getInstance();
		BackupRecordGroups recordGroup = backupRegistry.getSortedRecords();
		
		// The live client list is used only to mark which scheduled and missed records belong to a
		// client that is currently connected.
		List clentList = ClientPingManager.getInstance().listClients();
		
		/* collect the currently connected clients, so the backup records can be marked as alive */
		Set documentedClients = new HashSet();
		for(int con = 0; con < clentList.size(); con++) {
			ActiveClientBean client = (ActiveClientBean)clentList.get(con);
			String key = client.getClientHostName() + "-" + client.getClientIP() + "-" + client.getUserId().toLowerCase();
			documentedClients.add(key);
			
			if (LoggingFW.isDebugEnabled("ReporterHandler")) {
				LoggingFW.log(10000, this, "Active client: " + key);
			}

		}
		 
		List records = recordGroup.getUpcomingRecords();
		for(int index = 0; index < records.size(); index++) {
			LastRunRecordBean rec = (LastRunRecordBean)records.get(index);
			// Built the same way as the client key so that the two can match.
			String key = rec.getHostName() + "-" + rec.getIpAddressAsString() + "-" + rec.getLogin().toLowerCase();
			if(documentedClients.contains(key)) {
				// The alive flag is set on each record bean before the lists are passed to the
				// JSP.
				rec.setAlive(true);
			} else {
				rec.setAlive(false);
			}	
		}
		
		// Missed (expired) records get the same alive marking as the upcoming ones.
		records = recordGroup.getExpiredRecords();
		for(int index = 0; index < records.size(); index++) {
			LastRunRecordBean rec = (LastRunRecordBean)records.get(index);
			String key = rec.getHostName() + "-" + rec.getIpAddressAsString() + "-" + rec.getLogin().toLowerCase();
			if(documentedClients.contains(key)) {
				rec.setAlive(true);
			} else {
				rec.setAlive(false);
			}	
		}
		

		request.setAttribute("upcomingRecords", recordGroup.getUpcomingRecords());
		request.setAttribute("missedRecords", recordGroup.getExpiredRecords());
		// Lets the page show the server's clock beside the scheduled times.
		request.setAttribute("currentTimeOnServer", GenericUtils.getCurrentDateTimeString());
		dispatchToJsp("ReportUpcomingAndMissedRecords.jsp");
		
		
	}


	/**
	 * This method is invoked when user is viewing error summary directly from the web UI.
	 */
	private void showErrorDetails() {
		// errf names the repository owner and profile names the backup profile. uid is the
		// requester, which is overridden for clients below.
		String repositoryOwner = this.request.getParameter("errf");
		String profileName = this.request.getParameter("profile");
		String requestId = this.request.getParameter("uid");
		// A client's lookup is always made as its own login, so only admins can pass another uid.
		if (worker.getAccessLevel() <= 1) {
			requestId = worker.getLoginId();
		}
		
		
		String errorPageIfAny = BackupReporter.getInstance().getLogSummaryHtml(requestId, profileName, repositoryOwner);
	
		this.request.setAttribute("pageContents", errorPageIfAny);
		dispatchToJsp("ReportErrors.jsp");
	}
	

	/**
	 * This method shows a log, password is not required, just the user email address.
	 * @param repositoryOwner login of the user whose log is shown
	 */
	private void showUserLog(String repositoryOwner) {
		
		UserManager usersManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = null;
		userHolder = usersManager.fetchUserHolder(repositoryOwner, null);
		// An unknown login sets only the currentUser text and returns before any JSP is
		// dispatched.
		if(userHolder == null) {
			request.setAttribute("currentUser", "Invalid user");
			return;
		}
		request.setAttribute("currentUser", userHolder.getFullName());
		
		
		// The access log sits in the root of the user's repository folder.
		File logFile = new File(userHolder.getFullRepositoryPath(), "access.log");

		TailReader reader = new TailReader(logFile.getAbsolutePath());
		// ReportRecordCount, default 50, is how many lines are read from the end of the log. The
		// 200 below is only the list's starting capacity.
		int reportRecords = AppConfig.getInstance().getIntValue("ReportRecordCount", 50);
		List recentRecords = new ArrayList(200);
		reader.tail(reportRecords, "", true, recentRecords);
		
		List logEntries = new ArrayList();
		// Walks the tailed lines backwards, so the page lists them in the reverse of the order
		// tail returned.
		for(int index = recentRecords.size() - 1; index >= 0; index--) {
			AccessLogHolderBean bean;
			try {
				bean = new AccessLogHolderBean((String) recentRecords.get(index));
				bean.setUserEmail(repositoryOwner);
				logEntries.add(bean);
			} catch (InvalidInputException e) {
				// Lines that cannot be parsed are logged at 30000 and skipped, so one bad line
				// does not stop the report.
				LoggingFW.log(30000, this, e.getMessage());
			}
		}
		
		request.setAttribute("logEntries", logEntries);
		dispatchToJsp("Reports.jsp");
	}


	/*
	 * This report shows the active users who were inactive for the given number of hours. Very valuable
	 * info to detect users not backed up.
	 */
	private void showMissingReport() {
		int hours;
		
		/* Figure out how many hours back we should go. */
		if(   (request.getParameter("hours") != null) && GenericUtils.isInteger(request.getParameter("hours"))  ) {
			// A non-integer or missing hours value falls back to rbeInactivityHour, which defaults
			// to 24.
			hours = Integer.parseInt(request.getParameter("hours"));
		} else {
			hours = AppConfig.getInstance().getIntValue("rbeInactivityHour", 24);
		}
		// Rounds up to whole days of report files, plus one: 24 hours gives 2, 30 gives 2, 23
		// gives 1 and 48 gives 3.
		int numDays = (hours / 24) + 1;
		
		
		List recentReports = BackupReporter.getInstance().listRecentReports(numDays);
		
		
		/* Load all users into memory, we will remove from this collection of we find they were backed up */
		UserManager usersManager = UserManagerFactory.getInstance().createUserManager();
		List allUsers = usersManager.getAllUsers();
		
		// Holds the lowercased logins of active users only. Users with a null login are left out,
		// and the set merges duplicates.
		Set allUsersSet = new HashSet();
		for(int index = 0; index < allUsers.size(); index++) {
			if( ((UserBean)allUsers.get(index)).isActive() == false) {
				continue; // skip inactive users
			}
			
			if( ((UserBean)allUsers.get(index)).getLogin() != null) {
				allUsersSet.add(((UserBean)allUsers.get(index)).getLogin().toLowerCase());
			}
		}
		
		DailyReporter instDailyReporter = new DailyReporter();

		for(int index = 0; index < recentReports.size(); index++) {
				// Each report file removes from the set the users it shows as backed up within the
				// hour window. Whoever is left has had no backup in that time.
				instDailyReporter.removeRecentUsers((File)recentReports.get(index), allUsersSet, hours);
		}
		
		List missingUsers = new ArrayList();
		instDailyReporter.collectInactiveUsers(allUsersSet, missingUsers);
		
		request.setAttribute("logEntries", missingUsers);
		
		request.setAttribute("hours", String.valueOf(hours));
		dispatchToJsp("ReportForMissing.jsp");
	}

	
	private void showReportSettings() {
		// The settings are saved only when st is exactly "savee". Otherwise the page just shows
		// the current values.
		boolean isSave = request.getParameter("st") != null && request.getParameter("st").equals("savee");
		
		StringBuffer message = new StringBuffer();
		if(isSave) {
			try {
				// Parsing comes first, so a non-numeric hour throws before any value is written.
				// The message is shown through the catch below.
				int inactivityHour = Integer.parseInt(request.getParameter("rbeInactivityHour"));
				// When setConfigValue returns false the key is added instead, each with its own
				// type code. rbeEnabled is stored as "true" or "false" depending on whether the
				// checkbox was sent.
				if(!AppConfig.getInstance().setConfigValue("rbeEnabled", (request.getParameter("rbeEnabled") != null) + "")) {
					AppConfig.getInstance().addConfigValue("rbeEnabled", (request.getParameter("rbeEnabled") != null) + "", (short) 4);
				}
				if(!AppConfig.getInstance().setConfigValue("rbeInactivityHour", String.valueOf(inactivityHour))) {
					AppConfig.getInstance().addConfigValue("rbeInactivityHour", String.valueOf(inactivityHour), (short) 2);
				}
				if(!AppConfig.getInstance().setConfigValue("rbeRecipient", request.getParameter("rbeRecipient"))) {
					AppConfig.getInstance().addConfigValue("rbeRecipient", request.getParameter("rbeRecipient"), (short) 1);
				}

				
				// The three values are persisted only after all of them have been set.
				AppConfig.getInstance().saveConfig();
				
				
				message.append("<li>Configuration saved</li>") ;
			} catch (Throwable e) {
				message.append("<li>").append(e.getMessage()).append("</li>");
			}
		}
		
		// Created optional error message block
		if(message.length() > 0) {
			// errorMessage carries both the saved confirmation and any failure text.
			request.setAttribute("errorMessage", message.toString());
		}

		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail"));
		request.setAttribute("rbeInactivityHour", AppConfig.getInstance().getStringValue("rbeInactivityHour", "24"));
		// Becomes the checkbox's checked attribute text, or empty.
		request.setAttribute("rbeEnabled", (AppConfig.getInstance().getBooleanValue("rbeEnabled") == true ? "checked='checked'" : ""));
		request.setAttribute("rbeRecipient", AppConfig.getInstance().getStringValue("rbeRecipient", ""));
		
		dispatchToJsp("ReportsHome.jsp");		
	}

	private void showReportForDate() {
		// Defaults to 5 days; a non-numeric d keeps the 5.
		int numDays = 5;
		if(request.getParameter("d") != null) {
			try {
				numDays = Integer.parseInt(request.getParameter("d"));
			} catch(NumberFormatException e) {
				// in  case of invalid parameter value
			}
		}
		
		DailyReporter instDailyReporter = new DailyReporter();
		
		List entriesWeNeed = BackupReporter.getInstance().listRecentReports(numDays);
		
		List logEntries = new ArrayList();
		for(int index = 0; index < entriesWeNeed.size(); index++) {
			// Each report file appends its access records to the one shared list.
			instDailyReporter.loadRecentAccessRecords((File)entriesWeNeed.get(index), logEntries);
		}
		
		request.setAttribute("logEntries", logEntries);
		request.setAttribute("numDays", String.valueOf(numDays));
		dispatchToJsp("ReportByDate.jsp");
	}

	
	
	// Returns the default user
	private String buildUserOptions(String loginEmail) {
		// Builds the option tags for the user drop-down and returns the first user's login as the
		// default.
		UserManager usersManager = UserManagerFactory.getInstance().createUserManager();
		List userList = usersManager.getAllUsers();
		if(userList == null || userList.size() == 0) {
			return null;
		}
		
		List options = new ArrayList(userList.size());
		String defaultUserId = null;
		StringBuffer optionTags = new StringBuffer();

		String selectedOption = null;
		for(int counter = 0; counter < userList.size(); counter++) {
			// Each tag's text starts the same way up to the full name, so sorting the whole
			// strings orders them by full name.
			String option = "<option sortingId=\"" + ((UserBean)userList.get(counter)).getFullName() + "\" value=\"" + ((UserBean)userList.get(counter)).getLogin() + "\">"
					+ ((UserBean)userList.get(counter)).getFullName() 
					+ " - " + ((UserBean)userList.get(counter)).getLogin() 
					+ "</option>";
			// The first user is the default. When no login was asked for, it also becomes the
			// selected entry and is kept out of the sorted list.
			if(counter == 0) {
				defaultUserId = ((UserBean)userList.get(counter)).getLogin();
				selectedOption = option;
				if(loginEmail == null) {
					continue;
				}
			}
			
			
			// The login is matched ignoring case. For users Ann, Bob and Cy with loginEmail "B@X"
			// matching Bob, the output is Bob first, then Ann and Cy sorted.
			if(loginEmail != null && ((UserBean)userList.get(counter)).getLogin().equalsIgnoreCase(loginEmail) ) {
				selectedOption = option;
			} else {
				options.add(option);
			}
		}
		

		// let's sort it, so that it can appear in a smarter manner
		Collections.sort(options);
		
		// The selected option is written first, so it shows as the drop-down's initial choice.
		if(selectedOption != null) {
			optionTags.append(selectedOption).append("\r\n");
		}
		
		for(int index = 0; index < options.size(); index++) {
			optionTags.append((String)options.get(index)).append("\r\n");
		}
		
		request.setAttribute("userOptions", optionTags.toString());
		
		return defaultUserId;
	}
}
