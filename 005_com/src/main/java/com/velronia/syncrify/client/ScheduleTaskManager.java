package com.velronia.syncrify.client;

import util.Tokenizer;
import com.velronia.crypto.FileUtils;
import logging.Logger;

import java.io.File;
import java.util.GregorianCalendar;

/**
 * Schedules profiles with the Windows Task Scheduler.
 * This class parses outputs returned by the WindowsTaskScheduler class
 */
public final class ScheduleTaskManager implements UserPrompt {

	@Override
	public boolean confirm(String profileName) {

		boolean status;

		String userDir = System.getProperty("user.dir");
		// Quoted so a profile name with spaces reaches the scheduled program as one argument.
		String pn = "\"" + profileName + ".syncrify" + "\"";

		String exeName = userDir + FileUtils.fileSeparator;
		File f = new File(exeName + "SyncrifyClient.exe");
		// Uses the native executable when it sits in the working directory, otherwise the command
		// script beside it.
		if (f.exists()) {
			exeName += "SyncrifyClient.exe";

		} else {
			exeName += "SyncrifyClient.cmd";
		}
		// The task is registered with the working directory as its start folder, so the relative
		// profile file name resolves there.
		status = WindowsTaskScheduler.getInstance().addTask(getTaskName(profileName), exeName, pn, userDir);

		if (!status) {
			Logger.log(Logger.ERROR, this, WindowsTaskScheduler.getInstance().getLastError());
		}

		return status;
	}
	
	
	@Override
	public boolean isConfirmed() {
		return true;
	}


	@Override
	public void showMessage(String profileName) {
		WindowsTaskScheduler.getInstance().editTask(getTaskName(profileName));
	}

	/**
	 * Delete the task of the given profile
	 * @param profileName name of the profile
	 */
	@Override
	public void showError(String profileName) {
		// Deletion and the existence check use the ".job" name, while add, edit and info use the
		// bare task name.
		boolean status = WindowsTaskScheduler.getInstance().deleteTask(getJobName(profileName));
		if (!status) {
			Logger.log(Logger.ERROR, this, "Unable to delete task " + profileName + ". " + WindowsTaskScheduler.getInstance().getLastError());
		}
	}


	/**
	 * This method returns information for the task of the given profile.
	 * @param profileName 
	 * @return task information, a message if no task exists, or an empty string on failure
	 */
	@Override
	public String prompt(String profileName) {

		StringBuffer sb = new StringBuffer();
		// When the native library is missing or no job exists, this message is returned instead of
		// an empty string.
		if (!isValid2(profileName)) {
			return "No schedule exist for the given task. Click the Add button to add a new schedule";
		}

		boolean status = WindowsTaskScheduler.getInstance().getTaskInfo(getTaskName(profileName));
		if (status) {

			// Windows line endings, since the text is shown as a block in the client.
			String eol = "\r\n";
			sb.append("Logon As: " + WindowsTaskScheduler.getInstance().getLogonAs() + eol);
			sb.append("Status:   " + WindowsTaskScheduler.getInstance().getStatus() + eol);
			sb.append("Last ran: "
					+ formatDate(WindowsTaskScheduler.getInstance().getLastRanAt()) + eol);
			sb.append("Next run: "
					+ formatDate(WindowsTaskScheduler.getInstance().getNextRunAt()) + eol);

		} else {
			Logger.log(Logger.ERROR, this, "Unable to fetch task information for the given profile: " + profileName);
		}
		return sb.toString();
	}
	
	
	// Parses a "-" separated date (year, month, day, hour, minute)
	private String formatDate(String s) {
		// Expects at least five fields; with fewer it logs and returns "Error".
		Tokenizer df = new Tokenizer(s, "-");
		if (df.getCount() < 5) {
			Logger.log(Logger.ERROR, this, "Unable to parse date returned for Schedule Task. " + s);
			return "Error";
		}

		// A zero year marks a time that has not happened, e.g. a task that never ran.
		if (df.get(0).equals("0")) {
			return "Never";
		}

		GregorianCalendar g = new GregorianCalendar();
		// The month field goes straight into Calendar.set, which counts months from zero; seconds
		// keep the current time's value, since the calendar starts from now.
		g.set(Integer.parseInt(df.get(0)), Integer.parseInt(df.get(1)),
				Integer.parseInt(df.get(2)), Integer.parseInt(df.get(3)),
				Integer.parseInt(df.get(4)));

		return FileUtils.formatDateTime(g.getTimeInMillis());
	}
	
	
	/**
	 * Return job name for a profile name
	 * @param profileName
	 * @return
	 */
	private String getJobName(String profileName) { 
		// e.g. profile "daily" gives "Syncrify_daily.job".
		return getTaskName(profileName) + ".job";
	}

	/**
	 * Return task name for a profile name, e.g. Syncrify_profile
	 * @param profileName
	 * @return
	 */
	private static String getTaskName(String profileName) {
		return "Syncrify_" + profileName;
	}



	/**
	 * Tests if the given profile is scheduled or not
	 * @param profileName
	 * @return
	 */
	public boolean isValid2(String profileName) {

		// Without the native library every scheduler call would fail, so this reports "not
		// scheduled".
		if (!WindowsTaskScheduler.getInstance().isValid() ) {
			Logger.log(Logger.ERROR, this, "Unable to load native library for Task Scheduler");
			return false;
		}
		boolean status = false;

		try {

			status = WindowsTaskScheduler.getInstance().taskExists(getJobName(profileName));

		} catch (UnsatisfiedLinkError ule) {
			Logger.log(Logger.ERROR, this, "Unable to locate taskExists method in SyncW32.dll - "
					+ ule.getMessage());
		}

		return status;
	}

}
