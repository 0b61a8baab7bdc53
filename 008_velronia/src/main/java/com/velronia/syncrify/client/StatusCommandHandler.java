/*
 * Serves a line-based text console over a socket that reports the backup client's state and
 * accepts control commands. processCommands receives the connection's reader and output stream and
 * prints the status page first. It then loops: it prompts, reads one line and dispatches it to a
 * printer or an action. The loop ends when the peer quits, the stream ends, an I/O error occurs or
 * the inherited stopped flag is set. Most output is read from the BackupStatus and
 * FileEntryRegistry singletons and written as CRLF-terminated text in the platform default
 * charset.
 */
package com.velronia.syncrify.client;

import com.velronia.status.StatusClient;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Iterator;

public final class StatusCommandHandler extends StatusClient {
 
	/**
	 * Hands the accepted socket to StatusClient; nothing else is set up here.
	 */
	public StatusCommandHandler( Socket s) {
		super( s);
	}

	// ===============================================================================================
	// PRIVATE AND OVERRIDDEN METHODS
	// ===============================================================================================

	@Override
	protected final void printStatus( OutputStream out) {
		StringBuffer output = new StringBuffer(512);
		String EOL = "\r\n";

		// The header block is printed whether or not a job runs; memory figures come from
		// CommonUtils and the request count from BackupStatus.
		output
			.append( EOL)
			.append( "---------------------------------------")
			.append( EOL)
			.append( "            Current Time: ").append( CommonUtils.formatDateTime( System.currentTimeMillis()) ).append( EOL)
			.append( "    Client running since: ").append( CommonUtils.formatDateTime( BackupStatus.getInstance().getStartTime())).append( EOL )
			.append( "       Total free memory: ").append( CommonUtils.getFreeMemory()).append( EOL)
			.append( "  Total allocated memory: ").append( CommonUtils.getTotalMemory()).append( EOL)
			.append( "        Total max memory: ").append( CommonUtils.getMaxMemory()).append( EOL)
			.append( "             Temp folder: ").append( System.getProperty( "java.io.tmpdir")).append( EOL)
			.append( "     Total Http requests: ").append( BackupStatus.getInstance().getProcessedHttpRequests()).append( EOL);

		output.append( "------------ JOB DETAILS --------------").append( EOL);
		// Job details are printed only while a backup runs. The total folder and file counts get "
		// and counting..." appended until isScanComplete reports true, e.g. "Total files: 1200 and
		// counting...".
		if( BackupStatus.getInstance().isBackupRunning()) {
			output
				.append( "        Top level folder: ").append( BackupStatus.getInstance().getTopLevelFolder())
				.append( " (").append( BackupStatus.getInstance().getTopLevelFolderNumber())
				.append( " of ").append( BackupStatus.getInstance().getTopLevelFolderCount())
				.append( ")").append( EOL)
				.append( "           Total folders: ").append( BackupStatus.getInstance().getTotalFolders())
				.append( (BackupStatus.getInstance().isScanComplete()) ? "" : " and counting...")
				.append( EOL)
				.append( "Processing folder number: ").append( BackupStatus.getInstance().getProcessingFolderNumber())
				.append( EOL)
				.append( "       Processing folder: ").append( BackupStatus.getInstance().getProcessingFolder())
				.append( EOL)
				.append( "             Total files: ").append( BackupStatus.getInstance().getTotalFiles())
				.append( (BackupStatus.getInstance().isScanComplete()) ? "" : " and counting...")
				.append( EOL)
				.append( "  Processing file number: ").append( BackupStatus.getInstance().getProcessingFileNumber())
				.append( EOL)
			 	.append( "         Processing file: ").append( BackupStatus.getInstance().getProcessingFile())
			 	.append( EOL)
			 	.append( "            Percent done: ").append( BackupStatus.getInstance().getPercentDone())
			 	.append( "%")
				.append( EOL)
				.append( "     Worker thread count: ").append( BackupStatus.getInstance().getWorkerThreadCount())
				.append( EOL)
				.append( "          Status message: ").append( BackupStatus.getInstance().getStatusMessage())
				.append( EOL);
		}
		else {
			output
				.append( "Backup is not running").append( EOL);
		}
		
		
		// A write failure is logged rather than thrown, so the command loop keeps going after a
		// failed status print.
		try {
			out.write( output.toString().getBytes());
			out.flush();
		} 
		catch( IOException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.velronia.archive.net.CommandHandler#printHelp(java.io.OutputStream)
	 */
	@Override
	protected final void printHelp( OutputStream out) {
		StringBuffer help = new StringBuffer(512);
		String EOL = "\r\n";
		
		// Lists the commands shown to users; processCommands also accepts env and env2tmp, which
		// are not listed here.
		help.append( "status -       Displays status of the client").append( EOL);
		help.append( "gc -           Run garbage collector").append( EOL);
		help.append( "terminate -    Terminate client. Will abort active job.").append( EOL);
		help.append( "abort -        Abort active job").append( EOL);
		help.append( "sbm -          Show block matching status").append( EOL);
		help.append( "quit -         Exit this client").append( EOL);
		help.append( "h -            Display help").append( EOL);
		
		try {
			out.write( help.toString().getBytes());
			out.flush();
		} 
		catch( IOException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	/**
	 * Writes a dashed separator and the toString of each registry entry, casting each entry to
	 * FileTransferProgress, then a footer with the count. With three entries the footer reads
	 * "Total files: 3", and with none it reads "Total files: 0".
	 */
	private void printFileList( OutputStream out) {
		StringBuffer help = new StringBuffer();

		int count = 0;
		Iterator it = FileEntryRegistry.getInstance().entryIterator();
 		while( it.hasNext()) {
 			FileTransferProgress fr = (FileTransferProgress)it.next();
			help.append( "-----------------------------------------------------\r\n");
			help.append( fr.toString()).append( "\r\n");
			count++;
 		}

		help.append( "\r\n").append( "------------------");
		help.append( "\r\n").append( "Total files: " + count);
		help.append( "\r\n").append( "------------------");
	
		try {
			out.write( help.toString().getBytes());
			out.flush();
		} 
		catch( IOException e) {
			ActivityLog.log( ActivityLog.ERROR, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}

	
	
	/**
	 * Dumps each system property as "key: value"; a key whose value is not a string gets
	 * "<EMPTY>". An IOException propagates to processCommands, which then closes the connection.
	 */
	private static void printSystemProperties( OutputStream out) throws IOException {
		Enumeration en = System.getProperties().keys();
		while( en.hasMoreElements()) {
			String key = en.nextElement().toString();
			String value = System.getProperty( key, "<EMPTY>");
			out.write( (key + ": " + value + "\r\n").getBytes());
		}
		out.flush();
	}

	private static void saveEnvironmentToTempFile( OutputStream out) throws IOException {
		Enumeration en = System.getProperties().keys();
		StringBuffer output = new StringBuffer();

		while( en.hasMoreElements()) {
			String key = en.nextElement().toString();
			String value = System.getProperty( key, "<EMPTY>");
			output.append( key + ": " + value + "\r\n");
		}
		
		// createTempFile with a null suffix gives a name starting with SCEnv and ending in .tmp in
		// the default temp folder; the file is left on disk and only its path is sent to the
		// client.
		File tmp = File.createTempFile( "SCEnv", null);
		String message = "Environment saved to: " + tmp.getAbsolutePath();
		CommonUtils.writeText( tmp, output.toString());
		out.write( message.getBytes());
		out.flush();
	}
	
	
	// ==========================================================================================================
	// MAIN
	// ==========================================================================================================

	@Override
	protected final void processCommands( BufferedReader inFromServer, OutputStream out) {
		// The status page is shown once on connect, before the first prompt.
		printStatus( out);
		
		// Keep track of last command. Sometimes people hit enter after 'status' to reload
		// status. Sometimes they don't. This variable will help track that.
		String lastCommand = "";
		
		try {
			while( !stopped ) { // stay in loop
				out.write( "\r\nEnter command or h for help>".getBytes());
				out.flush();
				String command = inFromServer.readLine();
				// A null line means the peer closed its side, so the connection is closed and the
				// loop ends.
				if( command == null) {	// null indicates end of stream
					close( inFromServer, out);
					break;
				}
				
				// A blank line repeats sbm only if the previous command was sbm, and otherwise
				// shows status. Because lastCommand stores the substituted command, pressing Enter
				// repeatedly after sbm keeps refreshing the file list.
				if( command.trim().length() == 0) {
					command = (!lastCommand.equals( "status") && (lastCommand.equals( "sbm")) ? "sbm" : "status");
				}
				lastCommand = command;
				if( command.equals( "status")) {
					printStatus( out);
				}
				else if( command.equals( "quit")) {
					close( inFromServer, out);
					break;
				}
				else if( command.equals( "gc")) {
					runGc( out);
				}
				else if( command.equals( "abort")) {
					String message;
					// Abort only sets a flag on BackupStatus; the running backup has to notice it,
					// which is why the user is told to wait.
					if( BackupStatus.getInstance().isBackupRunning()) {
						BackupStatus.getInstance().setAbortRequested( true);
						message = "Abort request sent. Please wait...";
					}
					else {
						message = "No active backup in progress. Cannot abort.";
					}
					try {
						out.write( message.getBytes());
						out.flush();
					}
					catch( IOException e) {
						ActivityLog.log( ActivityLog.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
					}
				}
				else if( command.equals( "terminate")) {
					String message = "Terminating client. Request received to monitoring client from " + getClientAddress();
					if( BackupStatus.getInstance().isBackupRunning()) {
						message += ". Aborting active backup.";
					}
					else {
						message += ".";
					}
					ActivityLog.log( ActivityLog.INFO, this, message );
					// System.exit stops the whole JVM at once, ending any running backup without
					// going through the abort flag; the message is logged first since nothing runs
					// after this call.
					System.exit( 0); // Exit, no matter what.
				}
				else if( command.equals( "env")) {
					printSystemProperties( out);
				}
				else if( command.equals( "env2tmp")) {
					saveEnvironmentToTempFile( out);
				}
				else if( command.equals( "sbm")) {
					printFileList( out);
				}
				else if( command.equals( "h")) {
					printHelp( out);
				}
				else {
					// Any unrecognised command falls back to printing the status page.
					printStatus( out);
				}
			}
		} 
		catch( IOException e) { // Reading or writing failed; close the connection
			// Any read or write failure, including one thrown by the env printers, ends the
			// session by closing the connection.
			close( inFromServer, out);
		}
	}

}
