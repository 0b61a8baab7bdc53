/*
 * Serves a text console to a client connected over a socket. On entry it writes a status report,
 * then repeatedly prompts, reads one line and dispatches it to status, gc, abort, terminate, sbm,
 * help or quit handling. The status and abort commands read and change the shared
 * ClientStatusManager singleton, while sbm walks the FileEntryRegistry singleton. Replies are
 * CRLF-separated text written as bytes in the platform default charset and flushed after each one.
 * The loop ends on quit, end of input, an IOException from the prompt or read, the inherited
 * stopped flag, or terminate, which exits the whole JVM.
 */
package com.velronia.syncrify.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

import com.velronia.status.StatusClient;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

/**
 * <p>
 * Handles a client connected to the monitoring server and answers its commands
 */

public final class StatusClientHandler extends StatusClient {

	/**
	 * @param socket Socket connecting
	 */
	public StatusClientHandler(Socket socket) {
		super(socket);
	}

	@Override
	protected final void printStatus(OutputStream out) {

		// The report is assembled in one buffer so that it goes out in a single write and flush at
		// the end.
		StringBuffer result = new StringBuffer(512);
		String lineBreak = "\r\n";

		result.append(lineBreak);
		result.append("---------------------------------------").append(lineBreak);
		result.append("            Current Time: ").append(CommonUtils.formatDateTime(System.currentTimeMillis())).append(lineBreak);
		result.append("    Client running since: ").append(CommonUtils.formatDateTime(ClientStatusManager.getInstance().getStartTime())).append(lineBreak);

		result.append("       Total free memory: ").append( CommonUtils.getFreeMemory()).append(lineBreak);
		result.append("  Total allocated memory: ").append(CommonUtils.getAllocatedMemory()).append(lineBreak);
		result.append("        Total max memory: ").append(CommonUtils.getMaxMemory()).append(lineBreak);
		result.append("             Temp folder: ").append(System.getProperty("java.io.tmpdir")).append(lineBreak);

		result.append("     Total Http requests: ").append(ClientStatusManager.getInstance().getProcessedCount()).append(lineBreak);

		result.append("------------ JOB DETAILS --------------").append(lineBreak);

		// Job details appear only while the status manager reports a connection; otherwise a
		// single line says no backup is running.
		if (ClientStatusManager.getInstance().isConnected()) {
			result.append("        Top level folder: ").append(ClientStatusManager.getInstance().getTopLevelPath()).append(" (").append(ClientStatusManager.getInstance().getCurrentTopLevelIndex()).append(" of ").append(ClientStatusManager.getInstance().getTotalTopLevelFolders()).append(")").append(lineBreak);
			// The "and counting..." suffix is shown until isAborted returns true, after which the
			// totals are printed bare.
			result.append("           Total folders: ").append(ClientStatusManager.getInstance().getTopLevelFolderCount()).append(ClientStatusManager.getInstance().isAborted() ? "" : " and counting...").append(lineBreak);
			result.append("Processing folder number: ").append(ClientStatusManager.getInstance().getFolderCount()).append(lineBreak);
			result.append("       Processing folder: ").append( ClientStatusManager.getInstance().getCurrentFolder()).append(lineBreak);

			result.append("             Total files: ").append(ClientStatusManager.getInstance().getTotalFiles()).append(ClientStatusManager.getInstance().isAborted() ? "" : " and counting...").append(lineBreak);
			result.append("  Processing file number: ").append(ClientStatusManager.getInstance().getFilesProcessed()).append(lineBreak);
			result.append("         Processing file: ").append(ClientStatusManager.getInstance().getMessage()).append(lineBreak);

			result.append("            Percent done: ").append(ClientStatusManager.getInstance().getProgressPercent()).append("%").append(lineBreak);
			result.append("     Worker thread count: ").append(ClientStatusManager.getInstance().getPendingFolders()).append(lineBreak);
			result.append("          Status message: ").append(ClientStatusManager.getInstance().getCurrentTopLevelFolder()).append(lineBreak);
		} else {
			result.append("Backup is not running").append(lineBreak);
		}

		try {
			// A write failure is logged and not rethrown, so the caller carries on as if the
			// report was sent.
			out.write(result.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			Logger2.printLine(40000, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}

	/**
	 * Print the block matching status to the status client
	 * 
	 * @param out Output stream
	 */
	private void writeFileList(OutputStream out) {

		StringBuffer result = new StringBuffer();
		FileEntryRegistry registry = FileEntryRegistry.getInstance();

		// Each entry is cast to FileTransferProgress, so any other type in the registry would
		// throw ClassCastException out of this method.
		Iterator it = registry.entryIterator();
		FileTransferProgress job = null;

		// Counts entries as they are printed; with an empty registry the output is only the
		// footer, showing Total files: 0.
		int totalFiles = 0;

		while (it.hasNext()) {

			job = (FileTransferProgress) it.next();
			result.append("-----------------------------------------------------\r\n");
			result.append(job.toString()).append("\r\n");
			totalFiles++;
		}

		result.append("\r\n------------------");
		result.append("\r\nTotal files: ").append(totalFiles);
		result.append("\r\n------------------");

		try {
			out.write(result.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			Logger2.printLine(40000, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	@Override
	protected final void printHelp(OutputStream out) {

		StringBuffer result = new StringBuffer(512);
		String lineBreak = "\r\n";

		// Lists the commands processCommands recognises; anything unlisted prints the status
		// report instead.
		result.append("status -       Displays status of the client").append(lineBreak);
		result.append("gc -           Run garbage collector").append(lineBreak);
		result.append("terminate -    Terminate client. Will abort active job.").append(lineBreak);
		result.append("abort -        Abort active job").append(lineBreak);
		result.append("sbm -          Show block matching status").append(lineBreak);
		result.append("quit -         Exit this client").append(lineBreak);
		result.append("h -            Display help").append(lineBreak);

		try {
			out.write(result.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			Logger2.printLine(40000, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	/**
	 * 
	 */
	@Override
	protected final void processCommands(BufferedReader in, OutputStream out) {

		// A report is sent before the first prompt, so the client sees the current state without
		// typing anything.
		printStatus(out);

		String lastCommand = "";

		try {
			// The inherited stopped flag is checked once per pass, so a change made while readLine
			// is blocked takes effect only after the next line is handled.
			while (!stopped) {

				out.write("\r\nEnter command or h for help>".getBytes());
				out.flush();

				// Block until command if provided

				String command = in.readLine();

				// readLine returns null at end of stream, meaning the client closed its side, so
				// both streams are closed and the handler returns.
				if (command == null) {
					close(in, out);
					return;
				}

				// A blank line repeats the previous command only when it was sbm; in every other
				// case it runs status. For example, sbm followed by Enter prints the file list
				// again, while gc followed by Enter prints status.
				if (command.trim().length() == 0) {

					if (lastCommand.equals("status")) {
						command = "status";
					} else if (lastCommand.equals("sbm")) {
						command = "sbm";
					} else {
						command = "status";
					}
				}

				// Stored after blank-line substitution, so repeated Enter presses keep repeating
				// sbm. The comparisons below use the untrimmed text, so " gc" with a leading space
				// matches nothing and falls through to the status default.
				lastCommand = command;

				if (command.equals("status")) {
					printStatus(out);
				} else if (command.equals("quit")) {
					close(in, out);
					return;
				} else if (command.equals("gc")) {
					runGc(out);
				} else if (command.equals("abort")) {

					String msg = "No active backup in progress. Cannot abort.";

					// Abort only marks the job stopped through the status manager and does not
					// wait for it to finish, so the reply asks the user to wait.
					if (ClientStatusManager.getInstance().isConnected()) {
						ClientStatusManager.getInstance().markStopped(true);
						msg = "Abort request sent. Please wait...";
					}

					try {
						out.write(msg.getBytes());
						out.flush();
					} catch (IOException e) {
						Logger2.printLine(40000, this, "Unable to print status data to status client. " + e.getMessage());
					}
				} else if (command.equals("terminate")) {

					// msg changes only the log text; System.exit ends the JVM either way,
					// including any active backup, so nothing after it runs.
					String msg = ".";

					if (ClientStatusManager.getInstance().isConnected()) {
						msg = ". Aborting active backup.";
					}
					Logger2.printLine(20000, this, "Terminating client. Request received to monitoring client from " + getClientAddress() + msg);

					System.exit(0);

				} else 	if (command.equals("sbm")) {
					writeFileList(out);
				} else 	if (command.equals("h")) {
					printHelp(out);
				} else {
					// Any unrecognised command falls back to the status report.
					printStatus(out);
				}
			}

		} catch (IOException e) {
			// An IOException from the prompt write or from readLine ends the session by closing
			// both streams.
			close(in, out);
		}
	}
}
