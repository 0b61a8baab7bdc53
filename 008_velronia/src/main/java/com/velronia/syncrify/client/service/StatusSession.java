package com.velronia.syncrify.client.service;

import com.velronia.http.BaseHttpClient;
import com.velronia.status.StatusClient;
import app.crypt.AesFileCrypter;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.ProcessRunner;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;

/**
 * Cli Status client connects to running Syncrify service and extracts useful information
 * from the running service such as its current health.
 *
 */
public final class StatusSession extends StatusClient {
	
	/**
	 * Constructor
	 *
	 * @param socket
	 */
	public StatusSession ( Socket socket ) {
		super ( socket );
	}

	/** 
	 * Prints the current environment (properties) that are in effect
	 * @param out The output stream to write to
	 * @throws IOException If an errror occurs while writing data to the stream
	 */
	private static void printEnvironment ( OutputStream out ) throws IOException {
		// Each system property becomes one "key: value" line ending in CRLF, encoded with the
		// platform default charset.
		Enumeration en = System.getProperties ().keys ();
		while ( en.hasMoreElements () ) {
			String key = en.nextElement ().toString ();
			String value = System.getProperty ( key, "<EMPTY>");
			String envLine = key + ": " + value + "\r\n";
			out.write ( envLine.getBytes () );
		}
		out.flush ();
	}
	
	/** 
	 * Save the environment to a file
	 */
	private static void saveEnvironmentToFile ( OutputStream out  ) throws IOException {
		Enumeration en = System.getProperties ().keys ();
		StringBuffer data = new StringBuffer ();
		while ( en.hasMoreElements () ) {
			String key = en.nextElement ().toString ();
			String value = System.getProperty ( key, "<EMPTY>");
			String envLine = key + ": " + value + "\r\n";
			data.append ( envLine );
		}
		// With a null suffix the temp file gets the default ".tmp" suffix. Only its path is sent
		// back to the client, not its contents.
		File f = File.createTempFile ( "SCEnv", null );
		String resultTxt = "Environment saved to: " + f.getAbsolutePath();
		CommonUtils.writeText ( f, data.toString () );
		out.write ( resultTxt.getBytes() );
		out.flush ();
	}
	
