/*
 * Manages Windows Task Scheduler entries for backup profiles through the WindowsTaskScheduler
 * singleton: one method registers a task that starts the client with the profile file, others
 * delete or edit it, report whether it exists, and format or return its run times. Each task is
 * named Syncrify_ plus the profile name; the existence check and deletion use that name with .job
 * appended, while add, edit and info calls use it without. Reading details takes two steps:
 * getTaskInfo loads a task into the singleton, then its getters return that task's values.
 * Failures are written to ActivityLog, not thrown.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.GregorianCalendar;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;

/**
 * WindowsScheduleManager creates, edits, describes and deletes backup tasks 
 *
 */
public final class WindowsScheduleManager implements ScheduleHandler {
	
	/**
	 * Creates a new scheduled job for the profile
	 * @param profileName Profile for which job is created
	 */
	@Override
	public final boolean validateSchedule(String profileName) {
		
		// Windows key must begin with Syncrify_
		// Syncrify_profileName.job
		String workingDir = System.getProperty("user.dir");
		// For profile Home the task is Syncrify_Home.
		String taskName = taskNameFor(profileName);
		// Quoting keeps a profile name with spaces together as a single command-line argument; the
		// profile file extension is appended inside the quotes.
		String args = new StringBuilder("\"").append(profileName).append(ClientProfile.profileNameExt).append("\"").toString();
		String cmd;
		// The executable is looked up in the working directory: SyncrifyClient.exe first, then
		// BackupClient.exe; if neither exists, the backup.client.exename property (default
		// SyncrifyClient.cmd) is used without checking that it exists.
		File f = new File(workingDir, "SyncrifyClient.exe"); 
		if (f.exists()) {
			cmd = f.getAbsolutePath();
		} else {
			f = new File(workingDir, "BackupClient.exe");
			if (f.exists()) {
				cmd = f.getAbsolutePath();
			} else { 
				cmd = new StringBuilder(workingDir).append(CommonUtils.FILE_SEPARATOR).append(System.getProperty("backup.client.exename", "SyncrifyClient.cmd")).toString();
			}
		}

		boolean ok = WindowsTaskScheduler.getInstance().addTask(taskName, cmd, args, workingDir);
		
		// On failure the scheduler's last error text is logged and false is returned.
		if (ok == false) {
			ActivityLog.log(40000, this, WindowsTaskScheduler.getInstance().getLastError());
		}
		
		return ok;
	}
	
	/**
	 * Deletes the job entry for the profile
	 * @param profileName Name of the profile for which job needs to be deleted
	 */
	@Override
	public final void setSchedule(String profileName) {
		// Deletion is addressed by the .job name, e.g. Syncrify_Home.job, unlike the add, edit and
		// info calls.
		if (WindowsTaskScheduler.getInstance().deleteTask(this.jobFileName(profileName)) == false) {
			ActivityLog.log(40000, this, new StringBuilder("Unable to delete task ").append(profileName).append(". ").append(WindowsTaskScheduler.getInstance().getLastError()).toString());
		} 
	}
	
	/**
	 * Maps parseScheduleTime's results to text: any positive time is formatted, -1 becomes Never,
	 * and -2 (unparseable) or 0 becomes Error.
	 */
	private String formatRunTime(String lastRanAt) {
		long t = parseScheduleTime(lastRanAt);
		if (t > 0) {
			return CommonUtils.formatDateTime(t);
		} else if (t ==-1 ) {
			return "Never";
		} else {
			return "Error";
		}
	}

	private long parseScheduleTime(final String strTime) {
		// Expects at least five dash-separated numbers: year, month, day, hour, minute; any
		// further tokens are ignored.
		TokenList list = new TokenList(strTime, "-");
		if (list.size() < 5) {
			ActivityLog.log(40000, this, new StringBuilder("Unable to parse date returned for Schedule Task. ").append(strTime).toString());
			return -2; // Error
		} 
		
		// A leading year of 0 is taken to mean the task has never run.
		if (list.getValue(0).equals("0")) {
			return -1;
		}
		
		GregorianCalendar cal = new GregorianCalendar();
		// Calendar months are zero-based, hence the minus one; a non-numeric token makes parseInt
		// throw NumberFormatException.
		cal.set(Integer.parseInt(list.getValue(0)), Integer.parseInt(list.getValue(1)) - 1, Integer.parseInt(list.getValue(2)), Integer.parseInt(list.getValue(3)), Integer.parseInt(list.getValue(4)));
		return cal.getTimeInMillis();
	}

