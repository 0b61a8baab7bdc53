package com.velronia.commons.status;

import com.velronia.commons.callback.Action;
import com.velronia.commons.callback.SocketHandlerFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Creates a listener thread and binds it to the given port. 
 * Listens for connections from the Client and performs action defined by the 
 * way the server was created. On its own, this class merely accepts connection 
 * requests from the Client and hands them to the factory's handlers.
 */
public final class StatusServer {
	
	/**
	 * Stays null if binding fails with anything other than BindException; the accept thread then
	 * logs and ends.
	 */
	ServerSocket serverSocket = null;
	
	private boolean running = false;
	
	SocketHandlerFactory connectionFactory;

	/**
	 * Constructs this server. When a connection is received, it is passed to a handler
	 * created by the given factory.
	 * 
	 * @param factory	Object to handle incoming connections
	 */
	public StatusServer(SocketHandlerFactory factory) {
		connectionFactory = factory;
	}//ConnectionServer
	
	
	/**
	 * Starts the server and listens for connections on the given port. Incoming connections 
	 * will be processed by the server.
	 * 
	 * @param port				Port to listen for connections
	 */
	public final void start2(int port) {
		startOnAddress(port, null);
	}

	/**
	 * Same as {@link #start2(int)}, listening on the given local address only (all addresses
	 * when null).
	 */
	public final void startOnAddress(int port, InetAddress bindAddress) {
	
		//  Create the server socket
		try {
			// Backlog of 50 pending connections; a null bindAddress listens on all local
			// addresses.
			serverSocket = new ServerSocket(port, 50, bindAddress);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			// Port already in use stops the whole process with exit status 0.
			if (e instanceof BindException) {
				LoggingFW.log(LoggingFW.CRITICAL, this, "Another server is listening on status port.");
				System.exit(0);
				return;
			}
		}
		
		Thread acceptThread = new Thread(
			new Runnable() {public final void run() {
			if (serverSocket == null) {
				LoggingFW.log(LoggingFW.ERROR, StatusServer.this, "Cannot accept client. TCP/IP server is null.");
				return;
			}
			LoggingFW.log(LoggingFW.INFO, StatusServer.this, "Status server is now ready to accept connections...");
			while(true) {
			
				// Checked only between accepts; a thread blocked in accept is not woken by an
				// interrupt. Thread.interrupted also clears the flag.
				if (Thread.interrupted()) {
					LoggingFW.log(LoggingFW.INFO, StatusServer.this, "Thread inturrupted. Will terminate the SMTP staging server");
					LoggingFW.log(LoggingFW.INFO, StatusServer.this, "SMTP Staging server terminated");
					return;
				}
			
				Socket socket;
				try {
					// Read timeout of 300,000 ms applies to every later read on this client
					// socket.
					socket = serverSocket.accept();
			
					//  If a client doesn't do anything for 5 minutes, the server will kill it
					socket.setSoTimeout(1000 * 60 * 5);
					
				} catch (IOException e) {
					LoggingFW.log(LoggingFW.INFO, StatusServer.this, "Either accept failed or server was stopped: " + e.getMessage());
					// A failed accept skips this client and the loop carries on with the next
					// accept.
					continue;
				} catch (Exception e) {
					LoggingFW.log(LoggingFW.INFO, StatusServer.this, "Generic error occurred in SMTP staging server: " + e.getMessage());
					continue;
				}
				
				// The factory must return a non-null Action, and execute must return quickly
				// because no further client is accepted until it does.
				Action actionObj = connectionFactory.createHandler(socket);
				actionObj.execute();
			}//while
			}
			});
		acceptThread.start();
	}//start
		
}//class StatusServer
