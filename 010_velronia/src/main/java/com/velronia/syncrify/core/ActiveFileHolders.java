/*
 * Keeps one shared registry of running sync jobs, keyed by job number, together with the chunk
 * transfers each job's threads are receiving. startJob prunes stale jobs, builds a Job, runs the
 * start hook and registers the job. Per-file calls then look the job up by number, refresh its
 * activity time, and attach, find or drop transfers by thread name. endJob runs the end hook and
 * removes the job; when the user's record can be fetched, it also appends a summary line to that
 * user's access.log and the report manager. Unknown job numbers are logged and answered with a
 * default or null rather than an exception.
 */
package com.velronia.syncrify.core;

import app.sysutil.CommandExecutor;
import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.bean.AccessLogHolderBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Holds the running jobs and the files that are currently being received by the server from the client.
 */

public final class ActiveFileHolders {
	
	/**
	 * Created on the first getInstance call; all job lookups go through this one object, so every
	 * caller shares the same table.
	 */
	private static ActiveFileHolders instance = null;
	
	/**
	 * Maps job number to Job; startJob adds entries, and endJob or removeStaleJobs removes them.
	 */
	private Hashtable<Integer, Job> holders = new Hashtable<Integer, Job>();
	
	/**
	 * Counts jobs started since the registry was created; it is only ever incremented, so ending
	 * or pruning a job does not lower it.
	 */
	private int jobCount = 0;
	
	/**
	 * Written into every access log entry by endJob; it stays 0 until setInstanceNumber is called.
	 */
	private int instanceNumber;

	private ActiveFileHolders() {}

	/**
	 * Attaches the file to the job under the given thread name and stamps it with the sync token.
	 */
	public final void updateActiveFile(int jobNumber, String threadName, long syncToken, ChunkTransfer file) {
		Job job;
		// The token is stamped before the file is stored, so a later findActiveFile with the same
		// token matches it; for an unknown job the file is not stored at all.
		if ( (job = holders.get(new Integer(jobNumber))) != null) {
			file.setSyncToken(syncToken);
			job.setActiveFile(file, threadName);
			job.fileAdded();
		}
		else
			LoggingFW.log(LoggingFW.ERROR, this, "A holder was added without a valid JOB.");
	}
	
	public final Map getHolders() {
		// Returns the live table itself, so callers see later changes and any change they make
		// alters the registry.
		return holders;
	}
	
	public static ActiveFileHolders getInstance() {
		if (instance == null)
			instance = new ActiveFileHolders();
		return instance;
	}

	public final String getFileSeparator(int jobNumber) {
		Job job = holders.get(new Integer(jobNumber)); 
		if (job == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get the File Separator on the client.");
			// For an unknown job this falls back to the default separator, so callers never get
			// null here.
			return GenericUtils.FILE_SEPARATOR;
		} else {
			return job.getClientFileSeparator();
		}
		
	}
	
	/**
	 * Locates the active file of the given job and thread. Returns null if the job or the file is
	 * not found, or if the sync token does not match.
	 */
	public final ChunkTransfer findActiveFile(int jobNumber, String threadName, long syncToken, boolean throwExc) {
		Job job = holders.get(new Integer(jobNumber));
		if (job == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Invalid job number encountered: " + jobNumber  
						+ ", syncToken: " + syncToken);
			return null;							// The caller expects a null if the file is not found. 			
		}
		// The job's last activity time is refreshed before the file is checked, so a lookup that
		// then fails on file or token still counts as activity.
		touchJob(jobNumber);
		
