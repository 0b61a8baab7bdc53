/*
 * ConfigStore backed by the native task scheduler wrapper. isValidProfile registers a task that
 * launches the client with the profile file as its argument. readValue reports a task's logon
 * account, status and run times, write opens the task for editing, and remove deletes it. Task
 * names add a fixed prefix to the profile name, and existence checks and deletion also add a .job
 * suffix. Failures are logged, not thrown.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.GregorianCalendar;

import com.velronia.crypto.FileUtils;
import util.Tokenizer;
import com.velronia.common.util.log.ErrorLogger;

public final class WindowsTaskSchedule implements ConfigStore {

	/**
	 * @param profile Name of the profile
	 */
	@Override
	public boolean isValidProfile(String profile) {
		String path = System.getProperty("user.dir");
		// Quoting the profile file name keeps a name that contains spaces as one argument.
		String p = "\"" + profile + ".syncrify" + "\"";
		String pathWithSeparator = path + FileUtils.fileSeparator;
		String command;
		// The launcher executable in the working directory is preferred. The command script is
		// used only when that executable is absent.
		if (new File(pathWithSeparator + "SyncrifyClient.exe").exists())  command = pathWithSeparator + "SyncrifyClient.exe";
		else{
			command = pathWithSeparator + "SyncrifyClient.cmd";
		}
		boolean result = WindowsTaskScheduler.getInstance().addTask(getTaskName(profile), command, p, path);

		if (!result)
			ErrorLogger.logError(ErrorLogger.ERROR, this, WindowsTaskScheduler.getInstance().getLastError());
		return result;
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public String readValue(String name) {
		if (!hasProperty(name)){
			return "No schedule exist for the given task. Click the Add button to add a new schedule";
		}
		
		// getTaskInfo fills the wrapper's fields, so the getters below are read only after it
		// returns true.
		if (WindowsTaskScheduler.getInstance().getTaskInfo(getTaskName(name))){
			StringBuffer s = new StringBuffer();
			String nl = "\r\n";
			s.append("Logon As: ").append(WindowsTaskScheduler.getInstance().getLogonAs()).append(nl);
			s.append("Status:   ").append(WindowsTaskScheduler.getInstance().getStatus()).append(nl);
			s.append("Last ran: ").append(formatDate(WindowsTaskScheduler.getInstance().getLastRanAt())).append(nl);
			s.append("Next run: ").append(formatDate(WindowsTaskScheduler.getInstance().getNextRunAt())).append(nl);
			return s.toString();
		} 
		ErrorLogger.logError(ErrorLogger.ERROR, this, "Unable to fetch task information for the given profile: " + name);
		return ("");
	}

	private String formatDate(String s) {
		Tokenizer mh = new Tokenizer(s, "-");
		// At least five dash-separated fields are required; fewer are logged and shown as Error.
		// They are passed in order to Calendar.set, and a first field of 0 yields Never.
		if (mh.getCount() < 5){
			ErrorLogger.logError(ErrorLogger.ERROR, this, "Unable to parse date returned for Schedule Task. " + s);
			return("Error");
		}
		if (mh.get(0).equals("0")){
			return("Never");
		}
		GregorianCalendar c = new GregorianCalendar();
		c.set(Integer.parseInt(mh.get(0)), Integer.parseInt(mh.get(1)), Integer.parseInt(mh.get(2)),
				Integer.parseInt(mh.get(3)), Integer.parseInt(mh.get(4)));
		return(FileUtils.formatDateTime(c.getTimeInMillis()));
	}

	@Override
	public void remove(String name) {
		// Deletion uses the .job name, while getTaskInfo and editTask use the bare task name.
		if (!WindowsTaskScheduler.getInstance().deleteTask(getJobName(name))){
			ErrorLogger.logError(ErrorLogger.ERROR, this, "Unable to delete task " + name + ". " + WindowsTaskScheduler.getInstance().getLastError());
		}
	}

	@Override
	public void write(String name) {
		WindowsTaskScheduler.getInstance().editTask(getTaskName(name));
	}

	private String getJobName(String profileName) {
		return getTaskName(profileName) + ".job";
	}

	private static String getTaskName(String profileName) {
		return "Syncrify_" + profileName;
	}
	
	public boolean hasProperty(String name) {
		// When the native library failed to load, no native method is called; the failure is
		// logged and the result is false.
		if (!WindowsTaskScheduler.getInstance().isValid()){
			ErrorLogger.logError(ErrorLogger.ERROR, this, "Unable to load native library for Task Scheduler");
			return false;
		}
		boolean result = false;
		try {
			result = WindowsTaskScheduler.getInstance().taskExists(getJobName(name));
		} catch(UnsatisfiedLinkError e) {
			ErrorLogger.logError(ErrorLogger.ERROR, this, 
					"Unable to locate taskExists method in SyncW32.dll - " + e.getMessage());
		}
		return (result);
	}
}
