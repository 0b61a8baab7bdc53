package com.velronia.commons.status;

import com.velronia.commons.callback.Action;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * For each status client, there will be one of these. Handles a client request e.g. get
 * status, run garbage collector, terminate.
 *
 */
public class StatusClientHandler implements Action {
	
	/** Time this class was loaded, reported as the server start time */
	public final static long startTime = System.currentTimeMillis();	
	
	/** Socket connected to the status client */
	private Socket socket;
	
	private boolean done;
	
	/**
	 * Constructs this handler to handle a client connection.
	 * 
	 * @param s						Socket for the client (incoming communication)
	 */
	public StatusClientHandler(Socket s) {
		socket = s;
		done = false;
	}//StatusHandler
	

	/**
	 * Closes the reader, socket
	 * 
	 * @param in	Reader for the client
	 * @param out	Writer for the client
	 */
	protected final void closeAll(BufferedReader in, OutputStream out) {
		try {
			done = true;
			if (in != null) in.close();
			if (out != null) out.close();
			if (socket != null) socket.close();
		} catch (Exception e) {
			return;
		} finally {
			socket = null;
		}
	}//closeAll
	
	/**
	 * Prints status of the status server 
	 */
	protected void printStatus(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String nl = "\r\n";
		sb.append("Current Time:             ").append(FormatUtil.formatTime(System.currentTimeMillis())).append(nl);
		sb.append("Server running since:     ").append(FormatUtil.formatTime(startTime)).append(nl);
		sb.append("Total free memory:        ").append(FormatUtil.getFreeMemory()).append(nl);
		sb.append("Total allocated memory:   ").append(FormatUtil.getTotalMemory()).append(nl);
		sb.append("Total max memory:         ").append(FormatUtil.getMaxMemory()).append(nl);
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to print status data to status client. " + e.getMessage());
		}
	}//printStatus
	
	/**
	 * Gets the remote system's IP as a string
	 */
	protected final String getRemoteAddress() {
		if (socket == null) return null;
		
		SocketAddress remoteAddress = socket.getRemoteSocketAddress();
		if (remoteAddress == null) return null;
		
		if (remoteAddress instanceof InetSocketAddress) { 
			return ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
		} 
		return remoteAddress.toString();
	}//getRemoteAddress
	
	/**
	 * Prints the help message
	 */
	protected void printHelp(OutputStream out) {
		StringBuffer sb = new StringBuffer(512);
		String nl = "\r\n";
		sb.append("status -       Displays status of the server").append(nl);
		sb.append("gc -           Run garbage collector").append(nl);
		sb.append("cr -           Display information about crawlers").append(nl);
		sb.append("killc -        Terminate all crawlers").append(nl);
		sb.append("terminate -    Terminate server").append(nl);
		sb.append("runtasks -     Run scheduled tasks").append(nl);
		sb.append("loop -         Display processes stuck in loop").append(nl);
		sb.append("quit -         Exit this client").append(nl);
		sb.append("h -            Display help").append(nl);
		
		try {
			out.write(sb.toString().getBytes());
			out.flush();
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to write help data to status client. " + e.getMessage());
		}
	}//printHelp

	protected void processCommands(BufferedReader in, OutputStream out) {
		printStatus(out);
		String line = "";
		String previousStep = "";
		try {
			while (!done) {
				out.write("\r\nEnter command or h for help>".getBytes());
				
				out.flush();
				line = in.readLine();
				
				if (line == null) {
					closeAll(in, out);
					return;
				}//if
				
				//  If a blank line was entered, we obtain the line based on what the previous line
				//  was.
				if (line.trim().length() == 0 ) {
					if (previousStep.equals("status")) {
						line = "status";
					} else {
						line = "";
					}
				}//if
				
				previousStep = line;
	
				if (line.equals("status")) {
					printStatus(out);
				} else if (line.equals("quit")) {
					closeAll(in, out);
					return;
				} else if (line.equals("gc")) {
					runGc(out);
				} else if (line.equals("terminate")) {
					if (socket != null && socket.getInetAddress() != null && socket.getInetAddress().isLoopbackAddress()) {
						terminate(out);
					} else {
						out.write("terminate is only allowed from the local host\r\n".getBytes());
						out.flush();
					}
				} else if (line.equals("h")) {
					printHelp(out);
				} else {
					out.write((line + " is an invalid command\r\n").getBytes());
					out.flush();
				}			
			}//while
		} catch (IOException e) {
			closeAll(in, out);
			return;
		}
	}//processCommands
	
	/**
	 * Execute the garbage collector a few times
	 */
	protected final void runGc(OutputStream out) {
		String before = "--------- BEFORE ----------\r\n";
		String after = "--------- AFTER -----------\r\n";
		try {
			out.write(before.getBytes());
			printStatus(out);
			System.gc();
			System.gc();
			System.gc();
			out.write(after.getBytes());
			printStatus(out);
		} catch (IOException e) {
			return;
		}
	}//runGc
	

	protected final void handle() {
		
		BufferedReader in = null;
		BufferedOutputStream out = null;
		
		try {
			in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedOutputStream(socket.getOutputStream(), 255);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to create reader/writer for incoming email. " + e.getMessage());
			closeAll(null, null);
			return;
		}
	
		try {
			processCommands(in, out);
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return;
		}
	}//handle
	
	/**
	 * Handles the client conversation on a new thread
	 * 
	 */
	@Override
	public final void execute() {
		(new Thread(new Runnable() { public final void run() { handle(); }})).start();
	}//execute
	

	/**
	 * Terminates the server by exiting the JVM.
	 * 
	 * @param out OutputStream to write status.
	 */
	protected void terminate(OutputStream out) {
		LoggingFW.log(LoggingFW.INFO, this, "Received a termination request from " 
					+  socket.getRemoteSocketAddress());
		System.exit(0);
	}//terminate
}//class StatusClientHandler
