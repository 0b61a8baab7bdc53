package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TailReader;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.syncrify.bean.AccessLogHolderBeanByDate;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.common.DataDirectory;
import com.velronia.syncrify.dr.DrBackupManager;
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
 * Runs the daily maintenance tasks in a fixed order; see execute.
 */
public final class DailyReporter implements EndOfDayTask {

	/**
	 * Appends an HTML table of the given access records to the buffer.
	 */
	private static void appendTable(final StringBuffer sb, final List records) {
		// Table header
		sb.append("<table class='dataTable'>");
		// Seven columns. The empty-list row spans colspan 7, so both must change together. Rows
		// alternate, starting with "oddRow" at index 0.
		sb.append("<tr><th>User Login</th><th>Profile name</th><th>Date</th><th>Ran for</th><th>Transfer size</th><th>Total files</th><th>Errors</th></tr>");

		// If there are no records, show message.
		if (records.size() == 0) {
			sb.append("\r\n");
			sb.append("<tr>");
			sb.append("<td colspan='7' align='center'>").append("No records found").append("</td>");
			sb.append("</tr>");
		}

		for (int i = 0; i < records.size(); i++) {
			String clz = "evenRow";
			if (i % 2 == 0) {
				clz = "oddRow";
			}
			sb.append("\r\n");
			sb.append("<tr class='").append(clz).append("' >");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getUserEmail()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getProfileName()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getStartTimeString()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getRanFor()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getTotalBytesTransferredString()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getTotalFiles()).append("</td>");
			sb.append("<td>").append(((AccessLogHolderBeanByDate) records.get(i)).getTotalErrors()).append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
	}

