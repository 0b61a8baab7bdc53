/*
 * ScheduleHandler backed by the WindowsTaskScheduler singleton, where each profile maps to a task
 * named Syncrify_ plus the profile name and a job file with that name plus .job. validateSchedule
 * registers a task that runs the client executable with the quoted profile file as its argument.
 * getSchedule first checks that the job exists, then loads the task info and formats the login,
 * status, last run and next run into a text block. Failures from the scheduler are logged through
 * Logger2 and reported as false, an empty string or a default message, not thrown.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.GregorianCalendar;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.logging.Logger2;

public final class WindowsScheduleProvider implements ScheduleHandler {

	public final boolean validateSchedule(String profile) {
        File exe = null;
        String syncrifyExe = null;
        // user.dir is both the folder searched for the executable and the working folder passed to
        // addTask.
        String userDir = System.getProperty("user.dir");
        
        // The profile file name is wrapped in double quotes, so profile Home gives "Home.syncrify"
        // and a name with spaces stays a single argument.
        String properties = "\"" + profile + ".syncrify" + "\"";
        
        // If SyncrifyClient.exe exists, run it. If not, launch the BackupClient.exe
		if ((exe = new File(userDir, "SyncrifyClient.exe")).exists() == true) {
			syncrifyExe = exe.getAbsolutePath();
		}else if ((exe = new File(userDir, "BackupClient.exe")).exists() == true) {
			syncrifyExe = exe.getAbsolutePath();
		}else syncrifyExe = userDir + CommonUtils.FILE_SEPARATOR + System.getProperty("backup.client.exename", "SyncrifyClient.cmd");
		
		
        boolean success = WindowsTaskScheduler.getInstance().addTask(getTaskName(profile), syncrifyExe, properties, userDir);
		// On failure the scheduler's last error is logged, so callers learn the outcome only from
		// the returned flag.
		if(success == false){
			Logger2.log(Logger2.ERROR, this, WindowsTaskScheduler.getInstance().getLastError());
		}
		return success;
	}

	public final void setSchedule(String profile) {
		// Editing uses the bare task name, like adding.
		String error = WindowsTaskScheduler.getInstance().editTask(getTaskName(profile));
		// editTask reports failure as a non-null error string, while addTask and deleteTask report
		// it as false.
		if (error != null) {
			Logger2.log(Logger2.ERROR, this, error);
		}
	}

	private String formatTaskTime(String windowsTaskTime) {
	    // Expects at least five dash-separated numbers: year, month, day, hour and minute.
	    DigestUtils tokens = new DigestUtils(windowsTaskTime, "-");
	    if (tokens.size() < 5) {
	        Logger2.log(Logger2.ERROR, this, "Unable to parse date returned for Schedule Task. " + windowsTaskTime);
	        return "Error";
	     }
	    
	    // A year token of 0 means the task has never run; the remaining tokens are not checked in
	    // that case.
	    if (tokens.getToken(0).equals("0")) {
	        // Task has never been executed
	        return "Never";
	    }
	    // The month is one-based in the text and zero-based in GregorianCalendar, hence the minus
	    // one. Seconds and milliseconds keep the current time's values because set does not touch
	    // them, and a non-numeric token makes Integer.parseInt throw NumberFormatException.
	    GregorianCalendar gc = new GregorianCalendar();
        gc.set(Integer.parseInt(tokens.getToken(0)), 
                Integer.parseInt(tokens.getToken(1)) -1,
                Integer.parseInt(tokens.getToken(2)),
                Integer.parseInt(tokens.getToken(3)),
                Integer.parseInt(tokens.getToken(4)));
	    return CommonUtils.formatDateTime(gc.getTimeInMillis());
	}
	
	public final String getSchedule(String profile) {
	    // isScheduleRunning also returns false when the native library fails to load, so that case
	    // shows the default message too.
	    if (isScheduleRunning(profile) == false) {
	        return this.defaultScheduleMessage;
	    }
	    // The getters below take no task name and are only called after getTaskInfo succeeds for
	    // this profile.
	    if (WindowsTaskScheduler.getInstance().getTaskInfo(getTaskName(profile))) {
	        StringBuffer buf = new StringBuffer();
	        String eol = "\r\n";
	        // Builds four lines; each label is padded with padRight to width 10, followed by ": "
	        // and the value, and each line ends in \r\n.
	        buf.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_LOGIN"), 10, ' ')).append(": ").append(WindowsTaskScheduler.getInstance().getLogonAs()).append(eol);
            buf.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_STATUS"), 10, ' ')).append(": ").append(WindowsTaskScheduler.getInstance().getStatus()).append(eol);
            buf.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_LAST_RAN"), 10, ' ')).append(": ").append(formatTaskTime(WindowsTaskScheduler.getInstance().getLastRanAt())).append(eol);
            buf.append(CommonUtils.padRight(Messages.getInstance().getString("LBL_NEXT_RUN"), 10, ' ')).append(": ").append(formatTaskTime(WindowsTaskScheduler.getInstance().getNextRunAt())).append(eol);
            return buf.toString();
        }
	    
		Logger2.log(Logger2.ERROR, 
				this, 
				"Unable to fetch task information for the given profile: " + profile);
		// An empty string, rather than null or the default message, signals that the task info
		// could not be loaded.
		return "";
	}

    /**
     * The job name adds .job to the task name, so profile Home gives Syncrify_Home.job. Existence
     * checks and deletion use it, while add, edit and info calls use the bare task name.
     */
    private  String getJobName(String profile) {
        return getTaskName(profile) + ".job";
    }
    
    private static String getTaskName(String profile){
        return "Syncrify_" + profile;
    }
    public final boolean isScheduleEnabled() {
        // Always true, unlike NullScheduleProvider.
        return true;
    }

    public final void removeSchedule(String profile) {
        // Deletion goes by the .job file name.
        boolean b = WindowsTaskScheduler.getInstance().deleteTask(getJobName(profile));
        if (b == false) {
            Logger2.log(Logger2.ERROR, this, "Unable to delete task " + profile + ". " + WindowsTaskScheduler.getInstance().getLastError());
        }
    }

    public final boolean isScheduleRunning(String profile) {
        boolean running = false;
        // A failed library load is logged and reported as not running, so callers cannot tell it
        // apart from a missing task.
        if (WindowsTaskScheduler.getInstance().isValid() == false) {
            Logger2.log(Logger2.ERROR, this, "Unable to load native library for Task Scheduler");
            return false;
        }
        try {
            // An UnsatisfiedLinkError from taskExists is caught and logged, which leaves running
            // false.
            running = WindowsTaskScheduler.getInstance().taskExists(getJobName(profile));
        }catch(java.lang.UnsatisfiedLinkError ex) {
            Logger2.log(Logger2.ERROR, this, "Unable to locate taskExists method in SyncW32.dll - " + ex.getMessage());
        }
        return running;
    }

    /** The task scheduler gives the next run only as text (see getSchedule), so none is reported. */
    public final long getScheduleTime(String profile) {
        return -1;
    }

}
