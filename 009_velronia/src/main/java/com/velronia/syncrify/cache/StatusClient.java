/*
 * Serves an interactive text console on one socket connection. processCommands prints the status
 * report first, then reads one line at a time and passes each command to a report or admin method,
 * writing CRLF-terminated text back to the same stream. The report methods read singleton
 * registries (jobs, DR backup and monitor, task scheduler, connection pool, sessions), and most
 * build the whole text in a buffer before one write. The clh, restart and terminate commands act
 * only when getRemoteAddress is non-null and RegexUtil.isLocalAddress accepts it. The mcr command
 * opens nested menus that read from the same reader until they return.
 */
package com.velronia.syncrify.cache;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.d.StatusConnection;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.database.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.sradef.util.DefaultSessionListener;
import com.velronia.sradef.util.EndOfDayTasks;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.ActiveClientBean;
import com.velronia.syncrify.clientadmin.ClientPingManager;
import com.velronia.syncrify.clientadmin.ManagedClientRegistry;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.dr.DrJob;
import com.velronia.syncrify.dr.DrMonitor;
import com.velronia.syncrify.dr.DrMonitorEntry;
import com.velronia.syncrify.ping.FileSnapshot;
import com.velronia.syncrify.server.AdminRequestHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Command line console to manage the server. Instances are created by StatusServer#createSession.
 */
public final class StatusClient extends StatusConnection {

	/**
	 * @param socket
	 *            Console's connection
	 */
	StatusClient(Socket socket) {
		super(socket);
	}

	/**
	 * Numbers the active DR folders from 1 in iterator order, one per line; with no folders only
	 * the header line is written.
	 */
	private static void printDrFolders(OutputStream out) throws IOException {
		Iterator<DrJob> folders = DrBackupManager.getInstance().getActiveFolders();

		out.write("Printing information about DR-Folders\r\n".getBytes());
		DrJob job;
		int count = 0;
		while (folders.hasNext()) {
			count++;
			job = folders.next();
			out.write((count + " - " + job.toString() + "\r\n").getBytes());
		}
		out.flush();
	}

	/**
	 * Walks the pending queue forward only, numbering each job from 1 in the same format as
	 * printDrFolders.
	 */
	private static void printDrQueue(OutputStream out) throws IOException {
		ListIterator<DrJob> jobs = DrBackupManager.getInstance().getPendingJobs();

		out.write("Printing information about DR-Queue\r\n".getBytes());
		DrJob job;
		int count = 0;
		while (jobs.hasNext()) {
			count++;
			job = jobs.next();

			out.write((count + " - " + job.toString() + "\r\n").getBytes());
		}
		out.flush();
	}

	/**
	 * Lists each monitored entry, then a footer comparing the listed count with getLastId as the
	 * total. The footer has no trailing CRLF and nothing is flushed here; the next prompt write in
	 * processCommands flushes it.
	 */
	private static void printActiveDrFiles(OutputStream out) throws IOException {
		Iterator<DrMonitorEntry> drMonitoredFiles = DrMonitor.getInstance().getMonitoredFiles();
		DrMonitorEntry entry;
		int count = 0;
		out.write("Printing active files for DR operation.\r\n".getBytes());
		while (drMonitoredFiles.hasNext()) {
			count++;
			entry = drMonitoredFiles.next();
			out.write((count + " " + entry.toString() + "\r\n").getBytes());
		}

		out.write(("\r\n\r\n" + "-------------------------\r\n" + "Active files: " + count + "\r\n" +
				   "Total files: " + DrMonitor.getInstance().getLastId() + "\r\n" + 
				   "-------------------------").getBytes());
	}

