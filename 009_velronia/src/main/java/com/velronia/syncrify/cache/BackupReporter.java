package com.velronia.syncrify.cache;

import com.velronia.commons.c.CsvReader;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class (singleton) is used for all date-based backup reporting and for
 * archiving client backup logs.
 */
public final class BackupReporter {

	/**
	 * Created lazily on the first getInstance call. The class keeps no per-instance state, so
	 * every caller shares the same static folders.
	 */
	private static BackupReporter instance = null;

	private BackupReporter() {
		super();
	}

	public static BackupReporter getInstance() {
		if (instance == null) {
			instance = new BackupReporter();
		}
		return instance;
	}

	/**
	 * The "Reports" folder can be set via system property as well. It provides a
	 * default location in the data folder.
	 */
	private static File getReportsDir() {
		final String dataFolder = StaticConfig.getInstance().getDataFolder();

		String reportsFolder;
		// An empty data folder yields a path relative to the working directory.
		if (dataFolder.length() == 0) {
			reportsFolder = "Reports";
		} else {
			reportsFolder = dataFolder + GenericUtils.FILE_SEPARATOR + "Reports";
		}
		// The system property replaces the whole path, data folder included.
		File retVal = new File(System.getProperty("syncrify.reports.dir", reportsFolder));
		// The folder is created on every lookup so callers can write into it directly. A failing
		// mkdirs is not reported here.
		if (!retVal.exists()) {
			retVal.mkdirs();
		}
		return retVal;
	}

	/**
	 * The "ClientBackupLogs" folder can be set via system property as well. It
	 * provides a default location in the data folder.
	 */
	public static File getClientBackupLogDir() {
		final String dataFolder = StaticConfig.getInstance().getDataFolder();

		String clientBackupLogs;
		if (dataFolder.length() == 0) {
			clientBackupLogs = "ClientBackupLogs";
		} else {
			clientBackupLogs = dataFolder + GenericUtils.FILE_SEPARATOR + "ClientBackupLogs";
		}
		// "syncrify.client.backup.log" overrides the whole path, just as the reports property
		// does.
		File retVal = new File(System.getProperty("syncrify.client.backup.log", clientBackupLogs));
		if (!retVal.exists()) {
			retVal.mkdirs();
		}
		return retVal;
	}

	/**
	 * Returns the folder holding the backup logs of the given login and profile.
	 * The folder is not created here.
	 */
	public final File getLogFile(final String login, final String profileName) {
		// login and profileName become two nested folder levels. Callers check the result with
		// isWithin before they use it.
		return new File(BackupReporter.getClientBackupLogDir(), login + GenericUtils.FILE_SEPARATOR + profileName);
	}

	public final String getLogSummaryHtml(final String login, final String profileName, final String name) {
		final StringBuffer sb = new StringBuffer();
		final File logDir = getLogFile(login, profileName);
		final File f = new File(logDir, name);
		// All three checks must pass. Because the paths are compared in canonical form, ".."
		// segments in login, profile or name cannot leave the client log folder. A message is
		// returned, not an exception.
		if (!isWithin(BackupReporter.getClientBackupLogDir(), logDir) || !isWithin(logDir, f) || !f.exists()) {
			return "File not found: " + f.getAbsolutePath();
		}
		try {
			final FileReader fr = new FileReader(f);
			final CsvReader cr = new CsvReader(fr, ',', '"', '*');
			String[] data = null;
			// Only rows with at least three columns and a first column of "6" are kept. The third
			// column of each such row becomes one HTML line. After a read error, the lines
			// gathered so far are still returned.
			while ((data = cr.readAll()) != null) {
				if (data.length >= 3) {
					if (data[0].equals("6")) {
						sb.append(data[2]).append("<br>\r\n");
					}
				}
			}
			cr.close();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read " + f.getAbsolutePath() + " - " + e.getMessage());
		}
		return sb.toString();
	}

	/**
	 * Returns the formatted date of a report file, taken from the first eight
	 * characters of its name.
	 */
	public static String getReportDate(final File f) {
		final String str = f.getName();
		// The 13 characters are the 8 of the date plus the 5 of ".srep", the form
		// listRecentReports looks for.
		if (str.length() != 13) {
			return "Unknown";
		}
		final String datePart = str.substring(0, 8);
		try {
			final Date d = GenericUtils.parseDate(datePart);
			return GenericUtils.formatDate(d.getTime());
		} catch (InvalidInputException e) {
			return "Error";
		}
	}