		ChunkTransfer ans = job.getActiveFile(threadName);
		if (ans == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to locate active file. jobNumber: " + jobNumber
						+ ", thread name: " + threadName + ", syncToken: " + syncToken);
			return null;	
		}
		// A token mismatch, for example a stored 100 against a requested 101, is handled like a
		// missing file: it is logged and null is returned.
		if ( ans.getSyncToken() != syncToken) {
			LoggingFW.log(LoggingFW.ERROR, this, "SyncToken for the current file does not match");
			ans = null;
			return null;
		}
		return ans;
	}
	
	
	/**
	 * Builds a client label for the access log: null gives "Unknown"; a reverse lookup that yields
	 * a different name gives "name (ip)"; otherwise, or when resolution throws, the bare IP is
	 * returned.
	 */
	private static String resolveHostName(String ipAddress) {
		if (ipAddress == null)
			return "Unknown";
		
		try {
			InetAddress addr = InetAddress.getByName(ipAddress);
			String name = addr.getHostName();
			if ( name == null) {
				return ipAddress;
			} else if ( name.equals(ipAddress)) {
				return ipAddress;
			} else {
				return name + " (" + ipAddress + ")";
			}
		}
		catch (UnknownHostException e) {
			return ipAddress;
		}
	}
	
	/**
	 * Returns null when no job with this number is registered.
	 */
	public final Job getJob(int jobNumber) {
		return holders.get(new Integer(jobNumber));
	}
	
	/**
	 * Scans every job for the first that has not ended and whose user and profile both match,
	 * ignoring case; jobs with a null user or profile are skipped. With several matches, the one
	 * returned depends on Hashtable enumeration order; null means none matched.
	 */
	public final Job findJobByUserAndProfile(String user, String profile) {
		Enumeration<Job> enumeration = holders.elements();
		while (enumeration.hasMoreElements()) {
			Job job = enumeration.nextElement();
			if ( job.isEnded())
				continue;
			if (job.getUser() == null) 
				continue;
			if (job.getUser().equalsIgnoreCase(user)) {
				if ( job.getProfile() == null)
					continue;
				if ( job.getProfile().equalsIgnoreCase(profile))
					return job;				
			}
		}
		return null;
	}
	
	public final int getVersionsToKeep(int jobNumber) {
		Job job = holders.get(new Integer(jobNumber)); 
		if (job == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get number of versions to keep. Assuming 0.");
			// For an unknown job, zero versions to keep is assumed, as the log message states.
			return 0;
		} else {
			return job.getVersionsToKeep();
		}	
	}

	public final int getTimeZoneOffset(int jobNumber) {
		Job job = holders.get(new Integer(jobNumber)); 
		if (job == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Could not locate JobNumber " + jobNumber +
					" and therefore, could not get the time zone offset.");
			// For an unknown job the offset defaults to 0.
			return 0;
		} else {
			return job.getTimeZoneOffset();
		}	
	}

	public final int getJobCount() {
		return jobCount;
	}
	
	/**
	 * Runs the configured job hook script, if any, with the job details substituted into its command line.
	 * runType is true when the job starts and false when it ends.
	 */
	private void runJobHook(Job job, boolean runType, long fileCount, long byteCount, int jobID) {
		// An empty or all-blank jobHookScript setting turns the hook off entirely.
		String hookScript = AppConfig.getInstance().getStringValue("jobHookScript", "");
		if ( "".equals(hookScript.trim()))
			return;
		
		if ( job == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to call job hook. Job holder is null.");
			return;
		}
		
		// Spaces in the profile become underscores, e.g. "My Docs" becomes "My_Docs".
		String profile = GenericUtils.replace(job.getProfile(), " ", "_");
		
		// The setting is split on spaces, and placeholders are replaced in each token: "$EVENT"
		// becomes "true" at job start and "false" at job end. Null client values come out as the
		// text "null" because of the + "" concatenation.
		DelimitedString ds = new DelimitedString(hookScript, " ");
		String[] args = ds.getTokens();
		StringBuffer cmd = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			arg = GenericUtils.replace(arg, "$EVENT", String.valueOf(runType));
			arg = GenericUtils.replace(arg, "$CLIENT_IP", job.getClientIp() + "");
			arg = GenericUtils.replace(arg, "$CLIENT_BUILD_NO", job.getClientBuild() + "");
			arg = GenericUtils.replace(arg, "$PROFILE", profile);
			arg = GenericUtils.replace(arg, "$USER", job.getUser() + "");
			arg = GenericUtils.replace(arg, "$FILE_COUNT", String.valueOf(fileCount));
			arg = GenericUtils.replace(arg, "$BYTE_COUNT", String.valueOf(byteCount));
			arg = GenericUtils.replace(arg, "$JOB_ID", String.valueOf(jobID));
			args[i] = arg;
			if (i > 0)
				cmd.append(' ');
			cmd.append(arg);
		}
		// The joined string is used only in log messages; the command itself runs from the args
		// array.
		hookScript = cmd.toString();
		
		LoggingFW.log(LoggingFW.DEBUG, "ActiveFileHolders", "About to spawn: " + hookScript);
		CommandExecutor oexec = new CommandExecutor();
		// The first token is taken as the program path; if no file exists there, the hook is
		// skipped with a warning.
		File f = new File(args[0]);
		if ( f.exists() == false) {
			LoggingFW.log(LoggingFW.WARN, this, "Could not execute " + f.getAbsolutePath() + ". File not found.");
			return;
		}
			
		// The outcome is only logged; the job goes on whether the hook succeeded or not.
		if ( oexec.execute(args, null)) 
			LoggingFW.log(LoggingFW.DEBUG, this, "Executed hook successfully - " + hookScript);
		else
			LoggingFW.log(LoggingFW.ERROR, this, "Error executing hook - " + hookScript);
	}
	
	/**
	 * The end hook runs before the job is removed, using the job's file count and the caller's
	 * byte total. The job is removed even when no user record is found, but in that case no access
	 * log line is written.
	 */
	public final void endJob(int jobNumber, long totalBytes, String userid, String profile) {
		Job holder;
		if ( (holder = holders.get(new Integer(jobNumber))) != null) {
			// The file count is read from the holder before it is taken out of the table.
			int totalFiles = holder.getTotalFiles();
			
			runJobHook(holder, false, totalFiles, totalBytes, jobNumber);

			holders.remove(new Integer(jobNumber));
			UserManager um = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder dh = um.fetchUserHolder(userid, null);
			if ( dh == null) 
				return;
			
			AccessLogHolderBean bean = new AccessLogHolderBean();
			bean.setCurrentInstanceNumber(instanceNumber);
			bean.setEndTime(System.currentTimeMillis());
			bean.setJobNumber(jobNumber);
			bean.setProfileName(profile);
			bean.setStartTime(holder.getStartTime());
			bean.setTotalBytesTransferred(totalBytes);
			bean.setTotalFiles(totalFiles);
			bean.setClientVersion(holder.getClientBuild() + "");
			// getHostName can trigger a reverse DNS lookup, so this step may block endJob while
			// the name resolves.
			bean.setClientIP(resolveHostName(holder.getClientIp()));
			bean.setTotalErrors(holder.getTotalErrors());
			bean.setCsvFileName(holder.getCsvFileName());
	
			writeAccessLog(dh, bean.printLog());
			
		} else {
			// Nothing is run or logged to access.log for a job number that was never started or
			// was already removed.
			LoggingFW.log(LoggingFW.WARN, this, "A job number (" + jobNumber + ") ended without starting.");
		}
	}

	/**
	 * Registers a new job after removing stale ones.
	 */
	public final void startJob(int job, int type, 
							 String user, 
							 String syncToken, 
							 int chunkTxSize,
							 String profile, 
							 String machineDesc, 
							 String clientFileSep,
							 int tzOffset,
							 int versionsToKeep,
							 long fileSizeThreshold,
							 long fileCountThreshold,
							 boolean retainDeletedFiles,
							 int serverBuild,
							 int serverForThreads,
							 int maxRetries,
							 String csvFileName
							 ) {
		// Stale jobs are pruned on every start with a limit of 5 passed to isStale; the report
		// string is discarded here.
		removeStaleJobs();
		Job holder = new Job();
		holder.setStartTime(System.currentTimeMillis());
		holder.setUser(user);
		holder.setChunkTxSize(chunkTxSize);
		holder.setProfile(profile);
		holder.setType(type);
		holder.setMachineDesc(machineDesc);
		holder.setLastActivity(System.currentTimeMillis());
		holder.setTimeZoneOffset(tzOffset);
		holder.setVersionsToKeep(versionsToKeep);
		holder.setFileSizeThreshold(fileSizeThreshold);
		holder.setFileCountThreshold(fileCountThreshold);
		holder.setRetainDeletedFiles(retainDeletedFiles);
		holder.setStatus("Job started at: " + GenericUtils.getDateTime());
		holder.setServerBuild(serverBuild);
		holder.setClientFileSeparator(clientFileSep);
		holder.setServerForThreads(serverForThreads);
		holder.setMaxRetries(maxRetries);
		holder.setCsvFileName(csvFileName);
		// The start hook runs before the job enters the table, with zero files and bytes; it
		// receives the holder directly, so it does not need the job to be registered yet.
		runJobHook(holder, true, 0, 0, job);

		
		// A job number already in the table is overwritten by the new job, and jobCount still goes
		// up.
		holders.put(new Integer(job), holder);
		jobCount++;
	}
		
	public final void removeActiveFile(int jobNumber, String threadName) {
		// While RetainActiveFilesUntilJobCompletion is true, transfers are never removed one by
		// one; they stay with the job until the job itself is removed.
		if (AppConfig.getInstance().getBooleanValue("RetainActiveFilesUntilJobCompletion") == true) 
			return;
		
		LoggingFW.log(LoggingFW.DEBUG, this, "Removing holder for " + threadName);
		Job job;
		if ( (job = holders.get(new Integer(jobNumber))) == null) {
			// If the job is null (i.e. has been removed by endJob() then return. We don't want any
			// NullPointerExceptions.
			return;
		}
		job.removeActiveFile(threadName);
	}
	
	/**
	 * Removes stale jobs and returns a text report of what was removed.
	 */
	public final String removeStaleJobs() {
		// Candidates are collected in a first pass and removed in a second, so the table is not
		// changed while its key enumeration is being walked.
		final String nl = "\r\n";
		StringBuffer ans = new StringBuffer(1024);
		Enumeration<Integer> e = holders.keys();
		List<Integer> toBeRemoved = new ArrayList<Integer>();
		
		Integer jobNumber;
		Job job;
		while( e.hasMoreElements()) {
			jobNumber = e.nextElement();
			if ( (job = holders.get(jobNumber)) != null)
				if ( job.isStale(5)) 
					toBeRemoved.add(jobNumber);
		}
		
		for(int i=0; i< toBeRemoved.size(); i++) {
			// Each candidate is fetched again, so a job removed elsewhere between the two passes
			// is skipped and not reported.
			if ((job = holders.get(toBeRemoved.get(i))) != null) {
				ans.append("Removing job number: ").append(toBeRemoved.get(i)).append(nl);
				ans.append("--------------------").append(nl);
				ans.append(job.toString()).append(nl);
				LoggingFW.log(LoggingFW.INFO, this, "Removing stale job: " + job.toString());
				holders.remove(toBeRemoved.get(i));
			}
		}
		// An empty report is replaced by a fixed "No stale jobs found." line.
		if ( ans.length() == 0)
			ans.append("No stale jobs found.").append(nl);

		return ans.toString();
	}

	/**
	 * Sets the instance number that is recorded in the access log.
	 */
	public final void setInstanceNumber(int number) {
		instanceNumber = number;
	}
	
	public final void updateJobBytes(int jobNumber, long size) {
		Job holder;
		if ( (holder = holders.get(new Integer(jobNumber))) != null) {
			// Bytes reported for an unknown job are dropped without any log entry.
			holder.addBytesTransferred(size);
		}
	}
	
	public final void touchJob(int jobNumber) {
		Job holder;
		if ( (holder = holders.get(new Integer(jobNumber))) != null) {
			// Updates the time that startJob first set; an unknown job number is ignored.
			holder.setLastActivity(System.currentTimeMillis());
		}
	}

	/**
	 * Synchronized on the single registry, so lines from jobs ending at the same time are appended
	 * one after another. FileWriter in append mode creates access.log if it is missing. The report
	 * line, prefixed with the login and a pipe, is appended even when the file write failed.
	 */
	private synchronized void writeAccessLog(DefaultUserHolder holder, String line) {
		File repositoryPath = holder.getFullRepositoryPath();
		File f = new File(repositoryPath, "access.log");

		try {
			FileWriter fw = new FileWriter(f, true);
			PrintWriter pw = new PrintWriter(fw);
			pw.println(line);
			pw.close();
			fw.close();
		}
		catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to write log to " + f.getAbsolutePath() +
					" - " + e.getMessage());
		}
		ReportManager.getInstance().appendReport( holder.getLogin() + "|" + line);
	}
	
}