	@Override
	public final String getSchedule(String profileName) {

		// Existence is checked first so a profile without a task gets NO_TASK_MESSAGE instead of a
		// failed info lookup.
		if (this.isScheduleRunning(profileName) == false) {
			return NO_TASK_MESSAGE; // no task exists for this profile
		}

		// getTaskInfo must succeed before the getters below, which read the task it loaded into
		// the singleton.
		if (WindowsTaskScheduler.getInstance().getTaskInfo(taskNameFor(profileName))) {

			StringBuffer sB = new StringBuffer();
			String lineBreak = "\r\n";
			
			// Each label is padded with spaces to 10 characters so the colons line up; lines end
			// in CRLF.
			sB.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_LOGIN"), 10, ' ')).append(": ").append(WindowsTaskScheduler.getInstance().getLogonAs()).append(lineBreak);
			sB.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_STATUS"), 10, ' ')).append(": ").append(WindowsTaskScheduler.getInstance().getStatus()).append(lineBreak);
			sB.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_LAST_RAN"), 10, ' ')).append(": ")
			  .append(formatRunTime(WindowsTaskScheduler.getInstance().getLastRanAt()))
			  .append(lineBreak);
			sB.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_NEXT_RUN"), 10, ' ')).append(": ")
			  .append(formatRunTime(WindowsTaskScheduler.getInstance().getNextRunAt()))
			  .append(lineBreak);
			
			return sB.toString();
		} else {
			ActivityLog.log(40000, this, new StringBuilder("Unable to fetch task information for the given profile: ").append(profileName).toString());
			// An empty string, not NO_TASK_MESSAGE, means the task exists but its details could
			// not be read.
			return "";
		}
	}

	private String jobFileName(String profileName) {
		return new StringBuilder(taskNameFor(profileName)).append(".job").toString();
	}
	
	@Override
	public final long getNextRunTime(String profileName) {
		// Returns -1 both when the info lookup fails and when the task has never run, and -2 when
		// the time cannot be parsed.
		if (WindowsTaskScheduler.getInstance().getTaskInfo(taskNameFor(profileName))) {
			return parseScheduleTime(WindowsTaskScheduler.getInstance().getNextRunAt());
		} else {
			ActivityLog.log(40000, this, new StringBuilder("Unable to fetch task information for the given profile: ").append(profileName).toString());
			return -1;
		}
	}

	private static String taskNameFor(String profileName) {
		return new StringBuilder("Syncrify_").append(profileName).toString();
	}

	@Override
	public final boolean isScheduleEnabled() {
		// Always reports scheduling as available.
		return true;
	}

	@Override
	public final void removeSchedule(String profileName) {
		String error = null;
		// editTask returns null on success and an error text otherwise, which is logged.
		if ((error=WindowsTaskScheduler.getInstance().editTask(taskNameFor(profileName))) != null) {
			ActivityLog.log(40000, this, error);
		}
	}
	
	@Override
	public final boolean isScheduleRunning(String profileName) {
		// Without the native library loaded, no scheduler call is attempted and false is returned.
		if (WindowsTaskScheduler.getInstance().isValid() == false) {
			ActivityLog.log(40000, this, "Unable to load native library for Task Scheduler");
			return false;
		}
		boolean exists = false;
		try {
			exists = WindowsTaskScheduler.getInstance().taskExists(jobFileName(profileName));
		} catch (UnsatisfiedLinkError e) {
			ActivityLog.log(40000, this, new StringBuilder("Unable to locate taskExists method in SyncW32.dll - ").append(e.getMessage()).toString());
		}
		return exists;
	}
}