	/**
	 * Lists the existing report files of the last 'days' days.
	 */
	public final List listRecentReports(final int days) {
		// Index 0 is today and 1 is yesterday. Missing days are skipped, so the list is newest
		// first and may be shorter than days. A negative days makes the ArrayList constructor
		// throw.
		final List retVal = new ArrayList(days);
		final File dir = BackupReporter.getReportsDir();
		for (int i = 0; i < days; i++) {
			final File f = new File(dir, GenericUtils.getDateStringOffset(-i) + ".srep");
			if (f.exists()) {
				retVal.add(f);
			}
		}
		return retVal;
	}

	/**
	 * Returns a file that represents today's report, named after today's date
	 * with the .srep extension. The file is not guaranteed to exist.
	 */
	public final File getTodaysReportFile() {
		final File f = new File(BackupReporter.getReportsDir(), GenericUtils.getTodayString() + ".srep");
		LoggingFW.log(LoggingFW.DEBUG, "BackupReporter", "Report file: "
				+ f.getAbsolutePath());
		return f;
	}

	/**
	 * Archives a client's backup log. This method copies the given log file into
	 * the client's log folder and starts a separate thread to convert that to a
	 * CSV file.
	 * 
	 * @param userLogFile
	 *            - User's log file
	 * @param login
	 *            - Login ID, used as the name of the log folder.
	 * @param profileName
	 *            - Profile to which this backup record corresponds to.
	 * @param endTime
	 *            - Backup end time of the session this is corresponding to. It
	 *            becomes part of the archived file name.
	 * @return Name of the CSV file, or null if saving client logs is disabled.
	 */
	public final String archiveClientLog(final File userLogFile, final String login, final String profileName,
			final long endTime) {
		final AppConfig ac = AppConfig.getInstance();
		// Any value other than exactly "false" turns archiving on.
		if (ac.getStringValue("saveClientBackupLog", "false").equals("false")) {
			return null;
		}
		final File logDir = getLogFile(login, profileName);
		if (!isWithin(BackupReporter.getClientBackupLogDir(), logDir)) {
			LoggingFW.log(LoggingFW.ERROR, this, "Invalid log folder for login " + login + ", profile " + profileName);
			return null;
		}
		// The name has the form "<current millis>_<endTime>". The CSV name returned below is this
		// name plus ".csv".
		final File f = new File(logDir, System.currentTimeMillis() + "_" + endTime);
		// This creates the login and profile folders on the first archive.
		f.getParentFile().mkdirs();

		try {
			GenericUtils.copyFile(userLogFile, f);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy client log " + userLogFile + ". " + e.getMessage(), e);
			return null;
		}

		// Now create a separate thread to perform conversion.
		final Runnable clog = new ClientLogExporter(this, f);
		// The conversion runs after this method returns, so the returned CSV may not exist yet.
		final Thread t = new Thread(clog);
		t.start();

		return f.getName() + ".csv";
	}

	/**
	 * Returns true if the given file lies below the given base folder.
	 */
	private static boolean isWithin(final File base, final File f) {
		try {
			final String basePath = base.getCanonicalPath();
			final String path = f.getCanonicalPath();
			// The separator is appended so that a sibling such as "logs2" does not pass as lying
			// inside "logs". The base itself does not count as inside, and a failure to
			// canonicalise counts as outside.
			return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Appends the given string to the report of the current day. This method is
	 * synchronized, thus can be called from multiple threads.
	 */
	public final synchronized void appendReportLine(final String line) {
		// The file is resolved per call, so lines written after midnight go to the new day's file.
		// Errors are only logged, and the line is lost.
		try {
			final FileWriter fw = new FileWriter(getTodaysReportFile(), true);
			final PrintWriter pw = new PrintWriter(fw);
			pw.println(line);
			pw.close();
			fw.close();
		} catch (final Exception e) {
			LoggingFW.log(LoggingFW.ERROR, "BackupReporter", e.getMessage(), e);
		}
	}
}