	/**
	 * Writes the status of the client to the stream
	 */
	@Override
	protected final void printStatus ( OutputStream out ) {
		StringBuffer sb = new StringBuffer ( 512 );
		String lineBreak = "\r\n";
		sb.append ( lineBreak );
		sb.append( "---------------------------------------" ).append ( lineBreak );
		sb.append( "            Current Time: ").append ( CommonUtils.formatDateTime ( System.currentTimeMillis () ) ).append ( lineBreak );
		sb.append( "    Client running since: ").append ( CommonUtils.formatDateTime ( ServiceHelper.getInstance ().getStartTime () ) ).append ( lineBreak );
		sb.append( "       Total free memory: ").append ( CommonUtils.getFreeMemory () ).append ( lineBreak );
		sb.append( "  Total allocated memory: ").append ( CommonUtils.getTotalMemory () ).append ( lineBreak );
		sb.append( "        Total max memory: ").append ( CommonUtils.getMaxMemory () ).append ( lineBreak );
		sb.append( "             Temp folder: ").append ( System.getProperty ( "java.io.tmpdir" ) ).append ( lineBreak );
		sb.append( "              Iterations: ").append ( ServiceHelper.getInstance ().getUpdateCount() ).append ( lineBreak );
		sb.append( "            Build number: ").append ( BuildInfo.getInstance ().getBuildNumber() ).append ( lineBreak );
		sb.append( "  Monitoring server host: ").append ( ServiceHelper.getInstance ().getServerUrl() ).append ( lineBreak );

		// A write failure is logged rather than thrown, so the command loop is not interrupted
		// here.
		try {
			out.write ( sb.toString ().getBytes () );
			out.flush ();
		} catch ( IOException e ) {
			ActivityLog.log ( ActivityLog.ERROR, this, "Unable to print status data to status client. " + e.getMessage() );
		}
	}

	
	/**
	 * Attempts to execute a command passed from the user on the command line prompt
	 * @param out
	 * @param commandLine
	 * @throws IOException
	 */
	private void executeCommand ( OutputStream out, String commandLine ) throws IOException {

		// Perform security checks. Only client running on same host as service (loopback)
		// is allowed to run commands
		if ( BaseHttpClient.isLocalAddress ( getClientAddress () ) == false) {
			out.write ( "You cannot run this command from machine other than localhost.".getBytes () );
			out.flush ();
			return;
		}

		// "exec " is 5 characters, so input no longer than the prefix carries no command.
		if ( commandLine != null && commandLine.length () <= 5 ) {
			out.write ( "Insufficient data.".getBytes () );
			out.flush ();
			return;
		}
		
		ProcessRunner pcsRunner = new ProcessRunner ();
		// The whole trimmed remainder is a single array element, e.g. "exec ipconfig /all" passes
		// "ipconfig /all"; any splitting is left to ProcessRunner.
		String[] lineSegs = new String [] { commandLine.substring ( 5 ).trim () };
		StringBuffer sbStdOut = new StringBuffer ();
		StringBuffer sbStdErr = new StringBuffer ();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream ();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream ();

		// A negative return code skips output collection, and only the code is reported.
		int retCode = pcsRunner.runProcess ( lineSegs, stdout, stderr, null );
		if ( retCode >= 0 ) {
			// Wait a little bit before collecting the output
			CommonUtils.sleepQuietly ( 500 );
			
			// No error from running command? Read the standard output
			if ( sbStdOut != null )
				sbStdOut.append ( new String ( stdout.toByteArray() ) );
			
			if ( sbStdErr != null )
				sbStdErr.append ( stderr.toString() );
		}
		
		// Write output to the client
		int exitCode = retCode;
		
		StringBuffer sb = new StringBuffer ();
		String lineBreak = "\r\n";
		// The reply holds the return code, then stderr under "ERROR:", then stdout under
		// "STDOUT:". Each section appears only when non-empty.
		sb.append ( "Return code: " ).append ( exitCode ).append ( lineBreak ).append ( lineBreak );
		if ( sbStdErr.length () > 0 )
			sb.append ( "ERROR:" ).append ( lineBreak ).append ( sbStdErr ).append ( lineBreak ).append ( lineBreak );
		
		if ( sbStdOut.length () > 0 )
			sb.append ( "STDOUT:" ).append ( lineBreak ).append( sbStdOut ).append ( lineBreak ).append ( lineBreak );
		
		out.write ( sb.toString ().getBytes() );
		out.flush ();
	}
	
	/**
	 * Writes the list of available commands to the stream
	 */
	@Override
	protected final void printHelp ( OutputStream destinationStream ) {
		StringBuffer sb = new StringBuffer ( 512 );
		String lineBreak = "\r\n";
		sb.append ( "status -       Displays status of the client" ).append ( lineBreak );
		sb.append( "gc -           Run garbage collector" ).append ( lineBreak );
		sb.append( "restart -      Restarts service" ).append ( lineBreak );
		sb.append( "quit -         Exit this client" ).append ( lineBreak );
		sb.append( "h -            Display help" ).append ( lineBreak );
		
		try {
			destinationStream.write ( sb.toString ().getBytes () );
			destinationStream.flush ();
		} catch ( IOException e ) {
			ActivityLog.log ( ActivityLog.ERROR, this, "Unable to write help data to status client. " + e.getMessage() );
		}
	}

