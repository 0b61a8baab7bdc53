package com.velronia.syncrify.core;

import com.velronia.commons.csv.CsvReader;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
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
 * Singleton for the daily .srep report files and the per-user archive of client backup logs.
 */
public final class ReportManager {

	public static ReportManager getInstance() {
		if (_instance == null) {
			// Create the single ReportManager
			_instance = new ReportManager();
		}
		return _instance;
	}
	
	private ReportManager() {
		
	}
	
	private static File getReportsFolder() {
		// (1) Determine the Reports' folder
		String reports = "";
		// An empty data folder puts Reports in the working directory; the system property
		// syncrify.reports.dir overrides either choice.
		String s = StaticConfig.getInstance().getDataFolder();
		if (s.length() == 0) {
			reports = "Reports";
		} else {
			reports = s + GenericUtils.FILE_SEPARATOR + "Reports";
		}
		reports = System.getProperty("syncrify.reports.dir", reports);
		File folder = new File(reports);

		// (2) Make sure the folder exists
		if (folder.exists() == false) {
			// Folder not found; create it
			folder.mkdirs();
		}

		// (3) Return the File that points to the Reports folder 
		return folder;
	}
	
	public static File getClientBackupLogFolder() {
		// (1) Determine the client backup logs' folder
		String logBackup = "";
		String s = StaticConfig.getInstance().getDataFolder();
		if (s.length() == 0) {
			logBackup = "ClientBackupLogs";
		} else {
			logBackup = s + GenericUtils.FILE_SEPARATOR + "ClientBackupLogs";
		}
		logBackup = System.getProperty("syncrify.client.backup.log", logBackup);
		File folder = new File(logBackup);

		// (2) Make sure the folder exists
		if (folder.exists() == false) {
			// Folder not found; create it
			folder.mkdirs();
		}

		// (3) Return the File that points to the client backup logs folder 
		return folder;
	}
	
	
	/**
	 * Read all the messages for this session from the client backup log
	 * 
	 * @param userName
	 * @param profileName
	 * @param whichLog
	 * @return A string containing all the messages, one HTML line each
	 */	
	public final String readClientLogHtml(String userName, String profileName, String whichLog) {
		
		// Create the log path for the given user_name, profile_name
		// time stamp
		StringBuffer buffer = new StringBuffer();
		File logFolder = getClientBackupLogFolder();
		// userName, profileName and whichLog come from the caller; the canonical-path check below
		// rejects values such as ".." that would leave the log folder.
		File logPath = new File(logFolder, userName + GenericUtils.FILE_SEPARATOR + profileName + GenericUtils.FILE_SEPARATOR + whichLog);
		if (isInsideFolder(logFolder, logPath) == false || logPath.exists() == false) {
			return "File not found: " + logPath.getAbsolutePath();
		}
		
		// CSV Reader
		FileReader reader = null;
		CsvReader  csvReadr = null;
		try {
			reader = new FileReader(logPath);
			csvReadr = new CsvReader(reader, ',', '\"', '*');			
			String[] line;
			while ((line = csvReadr.readAll()) != null) {
				// Only rows with at least three fields whose first field is "6" are shown; the
				// third field is the message, escaped before it goes into the HTML.
				if (line.length >= 3 && line[0].equals("6")) {
					buffer.append(escapeHtml(line[2])).append("<br>\r\n");
				}
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to read " + logPath.getAbsolutePath() + " - " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Escapes the five HTML-significant characters so log text cannot inject markup; e.g. "a<b"
	 * becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Return the "date" associated with a report object
	 * 
	 * @param reportFile A given report file object
	 * @return The formatted date, "Unknown" or "Error"
	 */
	public static String getReportDate(File reportFile) {
		// Get the date portion; it should be first 8 characters, following by .srep
		String name = reportFile.getName();
		// Expects an 8-character day stamp followed by ".srep", 13 characters in all; any other
		// length gives "Unknown".
		if (name.length() != 13) {
			return "Unknown";
		}
		String date = name.substring(0, 8);
		try {
			Date dateObj = GenericUtils.parseDate(date);
			return GenericUtils.formatDate(dateObj.getTime());
		} catch (InvalidInputException e) {
			return "Error";
		}
	}
	
	
	public final List listRecentReports(int numDays) {
		List list = new ArrayList(numDays);
		File reportsFolder = getReportsFolder();
		for (int i = 0; i < numDays; i++) {
			// Offsets 0 to numDays-1 cover today and the days before it; days without a file are
			// skipped, so the list may be shorter than numDays.
			File reportFile = new File(reportsFolder, GenericUtils.getDayStamp(-i) + ".srep");
			if (reportFile.exists()) {
				list.add(reportFile);
			}
		}
		return list;
	}
	
	
	public final String archiveClientBackupLog(File sourceLog, String userName, String profileName, long sessionBytes) {
		
		// Do not proceed if we are not asked to save client backup
		if (AppConfig.getInstance().getStringValue("saveClientBackupLog", "false").equals("false")) {
			return null;
		}
		
		// Get the Log file
		File logBackFolder = getClientBackupLogFolder();
		// The file name is the current millis followed by the session bytes, so repeated sessions
		// of one profile get distinct names.
		File clientLog = new File(logBackFolder.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + userName + GenericUtils.FILE_SEPARATOR + profileName, System.currentTimeMillis() + "_" + sessionBytes);		
		if (isInsideFolder(logBackFolder, clientLog) == false) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client log path is outside of " + logBackFolder.getAbsolutePath());
			return null;
		}
		
		// Make sure the folder exists and copy the log to a new location
		clientLog.getParentFile().mkdirs();
		try {
			GenericUtils.copyFile(sourceLog, clientLog);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy the client log to " + clientLog.getAbsolutePath() + ". " + e.getMessage());
			return null;
		}
		
		// Export this client log to a CSV file!
		CsvExportTask task = new CsvExportTask(this, clientLog);
		Thread thread = new Thread(task);
		thread.start();
		
		// Return the name of the "target" file
		return clientLog.getName() + ".csv";
	}
	
	
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			// A trailing separator is added so that a sibling folder such as "Logs2" is not taken
			// to be inside "Logs".
			if (base.endsWith(File.separator) == false) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	
	// ---------------
	// Data Member(s)
	// ---------------
	private static ReportManager _instance = null;

	/**
	 * Synchronized so that concurrent appends to today's file do not interleave; the file is
	 * reopened in append mode for each line and created by the first write of the day.
	 */
	public final synchronized void appendReport(String line) {
		try {
			File reportFile = new File(getReportsFolder(), GenericUtils.getTodayStamp() + ".srep");
			LoggingFW.log(LoggingFW.DEBUG, "BackupReporter", "Report file: " + reportFile.getAbsolutePath());

			FileWriter fw = new FileWriter(reportFile, true);
			PrintWriter writer = new PrintWriter(fw);
			writer.println(line);
			writer.close();
			fw.close();
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, "BackupReporter", e.getMessage(), e);
		}
	}
	
}