	/**
	 * Deletes files in the temp folder that are older than eight hours.
	 */
	private static void deleteOldTempFiles() {
		// "temp" is resolved against the working directory, not the data directory.
		final File tempFolder = new File("temp");
		final File[] files = tempFolder.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// The age limit is 8 * 60 * 60 * 1000 = 28,800,000 ms. The 60L keeps the arithmetic in
			// long.
			if (files[i].lastModified() < (System.currentTimeMillis() - (8 * 60L * 60 * 1000))) {
				files[i].delete();
			}
		}
	}

	/**
	 * Users with no usable access.log entry get a placeholder whose start and end are -1. An empty
	 * pending set returns before sorting, leaving inactiveRecords untouched.
	 */
	public final void collectInactiveUsers(final Set pending, final List inactiveRecords) {

		if (pending.size() == 0) {
			return;
		}

		final Iterator ite = pending.iterator();
		while (ite.hasNext()) {
			final String login = (String) ite.next();

			AccessLogHolderBeanByDate abb = findLastAccessEntry(login);

			if (abb == null) {
				abb = new AccessLogHolderBeanByDate();
				abb.setEndTime(-1);
				abb.setStartTime(-1);
				abb.setUserEmail(login);
			}
			inactiveRecords.add(abb);
		}
		Collections.sort(inactiveRecords);
	}

	/**
	 * Find an entry in the access.log file that belongs to the user, whose email is
	 * given in the 'email'
	 * 
	 * @param email
	 *            - Email of the user, for which we are looking for the last entry
	 *            in the access.log file.
	 * @return The bean is returned if an entry for the given user is found. null
	 *         otherwise
	 */
	private AccessLogHolderBeanByDate findLastAccessEntry(final String email) {
		// A null holder means the login no longer exists.
		final UserManager um = UserManagerFactory.getInstance().createUserManager();
		final DefaultUserHolder dh = um.fetchUserHolder(email, null);
		if (dh == null) {
			// such a user no longer exists. Just return null
			return null;
		}
		final File folder = dh.getFullRepositoryPath();
		final File accessLog = new File(folder, "access.log");
		if (!accessLog.exists()) {
			return null;
		}

		final TailReader tailReader = new TailReader(accessLog.getAbsolutePath());
		final List accessList = new ArrayList(2);
		// Only the last five lines are read. Going from the end of the list, the first line that
		// parses is returned, and bad lines are logged and skipped.
		tailReader.tail(5, "", true, accessList);
		for (int i = accessList.size() - 1; i >= 0; i--) {
			try {
				return new AccessLogHolderBeanByDate((String) accessList.get(i), email);
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Remove a user from 'pending' users list, if his/her name indicates some
	 * activity during the last 'backupInactivity' hours.
	 */
	public final void removeRecentUsers(final File reportFile, final Set pending, final int backupInactivity) {

		final TailReader tailReader = new TailReader(reportFile.getAbsolutePath());
		final List accessList = new ArrayList(200);
		// Only the last 2000 lines of each report are seen, so activity earlier in a busy day is
		// missed.
		tailReader.tail(2000, "", true, accessList);
		for (int i = accessList.size() - 1; i >= 0; i--) {
			// Stops as soon as every pending user has been found active.
			if (pending.size() == 0) {
				return;
			}
			try {
				final AccessLogHolderBeanByDate aDate = new AccessLogHolderBeanByDate((String) accessList.get(i));
				final String login = aDate.getUserEmail();
				if (login == null) {
					continue;
				}
				// pending holds lower-cased logins, so the report login is lower-cased before the
				// lookup.
				final String lcLogin = login.toLowerCase();
				if (pending.contains(lcLogin)) {
					// For 24 hours the window is 86,400,000 ms. The long literal keeps the product
					// from overflowing int.
					if (aDate.getEndTime() > (System.currentTimeMillis() - (backupInactivity * 60L * 60 * 1000))) {
						pending.remove(lcLogin);
					}
				}
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
			}
		}
	}

	/**
	 * Read the last 2000 records from the backup report file and add them to the
	 * given list.
	 */
	public final void loadRecentAccessRecords(final File reportFile, final List activeRecords) {
		final TailReader tailReader = new TailReader(reportFile.getAbsolutePath());
		final List accessList = new ArrayList(200);
		tailReader.tail(2000, "", true, accessList);

		final UserManager um = UserManagerFactory.getInstance().createUserManager();

		for (int i = accessList.size() - 1; i >= 0; i--) {
			try {
				final AccessLogHolderBeanByDate aDate = new AccessLogHolderBeanByDate((String) accessList.get(i));
				BackupReporter.getInstance();
				// The date comes from the report file's name, not from the record.
				aDate.setReportDate(BackupReporter.getReportDate(reportFile));
				final DefaultUserHolder ah = um.fetchUserHolder(aDate.getUserEmail(),null);
				if (ah != null) {
					aDate.setUsersFullName(ah.getFullName());
				}
				activeRecords.add(aDate);
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.WARN, this, e.getMessage());
			}
		}
	}

	/**
	 * Runs the end-of-day maintenance tasks.
	 */
	@Override
	public final void execute() {
		LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "Creating config backups");
		final ConfigBackup cb = new ConfigBackup();
		cb.backup();

		LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "Cleaning log files");
		// Delete the dated Syncrify log files in the logs folder.
		try {
			final FileNameFilter fnf = new FileNameFilter(true);
			// Only dated names such as "Syncrify.2000-01-01.log" match. The path is joined without
			// a separator, so getDataDirectory must end with one.
			fnf.addInclude("Syncrify\\.[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log");
			final File[] fl = new File(DataDirectory.getInstance().getDataDirectory() + "logs").listFiles(fnf);
			if (fl != null) {
				for (int j = 0; j < fl.length; j++) {
					fl[j].delete();
				}
			}
		} catch (final Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}

		//Delete files under the /temp folder.
		LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "Cleaning temp files");
		deleteOldTempFiles();

		// Perform RBE, if enabled.
		if (AppConfig.getInstance().getBooleanValue("rbeEnabled")) {
			LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "Sending daily reports");
			sendInactivityReport();
		} else {
			LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "Daily reports are disabled.");
		}

		// Full DR backup, only on a DR master and once the configured interval has passed.
		if (!DrBackupManager.getInstance().isPrimaryServer()) {
			LoggingFW.log(LoggingFW.DEBUG, "DailyReporter", "This is not a DR-master. DR Backup skipped.");

		} else {
			final long tsForLastFullDRBackup = AppConfig.getInstance().getLongValue("tsForLastFullDRBackup", 0);
			final long DRFullBackupInterval = AppConfig.getInstance().getIntValue("DRFullBackupInterval", 24);
			// The configured hours less a ten-minute slack, so a daily run that starts a little
			// early still qualifies. The default of 24 gives 86,400,000 - 600,000 = 85,800,000 ms.
			final boolean nowTimeForFullDrBackup = (System.currentTimeMillis() - tsForLastFullDRBackup) > (DRFullBackupInterval * 60L * 60 * 1000) - 10 * 60 * 1000;
			if (nowTimeForFullDrBackup) {
				try {
					// The timestamp is saved before the backup starts, so a failed backup waits a
					// full interval. A false result means the key is absent, and it is added.
					final boolean success = AppConfig.getInstance().setConfigValue("tsForLastFullDRBackup", System.currentTimeMillis() + "");
					if (!success) {
						AppConfig.getInstance().addConfigValue("tsForLastFullDRBackup", System.currentTimeMillis() + "", ConfigHolder.CT_LONG);
					}
					AppConfig.getInstance().saveConfig();
				} catch (final InvalidInputException e) {
					LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
				}
				LoggingFW.log(LoggingFW.INFO, this, "Running a full DR backup...");
				final long startTime = System.currentTimeMillis();
				DrBackupManager.getInstance().backupToAllSlaves();

				LoggingFW.log(LoggingFW.INFO, this, "Full backup completed in " + GenericUtils.formatDuration(System.currentTimeMillis() - startTime));
			}
		}

		// Delete any temp files that are older than four days. The default is four but
		// it can be overridden via system property.
		TempFileManager.getInstance()
				.cleanupAsync(24L * 60 * 60 * 1000 * Integer.parseInt(System.getProperty("temp.cleanup.period", "4")));

		// Start UPnP handling in the background.
		new UpnpManager().startInBackground();		
	}

	/**
	 * Emails a report of the users that showed no backup activity during the
	 * last 'rbeInactivityHour' hours, together with the recent backup records.
	 * The hours are checked against the backup reports of the covered days. If
	 * the recipient of the reports is empty, admin's own email address is used.
	 * Nothing is sent on a DR slave.
	 * 
	 * @return false if the email could not be sent, true otherwise
	 */
	public final boolean sendInactivityReport() {

		// DR type 1 sends nothing but still reports success.
		if (DrBackupManager.getInstance().getDrType() == 1) {
			return true;
		}
		final int backupInactivity = AppConfig.getInstance().getIntValue("rbeInactivityHour", 24);
		// Adding one covers the day on which the window starts: 24 hours gives 2 reports, 36 gives
		// 2, and 48 gives 3.
		final List reports = BackupReporter.getInstance().listRecentReports((backupInactivity / 24) + 1);

		final UserManager um = UserManagerFactory.getInstance().createUserManager();
		final List users = um.getAllUsers();
		final List activeRecords = new ArrayList();

		final Set pending = new HashSet();

		for (int i = 0; i < users.size(); i++) {
			// Only active users with a login can appear as inactive.
			if (((UserBean) users.get(i)).isActive() && ((UserBean) users.get(i)).getLogin() != null) {
				pending.add(((UserBean) users.get(i)).getLogin().toLowerCase());
			}
		}

		for (int i = 0; i < reports.size(); i++) {
			// Each report prunes pending and also adds its records to the backup table.
			removeRecentUsers((File) reports.get(i), pending, backupInactivity);
			loadRecentAccessRecords((File) reports.get(i), activeRecords);
		}

		final List inactiveRecords = new ArrayList();
		collectInactiveUsers(pending, inactiveRecords);
		final String windowStart = GenericUtils.formatDateTime((System.currentTimeMillis() - backupInactivity * 60L * 60 * 1000));

		// Render email message.
		final StringBuffer sb = new StringBuffer();
		sb.append("<html><body>");
		sb.append("<style>\r\n");
		sb.append("table.dataTable{\r\n");
		sb.append("    border: 1px solid #999999;\r\n");
		sb.append("    width: 100%;\r\n");
		sb.append("    color: #333333; font-size: 12px; font-family: Arial, Tahoma, Verdana;\r\n");
		sb.append("}\r\n");
		sb.append("table.dataTable tr.oddRow{ background-color: #B2D2EA;} \r\n");
		sb.append("table.dataTable tr.evenRow{ background-color: #FFFFFF;} \r\n");
		sb.append("table.dataTable th{ background-color: #003C6B; color: white} \r\n");
		sb.append("body {\tcolor: #333333;\tfont-size: 12px; font-family: Arial, Tahoma, Verdana;}\r\n");
		sb.append("h1, h2, h3 {\tcolor: #003C6B;}\r\n");
		sb.append("</style>");
		sb.append("Displaying backup activity since ").append("<b>").append(windowStart).append("</b><br>");
		sb.append("Report generated on ").append("<b>").append(GenericUtils.getCurrentDateTimeString()).append("</b><br>");
		sb.append("<h1>").append("Inactivity Records").append("</h1>\r\n");
		appendTable(sb, inactiveRecords);
		sb.append("<h1>").append("Backup records").append("</h1>");
		appendTable(sb, activeRecords);
		sb.append("</body></html>");

		final String html = sb.toString();
		final String subject = "Syncrify Daily backup report - " + GenericUtils.getDateStamp();

		// A roundabout way of getting the rbe recipient address. If it's empty, get
		// admin's email address.
		String toRBE = AppConfig.getInstance().getStringValue("rbeRecipient");
		// A null or blank recipient falls back to adminEmail.
		if (toRBE == null || toRBE.trim().length() == 0) {
			toRBE = AppConfig.getInstance().getStringValue("adminEmail");
		}

		// TO, CC, BCC
		final EmailValidator mailer = AbstractPageHandler.getMailer("Syncrify Report");

		try {
			mailer.sendMail(toRBE, "", "", subject, html, true);
		} catch (final VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to send report via email. " + e.getMessage());
			return false;
		}
		return true;
	}

}