	/**
	 * Process connection until user dispatches "quit" command
	 * 
	 * @param in
	 * @param destinationStream
	 */
	@Override
	protected final void processCommands ( BufferedReader in, OutputStream destinationStream ) {
		// Status is printed once on connect, before the first prompt.
		printStatus ( destinationStream );
		String previousCommand = "";
		String currentCommand = null;
		try {
			while ( true ) {
				// The stopped flag is checked only at the top of each pass, so a session blocked
				// in readLine sees it only after the next line arrives.
				if ( stopped )
					return;
				
				destinationStream.write ( "\r\nEnter command or h for help>".getBytes () );
				destinationStream.flush ();
				currentCommand = in.readLine ();
				// readLine returns null at end of stream, meaning the client has disconnected.
				if ( currentCommand == null ) {
					// Read is -1. Close the connection
					close ( in, destinationStream );
					return;
				}
				
				// Is current command just a linefeed?
				if ( currentCommand != null && currentCommand.trim().length() == 0 ) {
					// Is previous command also empty?
					if ( previousCommand.equals ( "status" ) == false && previousCommand.equals ( "sbm" ) )
						currentCommand = "sbm";
					else
						currentCommand = "status";
				}
				
				// Blank input has already been replaced by a command name here, so that name is
				// what gets remembered.
				previousCommand = currentCommand;
				if ( currentCommand.equals ( "status" ) ) {
					printStatus ( destinationStream );
					continue;
				} else if ( currentCommand.equals ( "quit" ) ) {
					close ( in, destinationStream );
					return;
				} else if ( currentCommand.equals ( "gc" ) ) {
					runGc ( destinationStream );
					continue;
				}
				else if ( currentCommand.equals ( "restart" ) ) {
					// Restarting does not end this session; the loop prompts again.
					ServiceHelper.getInstance ().restartBackupService ();
				} else if ( currentCommand.equals ( "h" ) ) {
					printHelp ( destinationStream );
					continue;
				} else if ( currentCommand.startsWith ( "dir " ) ) { // Lists a directory
					com_ls ( destinationStream, currentCommand );
					continue;
				} else if ( currentCommand.equals ( "env" ) ) {									// Displays environment
					printEnvironment ( destinationStream );
				} else if ( currentCommand.equals ( "env2tmp" ) ) { 						// Save environment to a file
					saveEnvironmentToFile ( destinationStream );
				} else if ( currentCommand.startsWith ( "setserver " ) ) {		// Set server
					com_setserver ( destinationStream, currentCommand );
				} else if ( currentCommand.startsWith ( "exec " ) ) {				// Run a shell command (such as "ipconfig /all"
					executeCommand ( destinationStream, currentCommand );
				} else {
					// Unknown input reprints status. This includes "dir", "exec" or "setserver"
					// typed without a trailing space.
					printStatus ( destinationStream );
					continue;
				}
			}
		} catch ( IOException e ) {
			// Any I/O error, including one raised inside a command handler, closes the session
			// instead of propagating.
			close ( in, destinationStream );
			return;
		}
	}

	/**
	 * Sets the monitoring server host
	 * @param destinationStream
	 * @param cmd
	 * @throws IOException
	 */
	private void com_setserver ( OutputStream destinationStream, String cmd ) throws IOException {

		// Perform security checks. Only client running on same host as service (loopback)
		// is allowed to run this command
		if ( BaseHttpClient.isLocalAddress ( getClientAddress () ) == false) {
			destinationStream.write ( "You cannot run this command from machine other than localhost.".getBytes () );
			destinationStream.flush ();
			return;
		}
		
		// "setserver " is 10 characters; the server URL is the trimmed remainder, e.g. "setserver
		// host:8080" stores "host:8080".
		if ( cmd != null && cmd.length () <= 10 ) {
			destinationStream.write ( "Insufficient data.".getBytes () );
			destinationStream.flush ();
			return;
		}

		String id = cmd.substring ( 10 ).trim();
		ServiceHelper.getInstance ().setServerUrl ( id );
		// Status is reprinted so the client sees the new monitoring server host.
		printStatus ( destinationStream );
	}

	/**
	 * Performs dir (lists a directory)
	 * @param destinationStream
	 * @param cmd
	 * @throws IOException
	 */
	private void com_ls ( OutputStream destinationStream, String cmd ) throws IOException {

		// Perform security checks. Only client running on same host as service (loopback)
		// is allowed to run this command
		if ( BaseHttpClient.isLocalAddress ( getClientAddress () ) == false) {
			destinationStream.write ( "You cannot run this command from machine other than localhost.".getBytes () );
			destinationStream.flush ();
			return;
		}
		// "dir " is 4 characters; the trimmed remainder is the folder, so "dir /tmp" lists "/tmp".
		if ( cmd != null && cmd.length () <= 4 ) {
			destinationStream.write ( "Insufficient data.".getBytes () );
			destinationStream.flush ();
			return;
		}

		String dir = cmd.substring ( 4 ).trim();
		// A relative path resolves against the service process's working directory.
		File folder = new File ( dir );
		AesFileCrypter.writeDirectoryListing ( folder, destinationStream );
	}

}
