package com.velronia.status;

import com.velronia.archive.CommonUtils;
import com.velronia.commons.callback.Action;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.TreeSet;

/**
 * <P>This class handles connections from the built-in status client.
 */
public class StatusClient implements Action {

	private Socket						socket;
	protected boolean					stopped;
	/**
	 * Set once when this class loads and shared by all clients, so "Server running since" shows
	 * that moment.
	 */
	private static long					startTime					= System.currentTimeMillis();
	
	public StatusClient(Socket socket) {
		this.socket = socket;
		stopped = false;
	}
	
	/**
	 * Setting stopped first makes the processCommands loop end even if a close below throws. Close
	 * errors are ignored.
	 */
	protected final void close(BufferedReader reader, OutputStream outs) {
		try {
			stopped = true;
			if (reader != null)	{
				reader.close();
			}
			if (outs != null) {
				outs.close();
			}
			if (socket != null)	{
				socket.close();
			}
		} catch (Exception e) {
			// Do nothing.
		} finally {
			// Nulled in all cases, so getClientAddress returns null after any close.
			socket = null;
		}
	}//END: close(BufferedReader reader, OutputStream outs)

	//	___________________________________________________________________ printStatus(OutputStream outs)
	/**
	 * Prints the current status of the server on the {@link OutputStream}
	 * 
	 * @param outs The {@link OutputStream} to which the status data is to be written
	 */
	protected void printStatus(OutputStream outs) {
		// Lines end in CRLF and the text is encoded with the platform default charset.
		StringBuffer buff = new StringBuffer(512);
		String EOL = "\r\n";

		buff.append("Current Time:             ");
		buff.append(CommonUtils.formatDateTime(System.currentTimeMillis()));
		buff.append(EOL);

		buff.append("Server running since:     ");
		buff.append(CommonUtils.formatDateTime(startTime));
		buff.append(EOL);

		buff.append("Total free memory:        ");
		buff.append(CommonUtils.getFreeMemory());
		buff.append(EOL);

		buff.append("Total allocated memory:   ");
		buff.append(CommonUtils.getTotalMemory());
		buff.append(EOL);

		buff.append("Total max memory:         ");
		buff.append(CommonUtils.getMaxMemory());
		buff.append(EOL);

		try {
			outs.write(buff.toString().getBytes());
			outs.flush();
		} catch (IOException e) {
			com.velronia.logging.Logger2.log(com.velronia.logging.Logger2.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}

	//	__________________________________________________________________________ getClientAddress()
	/**
	 * Returns the host address of the client that has connected.
	 */
	protected final String getClientAddress() {
		if (socket == null)	{
			return null;
		}

		SocketAddress sa = socket.getRemoteSocketAddress();
		if (sa == null)	{
			return null;
		}

		if (sa instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) sa;
			return isa.getAddress().getHostAddress();
		} else {
			return sa.toString();
		}
	}//END: protected String getClientAddress()
	
	//	_________________________________________________________________________________ printHelp()
	/**
	 * Prints a help on the commands available on this status client.
	 * 
	 * @param outs The {@link OutputStream} to which the output data is to be written
	 */
	protected void printHelp(OutputStream outs) {
		StringBuffer buff = new StringBuffer(512);
		String EOL = "\r\n";

		buff.append("status -       Displays status of the server").append(EOL);
		buff.append("gc -           Run garbage collector").append(EOL);
		buff.append("cr -           Display information about crawlers").append(EOL);
		buff.append("killc -        Terminate all crawlers").append(EOL);
		buff.append("terminate -    Terminate server").append(EOL);
		buff.append("runtasks -     Run scheduled tasks").append(EOL);
		buff.append("loop -         Display processes stuck in loop").append(EOL);
		buff.append("quit -         Exit this client").append(EOL);
		buff.append("h -            Display help").append(EOL);

		try {
			outs.write(buff.toString().getBytes());
			outs.flush();
		} catch (IOException e) {
			com.velronia.logging.Logger2.log(com.velronia.logging.Logger2.ERROR, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}//END: protected void printHelp(OutputStream outs)

	//	______________________________________________________________________________________ processCommands()
	protected void processCommands(BufferedReader reader, OutputStream outs) {
		String EOL = "\r\n";
		String prompt = EOL + "Enter command or h for help>";

		printStatus(outs);

		// Holds the last command, so an empty line can repeat "status". For example, "status", "",
		// "" prints the status three times because prev stays "status".
		String prev = "";
		while (!stopped) {
			try {
				outs.write(prompt.getBytes());
				outs.flush();
				String line = reader.readLine();
				// Null means the client closed its side of the stream.
				if (line == null) {
					close(reader, outs);
					return;
				}
				
				// If user presses return after "status", repeat it
				if (line.trim().length() == 0) {
					if (prev.equals("status")) {
						line = "status";
					} else {
						// An empty line that does not repeat "status" falls through to the last
						// branch and is reported as an invalid command.
						line = "";
					}
				}
				prev = line;
				
				// Commands must match exactly and are case-sensitive, so "status " with a trailing
				// space is invalid.
				if (line.equals("status")) {
					printStatus(outs);
				} else if (line.equals("quit")) {
					close(reader, outs);
					return;
				} else if (line.equals("gc")) {
					
					runGc(outs);
					
				} else if (line.equals("terminate")) {
					// Inside the loop stopped is false, so close has not run and socket is still
					// set. exit(0) ends the whole VM, not just this client.
					com.velronia.logging.Logger2.log(com.velronia.logging.Logger2.INFO, this, "Received a termination request from " + socket.getRemoteSocketAddress());
					System.exit(0);
				} else if (line.equals("h")) {
					printHelp(outs);
				} else {
					outs.write((line + " is an invalid command" + EOL).getBytes());
					outs.flush();
				}
			} catch (IOException e) {
				// close sets stopped, which ends the loop.
				close(reader, outs);
			}
		}
	}

	//	_________________________________________________________________________________ runGc ()
	/**
	 * This method calls System.gc() three times to try and force the VM to free up any
	 * unreferenced objects and reclaim the memory. The status is printed before and after.
	 * 
	 * @param outs The {@link OutputStream} to which the output is written.
	 */
	protected final void runGc(OutputStream outs) {
		String EOL = "\r\n";
		
		String beforeGc = "--------- BEFORE ----------" + EOL;
		String afterGc = "--------- AFTER -----------" + EOL;

		try {
			// The banners are not flushed here. The flush inside printStatus sends them out with
			// the status. printStatus handles its own write errors, so only the banner writes can
			// reach the catch.
			outs.write(beforeGc.getBytes());
			printStatus(outs);
			System.gc();
			System.gc();
			System.gc();
			outs.write(afterGc.getBytes());
			printStatus(outs);
		} catch (IOException e) {
			return;	// Ignore these errors
		}
	}
	
	/**
	 * Writes the stack of every live thread to the stream.
	 */
	protected final void printThreadDump(OutputStream outs) throws IOException {
		outs.write(threadDump().getBytes());
		outs.flush();
	}

	/**
	 * Saves the stack of every live thread to a temporary file and writes the file's name to the
	 * stream.
	 */
	protected final void saveThreadDumpToFile(OutputStream outs) throws IOException {
		// A null suffix gives ".tmp". Every call leaves a new file behind.
		File f = File.createTempFile("SCThreads", null);
		CommonUtils.writeText(f, threadDump());
		outs.write(("Thread dump saved to: " + f.getAbsolutePath()).getBytes());
		outs.flush();
	}

	private static String threadDump() {
		StringBuilder sb = new StringBuilder();
		// Each thread's stack is captured separately, and the order of threads is unspecified.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append("\r\n");
			for (StackTraceElement frame : e.getValue()) {
				sb.append("    at ").append(frame).append("\r\n");
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Writes the system properties to the stream. A word after the command ("env java")
	 * writes only the properties whose names hold it.
	 */
	protected final void printEnvironment(OutputStream outs, String command) throws IOException {
		// Expects a three-letter command word first. For example, "env Java" gives "java", which
		// matches "java.version". A bare "env" gives "", which contains-matches every name.
		String filter = command.length() > 3 ? command.substring(3).trim().toLowerCase() : "";
		outs.write(environment(filter).getBytes());
		outs.flush();
	}

	/**
	 * Saves the system properties to a temporary file and writes the file's name to the stream.
	 */
	protected final void saveEnvironmentToTemp(OutputStream outs) throws IOException {
		File f = File.createTempFile("SCEnv", null);
		CommonUtils.writeText(f, environment(""));
		outs.write(("Environment saved to: " + f.getAbsolutePath()).getBytes());
		outs.flush();
	}

	private static String environment(String filter) {
		StringBuilder sb = new StringBuilder();
		// The TreeSet sorts names, and only String-valued properties are listed. "<EMPTY>" covers
		// a property removed after listing.
		for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
			if (key.toLowerCase().contains(filter)) {
				sb.append(key).append(": ").append(System.getProperty(key, "<EMPTY>")).append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the entries of the folder named after "dir " in the command: name, size and time of
	 * the last change.
	 */
	protected final void listDirectory(OutputStream outs, String command) throws IOException {
		// The command must be at least 4 characters ("dir " plus a path), or substring throws.
		File folder = new File(command.substring(4).trim());
		File[] files = folder.listFiles();
		StringBuilder sb = new StringBuilder();
		// listFiles returns null when the path is not a folder or cannot be read.
		if (files == null) {
			sb.append("Unable to list ").append(folder.getAbsolutePath()).append("\r\n");
		} else {
			for (File f : files) {
				sb.append(f.isDirectory() ? "<DIR> " : "      ").append(f.getName()).append("  ").append(f.length())
					.append("  ").append(CommonUtils.formatDateTime(f.lastModified())).append("\r\n");
			}
			sb.append(files.length).append(" entries\r\n");
		}
		outs.write(sb.toString().getBytes());
		outs.flush();
	}

	//	_______________________________________________________ handle()
	/**
	 * This method takes care of communication with a single client and then returns. It is called
	 * by ConnectionTask on a separate thread. It opens the socket streams and processes commands
	 * until the client quits or the connection is lost.
	 */
	protected final void handle() {
		BufferedReader reader;
		BufferedOutputStream outs;
		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Output is buffered, so every writer must flush for the client to see anything.
			outs = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			com.velronia.logging.Logger2.log(com.velronia.logging.Logger2.ERROR, this, "Unable to create reader/writer for incoming email. " + e.getMessage());
			// Still closes the socket and sets stopped when opening the streams failed.
			close(null, null);
			return;
		}

		try {
			processCommands(reader, outs);
		} catch (Exception e) {
			// Unchecked failures from command handling are logged here with their stack trace.
			com.velronia.logging.Logger2.log(com.velronia.logging.Logger2.ERROR, this, e.getMessage(), e);
		}
	}//END: protected final void handle()

	//	___________________________________________________________________________________ execute
	/**
	 * Starts handling this client on a new thread.
	 */
	public final void execute() {
		ConnectionTask ct = new ConnectionTask(this);
		// Each call starts its own thread, so one client's session never blocks another's.
		new Thread(ct).start();	
	}//END: public final void execute()
	
}