	/**
	 * Writes one detailed block per job. A write failure is logged instead of thrown, so the
	 * command loop keeps running.
	 */
	private void printJobs(OutputStream out) {		
		StringBuffer sb = new StringBuffer(512);
		String newLine = "\r\n";
		sb.append("--------- JOBS ------------").append(newLine);
		int count = 0;
		Map<Integer, JobDataHolder> jobMap = JobRegistry.getInstance().getJobs();
		Iterator<Integer> it = jobMap.keySet().iterator();
		JobDataHolder job;
		Integer i;
		while (it.hasNext()) {
			i = it.next();
			job = jobMap.get(i);
			// Null map values are skipped and not counted, so a map holding only null values still
			// prints the "No jobs are running" line.
			if (job != null) {
				count++;
				sb.append("           Job #: ").append(i).append(newLine);
				sb.append("       Client IP: ").append(job.getClientIp()).append(newLine);
				sb.append("      Started on: ").append(GenericUtils.formatDateTime(job.getStartTime())).append(newLine);
				sb.append("Last activity on: ").append(GenericUtils.formatDateTime(job.getLastActivityTime())).append(newLine);
				sb.append("    Percent done: ").append(job.getPercentComplete()).append(newLine);
				sb.append("Top-level folder: ").append(job.getSourceDir()).append(newLine);
				sb.append("     Total files: ").append(job.getTotalFiles()).append(newLine);
				sb.append(" Completed files: ").append(job.getCompletedFiles()).append(newLine);
				sb.append("      User email: ").append(job.getUserEmail()).append(newLine);
				sb.append("    Profile name: ").append(job.getProfileName()).append(newLine);
				sb.append("Client build num: ").append(job.getClientBuild()).append(newLine);
				sb.append("         Message: ").append(job.getLastStatus()).append(newLine);
				sb.append("-----------------   ---------------------------------------------").append(newLine);
			}
		}

		if (count == 0) {
			sb.append("    No jobs are running. ").append(newLine);
		}
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}

	/**
	 * startTime is not declared in this class, so it comes from StatusConnection. The report is
	 * assembled in full before one write, and an IOException is only logged.
	 */
	@Override
	protected final void printStatus(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String newLine = "\r\n";
		String indent = "                          ";

		sb.append("Server running since:     ").append(GenericUtils.formatDateTime(startTime)).append(newLine);
		sb.append("Current Time:             ").append(GenericUtils.formatDateTime(System.currentTimeMillis())).append(newLine);
		sb.append("Server version:           ").append(VersionManager.getInstance().getFullVersion()).append(newLine);
		sb.append("Max concurrent jobs:      ").append(JobRegistry.getInstance().getPeakJobCount()).append(newLine);
		sb.append("Active HTTP sessions:     ").append(DefaultSessionListener.getActiveSessions()).append(", Total sessions: ")
				.append(DefaultSessionListener.getTotalSessions()).append(newLine);
		sb.append("Total free memory:        ").append(GenericUtils.getFreeMemoryMb()).append(newLine);
		sb.append("Total allocated memory:   ").append(GenericUtils.getTotalMemoryMb()).append(newLine);
		sb.append("Total max memory:         ").append(GenericUtils.getMaxMemoryMb()).append(newLine);
		// The pool is checked for null first, because the else branch calls methods on it.
		if (ConnectionPool.getInstance() == null) {
			sb.append("Total DB connections:     Total: Connection pool is not initialized").append(newLine);
		} else {
			sb.append("Total DB connections:     Total: ").append(ConnectionPool.getInstance().getConnectionCount()).append(", in use: ")
					.append(ConnectionPool.getInstance().countInUse()).append(", unpooled: ");
			ConnectionPool.getInstance();
			// the unpooled count is always reported as 0
			sb.append(0).append(newLine);
		}
		sb.append("Job Status Message:       ").append(newLine);
		sb.append("----------------------------------------------------------------------------------").append(newLine);
		// Prints one line per non-null job, in the map's key iteration order, with only its last
		// status message.
		int count = 0;
		Map<Integer, JobDataHolder> jobMap = JobRegistry.getInstance().getJobs();
		Iterator<Integer> it = jobMap.keySet().iterator();
		JobDataHolder job;
		Integer i;
		while (it.hasNext()) {
			i = it.next();
			job = jobMap.get(i);
			if (job != null) {
				count++;
				sb.append("    Job #: ").append(i).append(" - ").append(job.getLastStatus()).append(newLine);
			}
		}

		if (count == 0) {
			sb.append("    No jobs are running. ").append(newLine);
		}

		sb.append("----------------------------------------------------------------------------------").append(newLine);

		// formatTaskNames starts with its own "Task Names" header, so the label and that header
		// share one line and the indented names follow beneath.
		sb.append(newLine).append("Names of scheduled tasks: ").append(formatTaskNames(indent)).append(newLine);

		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}

