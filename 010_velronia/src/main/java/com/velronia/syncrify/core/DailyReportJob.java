package com.velronia.syncrify.core;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.AccessLogReader;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.syncrify.bean.AccessLogHolderBeanByDate;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * End-of-day job: backs up the config folder, deletes dated Syncrify logs, and emails the activity
 * report when rbeEnabled is set.
 */
public final class DailyReportJob implements EndOfDayTask {

	private static void appendActivityTable(StringBuffer report, List logRecords) {
		
		// Every table has six columns; the colspan of the empty row must change if a column is
		// added.
		report.append("<table class='dataTable'><tr><th>User Login</th><th>Profile name</th><th>Date</th><th>Ran for</th><th>Transfer size</th><th>Total files</th></tr>");
		
		if (logRecords.size() == 0) {
			report.append("\r\n");
			report.append("<tr>");
			report.append("<td colspan='6' align='center'>No records found</td>");
			report.append("</tr>");
		}
		for (int i = 0; i < logRecords.size(); i++) {
			String rowType;
			// Index 0 is the first row shown, hence "oddRow" for even i.
			if ((i % 2) == 0) {
				rowType = "oddRow";
			} else {
				rowType = "evenRow";
			}
			report.append("\r\n");
			report.append("<tr class='").append(rowType).append("' >");
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getUserEmail()).append("</td>");	// USER
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getProfileName()).append("</td>");	// Profile
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getStartTimeString()).append("</td>");	// Date
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getRanFor()).append("</td>");	// Ran for
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getTotalBytesTransferredString()).append("</td>");	// Transfer size
			report.append("<td>").append(((AccessLogHolderBeanByDate)logRecords.get(i)).getTotalFiles()).append("</td>");	// Total files
			report.append("</tr>");
	}
		report.append("</table>");
		
	}
	
	/**
	 * Adds a record with the last access of every given user to the list
	 * @param ids logins of the inactive users
	 * @param list receives the records, sorted
	 */
	public final void addInactiveUsers(Set ids, List list) {
		// If there is nothing left in the IDs set, all users have backed up recently
		if (ids.size() == 0) {
			return;
		}
		
		// Add all the IDs in the "list" of inactive users. In order to do so, you need
		// to find their "last access".
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			String email = (String)iter.next();
			AccessLogHolderBeanByDate beanDate = findLastAccess(email);
			if (beanDate == null) {
				beanDate = new AccessLogHolderBeanByDate();
				beanDate.setEndTime(-1);
				beanDate.setStartTime(-1);
				beanDate.setUserEmail(email);
			}
			list.add(beanDate);
		}
		
		// Sort them so that the most recent one is at the top
		Collections.sort(list);
	}
	
	/**
	 * Finds the last access record of a user in the user's access log
	 * @param email
	 * @return the last readable record, or null
	 */
	private AccessLogHolderBeanByDate findLastAccess(String email) {
		
		// Find the user information
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = userManager.fetchUserHolder(email, null);
		
		// If we cannot find the user, return a null
		if (userHolder == null) {
			return null;
		}
		
		// Find the log file
		File cacheLogFile = userHolder.getFullRepositoryPath();
		File accessLogFile=new File(cacheLogFile,"access.log");
		if (accessLogFile.exists() == false) {
			return null;
		} 
		
		// Access Log File
		AccessLogReader reader = new AccessLogReader(accessLogFile.getAbsolutePath());
		List beans = new ArrayList(2);
		reader.readLines(5, "", true, beans);
		// Walks the lines from the end and returns the first that parses, logging and skipping
		// malformed ones.
		for (int i = beans.size() - 1; i >= 0; i--) {
			AccessLogHolderBeanByDate date = null;
			try {
				date = new AccessLogHolderBeanByDate((String)beans.get(i), email);
				return date;
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this,  e.getMessage());
			}
		}
		return null;
	}
	
	
	/**
	 * Removes users from the set that have a record in the report within the given hours
	 * @param reportFile
	 * @param allActives
	 * @param inActiveHours
	 */
	public final void removeRecentlyActive(File reportFile, Set allActives, int inActiveHours) {
		// Go thru all the records in the list and determine if it corresponds to a given user
		AccessLogReader reader = new AccessLogReader(reportFile.getAbsolutePath());
		List beans = new ArrayList(200);
		reader.readLines(2000, "", true, beans);
				
		// Stops early once every active user has been matched, since nothing more can be removed.
		for (int i = beans.size() - 1; i >= 0 && allActives.size() != 0; i--) {
			AccessLogHolderBeanByDate date = null;
			try {
				date = new AccessLogHolderBeanByDate((String)beans.get(i));
				// Remove recently seen users from the set, so that only inactive ones are left
				if (allActives.contains(date.getUserEmail())) {	// See if this is someone "active"
					// The window reaches inActiveHours back from now; e.g. 24 hours is 86,400,000
					// ms, and only end times inside it count as recent.
					if (date.getEndTime() > System.currentTimeMillis() - 3600000L * inActiveHours) {
						allActives.remove(date.getUserEmail());
					}
				}
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this,  e.getMessage());
			}
		}
	}
	

	/**
	 * Adds all records of the report to the list
	 * @param reportFile
	 * @param list
	 */
	public final void collectAccessRecords(File reportFile, List list) {
		// Go thru all the records in the list and determine if it corresponds to a given user
		AccessLogReader reader = new AccessLogReader(reportFile.getAbsolutePath());
		List beans = new ArrayList(200);
		reader.readLines(2000, "", true, beans);
				
		for (int i = beans.size() - 1; i >= 0; i--) {
			AccessLogHolderBeanByDate date = null;
			try {
				date = new AccessLogHolderBeanByDate((String)beans.get(i));
				// Each record is tagged with the date taken from its report file name.
				date.setReportDate(ReportManager.getInstance().getReportDate(reportFile));
				list.add(date);
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this,  e.getMessage());
			}
		}
	}
	
	
	private void backupConfigFile() {
		ConfigFolderBackup backup = new ConfigFolderBackup();
		backup.backupConfigFolder();
	}
	
	private void cleanOldLogFiles() {
		FileNameFilter filter = new FileNameFilter(true);
		// Only daily files named like Syncrify.yyyy-MM-dd.log match; other files in logs are kept.
		filter.addInclude("Syncrify\\.[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log");
		File allLogs = new File("logs");
		File logs[] = allLogs.listFiles(filter);
		for (int i = 0; i < logs.length; i++) {
			logs[i].delete();
		}
	}
	
	@Override
	public final void execute() {
		// Backup and cleanup run every night; only the email depends on rbeEnabled.
		backupConfigFile();
		cleanOldLogFiles();
		
		if (AppConfig.getInstance().getBooleanValue("rbeEnabled")) {
			sendDailyReport();	
		}
		
	}
	
	
	/**
	 * Builds the backup activity report and sends it via email
	 * @return <code>true</code> if the email was sent
	 */
	public final boolean sendDailyReport() {
		
		// Read the reports covering the inactivity period
		int inactivityHour = (int)AppConfig.getInstance().getLongValue("rbeInactivityHour", 24);
		// One report per day plus one more, so part-days are covered; e.g. 24 or 36 hours both
		// read 2 daily reports, today and the day before.
		List reportFiles = ReportManager.getInstance().listRecentReports((inactivityHour / 24) + 1);
		
		// Go thru the list of all the users, and make a list of who is/are actually
		// "ACTIVE"
		UserManager manager = UserManagerFactory.getInstance().createUserManager();
		List allUsers = manager.getAllUsers();
		List records = new ArrayList();
		Set nightResults = new HashSet();
				
		// Compile the list of all active IDs
		for (int i = 0; i < allUsers.size(); i++) {
			// Only users flagged active are candidates for the inactivity section.
			if (((UserBean)allUsers.get(i)).isActive()) {
				nightResults.add(((UserBean)allUsers.get(i)).getLogin());
			}
		}
				
		// Go thru each recent report
		for (int i = 0; i < reportFiles.size(); i++) {
			// Remove those user IDs from "nightResults" that have been appearing recently
			removeRecentlyActive((File)reportFiles.get(i), nightResults, inactivityHour);
			
			// Collect records from this report
			collectAccessRecords((File)reportFiles.get(i), records);
		}
		
		// Find users that have not been heard from in the inactivity period, and add
		// them to the report
		List inactiveList = new ArrayList();
		addInactiveUsers(nightResults, inactiveList);
		
		// Prepare for HTML table
		String sinceDate = GenericUtils.formatDateTime(System.currentTimeMillis() - inactivityHour * 3600000L);
		StringBuffer report = new StringBuffer();
		report.append("<html><body>");
		
		report.append("<style>\r\n").
			append("table.dataTable{\r\n").
			append("    border: 1px solid #999999;\r\n").
			append("    width: 100%;\r\n").
			append("    color: #333333; font-size: 12px; font-family: Arial, Tahoma, Verdana;\r\n").
			append("}\r\n").
			append("table.dataTable tr.oddRow{ background-color: #B2D2EA;} \r\n").
			append("table.dataTable tr.evenRow{ background-color: #FFFFFF;} \r\n").
			append("table.dataTable th{ background-color: #003C6B; color: white} \r\n").
			append("body {").append("\tcolor: #333333;").append("\tfont-size: 12px; font-family: Arial, Tahoma, Verdana;}\r\n").
			append("h1, h2, h3 {").append("\tcolor: #003C6B;}\r\n").
			append("</style>");
		
		report.append("Displaying backup activity since <b>" + sinceDate + "</b><br>");
		report.append("Report generated on <b>").append(GenericUtils.getCurrentDateTime()).append("</b><br>");
		
		
		// Daily Report - Inactivity Section
		report.append("<h1>Inactivity Records</h1>\r\n");
		appendActivityTable(report, inactiveList);

		// Daily Report - Activity Section
		report.append("<h1>Backup records</h1>");
		appendActivityTable(report, records);
		
		report.append("</body></html>");
		String content = report.toString();
		
		// Time to send the email
		String subject = "Syncrify Daily backup report - " + RegexUtil.getHostName2(false);
		
		// Who should we address to?
		String toAddress = AppConfig.getInstance().getStringValue("rbeRecipient");
		// An empty rbeRecipient falls back to adminEmail.
		if (toAddress == null || toAddress.trim().length() == 0) {
			toAddress = AppConfig.getInstance().getStringValue("adminEmail");
		}
		EmailValidator mailer = AbstractPageHandler.getMailer("Syncrify Report");
		try {
			mailer.sendMail(toAddress, "", "", subject, content, true);
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to send report via email. " + e.getMessage());
			return false;
		}		
		return true;
	}

	
}