	/**
	 * Puts each scheduler task name on its own line, prefixed with indent. With an empty list,
	 * only the header and the dashed line are returned.
	 */
	private static String formatTaskNames(String indent) {
		List<String> names = TaskScheduler.getInstance().getTaskNames();
		StringBuffer sb = new StringBuffer(255);
		sb.append("Task Names\r\n").append(indent).append("-----------\r\n");
		for (int i = 0; i < names.size(); i++) {
			sb.append(indent);
			sb.append(names.get(i).toString()).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * processCommands also accepts runeodt, dbg, drs, drq, drf, mcr and restart, which are not
	 * listed here.
	 */
	@Override
	public final void printHelp(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String newLine = "\r\n";
		sb.append("status -       Displays status of the server").append(newLine);
		sb.append("jobs -         Displays job status on the server").append(newLine);
		sb.append("rsj -          Remove stale jobs").append(newLine);
		sb.append("clh -          Clear invalid logins").append(newLine);
		sb.append("gc -           Run garbage collector").append(newLine);
		sb.append("terminate -    Terminate server").append(newLine);
		sb.append("runtasks -     Run scheduled tasks").append(newLine);
		sb.append("quit -         Exit this client").append(newLine);
		sb.append("h -            Display help").append(newLine);
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	/**
	 * Returns only when the client quits, when the stream ends, or when an IOException ends the
	 * session. Each of these paths calls closeSession first.
	 */
	@Override
	protected final void processCommands(BufferedReader br, OutputStream out) {
		// by default print status
		printStatus(out);

		String command;
		String lastCommand = "";
		try {
			while (true) {
				out.write("\r\nEnter command or h for help>".getBytes());
				out.flush();
				command = br.readLine();
				// A null from readLine means the client closed its input side.
				if (command == null) {
					closeSession(br, out);
					return;
				} else {
					// an empty line repeats the previous command
					if (command.trim().length() == 0)
						command = lastCommand;
				}
				// An empty line reuses the previous command. Before any command has been entered,
				// lastCommand is "", so the first blank line falls through to the invalid branch
				// and prints " is an invalid command".
				lastCommand = command;
				// Matching is exact and case-sensitive, and non-blank input is not trimmed, so
				// "status " or "Status" is reported as invalid.
				if (command.equals("status")) {
					printStatus(out);
				} else if (command.equals("quit")) {
					closeSession(br, out);
					return;
				} else if (command.equals("gc")) {
					runGc(out);
				} else if (command.equals("terminate")) {
					terminate(out);
				} else if (command.equals("clh")) {
					clearLoginHistory(out);
				} else if (command.equals("runtasks")) {
					runTasks(out);
				} else if (command.equals("runeodt")) {
					// Sends nothing back; the user sees only the next prompt once the tasks
					// finish.
					runEodTasks();
				} else if (command.equals("dbg")) {
					// Reads the static instance counters directly and reports them under the
					// labels shown.
					out.write(("ActiveFile instances: " + FileSyncState.activeCount + "\r\n" + "JobDataHolder instances: "
							+ JobDataHolder.instanceCount + "\r\n" + "PingDataOnServer instances: " + AdminRequestHandler.instanceCount + "\r\n").getBytes());
				} else if (command.equals("jobs")) {
					printJobs(out);
				} else if (command.equals("h")) {
					printHelp(out);
				} else if (command.equals("rsj")) {
					// Whatever string removeStaleJobs returns is sent to the client unchanged.
					out.write(((JobRegistry.getInstance().removeStaleJobs())).getBytes());
				} else if (command.equals("drs")) {
					printActiveDrFiles(out);
				} else if (command.equals("drq")) {
					printDrQueue(out);
				} else if (command.equals("drf")) {
					printDrFolders(out);
				} else if (command.equals("mcr")) {
					// The nested menus read further lines from the same reader. When they return,
					// the loop continues with a fresh prompt.
					manageClients(br, out);					
				} else if (command.equals("restart")) {
					restart(out);
				} else {
					out.write((command + " is an invalid command\r\n").getBytes());
					out.flush();
				}
			}
		} catch (IOException e) {
			closeSession(br, out);
			LoggingFW.log(LoggingFW.INFO, this, "Console client's connection has been terminated. " + e.getMessage());
			return;
		}
	}

	/**
	 * Clears the login attempt history only for a local connection. A refused attempt is logged at
	 * WARN level along with the remote address.
	 */
	private void clearLoginHistory(OutputStream out) {
		String remoteAddress;
		try {
			if ((remoteAddress = getRemoteAddress()) == null) {
				out.write("Unable to verify socket connection. Cannot clear login history".getBytes());
			} else if (!RegexUtil.isLocalAddress(remoteAddress.toString())) {
				out.write("You must be connected from local host to clear login history. Cannot continue. This event has been logged.".getBytes());
				LoggingFW.log(LoggingFW.WARN, this, "Someone tried to clear login history from: " + remoteAddress + ". Action denied for not being connected from a local IP.");
			} else {
				LoggingFW.log(LoggingFW.INFO, this, "Clearing login history. Request received from " + remoteAddress);
				int removed = LoginAttemptTracker.getInstance().clearAttempts();
				out.write(("-------------------------------------------------\r\n" + removed
						+ " records were removed from invalid login history.\r\n-------------------------------------------------\r\n").getBytes());
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}

	/**
	 * Runs the scheduled tasks on this console thread and reports the elapsed wall time in
	 * milliseconds, without a unit. For example, a start of 1000 and an end of 1250 prints "Task
	 * completed in 250".
	 */
	private static void runTasks(OutputStream out) throws IOException {
		long start = System.currentTimeMillis();
		TaskScheduler scheduler = TaskScheduler.getInstance();
		LoggingFW.log(LoggingFW.INFO, scheduler, "Forcing scheduled tasks to run.");
		scheduler.runTasks(false);
		LoggingFW.log(LoggingFW.INFO, scheduler, "Forced scheduler completed");
		out.write(("Task completed in " + (System.currentTimeMillis() - start) + "\r\n").getBytes());
	}

	private static void runEodTasks() {
		EndOfDayTasks.getInstance().runTasks();
	}

	/**
	 * Uses the same local-address checks as terminate. On success it shuts down the DR backup
	 * manager before scheduling a graceful shutdown, and it writes nothing back to the client.
	 */
	private void restart(OutputStream out) throws IOException {
		String remoteAddress;
		if ((remoteAddress = getRemoteAddress()) == null) {
			out.write("Unable to verify socket connection. Cannot terminate".getBytes());
			return;
		}
		if (!RegexUtil.isLocalAddress(remoteAddress.toString())) {
			out.write("You must be connected from local host to restart the server. Cannot continue. This event has been logged.".getBytes());
			LoggingFW.log(LoggingFW.WARN, this, "Someone tried to restart the server from: " + remoteAddress + ". Action denied.");
			return;
		}
		LoggingFW.log(LoggingFW.INFO, this, "Received a restart request from " + remoteAddress);
		DrBackupManager.getInstance().shutdown();
		ShutdownManager.getInstance().scheduleGracefulShutdown("Restart requested from " + remoteAddress);
	}

	/**
	 * Lists the connected clients numbered from 1 and adds " (M) " when beginAdministration
	 * returns true for that client. The selection loop then runs until input is not a number, is
	 * out of range or hits end of stream. After a client session ends, the list and prompt are not
	 * printed again.
	 */
	private void manageClients(BufferedReader br, OutputStream out) throws IOException {
	
		List<ActiveClientBean> list = ClientPingManager.getInstance().listClients();
		for (int i=0; i<list.size(); i++) {
			boolean managed = ManagedClientRegistry.getInstance().beginAdministration(list.get(i).getClientPK(), false);
			String isManaged = managed ? " (M) " : "";
			out.write(((i+1) + " - " + list.get(i).getClientHostName() + " (" + list.get(i).getUserId() + ") " + isManaged + "\r\n").getBytes());
		}
		out.write( "\r\nEnter a number to manage or an invalid number to exit> " .getBytes());
		out.flush();

		String command;
		while ((command = br.readLine()) != null) {
			try {
				int i = Integer.parseInt(command);
				if (i<=0 || i>list.size()) {
					return;
				}
				// Converts the 1-based choice to a list index. Clients with a build number below
				// 737 are refused, and the loop waits for another number.
				if (list.get(i-1).getClientBuildNumber() < 737) {
					out.write ("ERROR: This is an older client. Cannot manage.\r\n".getBytes());
					out.flush();
					continue;
				}
				manageClient(br, out, list.get(i-1).getClientPK());

			} catch (NumberFormatException e) {
				return;
			}
		}	
	}

	/**
	 * Requests administration of the client under the name "Terminal", then shows a menu until x
	 * or end of stream. Any other input simply shows the menu again.
	 */
	private static void manageClient(BufferedReader br, OutputStream out, String clientPK) throws IOException {
		String command;
		out.write("Okay, will manage now\r\n".getBytes());
		ManagedClientRegistry.getInstance().requestAdministration(clientPK, "Terminal", false);

		String newLine = "\r\n";
		String prompt = "1 - Say Hello" + newLine + 
						"2 - Fetch folder content" + newLine + 
						"x - Done" + newLine +
						newLine +
						"Select a number to proceed> ";

		while (true) {
			out.write(prompt.getBytes());
			out.flush();
			// On end of stream this returns; the caller's next readLine also gets null, so its
			// loop ends too.
			if ( (command=br.readLine()) == null) {
				return;
			} else if (command.equals("1")) {				
				try {
					String result = ClientPingManager.getInstance().requestClientInfo(clientPK);
					out.write(result.getBytes());
					out.flush();
				} catch (VelroniaException e) {
					out.write( ("Error: " + e.getMessage()).getBytes());
					out.flush();
				}			
			} else if (command.equals("2")) {				
				out.write("\r\nEnter Path: >".getBytes());
				out.flush();
				// If the stream ends at this point, path is null and is passed to requestFileList
				// as it is.
				String path = br.readLine();
				try {
					List<FileSnapshot> list = ClientPingManager.getInstance().requestFileList(clientPK, path, 100003);
					for (FileSnapshot s : list) {
						out.write ( (s.toString() + "\r\n").getBytes() );
					}
					out.flush();

				} catch (VelroniaException e) {
					out.write(e.getMessage().getBytes());
					out.flush();
				}
			} else if (command.equalsIgnoreCase("x")) {
				return;
			}
		}
		
	}
	/**
	 * A local request calls System.exit(0) at once, with no reply to the client. restart, by
	 * contrast, schedules a graceful shutdown.
	 */
	@Override
	protected final void terminate(OutputStream out) {
		String remoteAddress;
		try {
			if ((remoteAddress = getRemoteAddress()) == null) {
				out.write("Unable to verify socket connection. Cannot terminate".getBytes());
			} else {
				if (RegexUtil.isLocalAddress(remoteAddress.toString())) {
					LoggingFW.log(LoggingFW.INFO, this, "Received a termination request from " + remoteAddress);
					System.exit(0);
				} else {					
					out.write("You must be connected from local host to terminate task. Cannot continue. This event has been logged.".getBytes());
					LoggingFW.log(LoggingFW.WARN, this, "Someone tried to terminate the server from: " + remoteAddress + ". Action denied for not being connected from a local IP.");
				}
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
	}

}
