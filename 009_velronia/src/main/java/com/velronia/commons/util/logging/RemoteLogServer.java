/*
 * Forwards log events to a RemoteViewer. run first attaches a RemoteLogAppender to the root
 * logger. It then listens on the port and hands each accepted connection to a log4j SocketNode on
 * its own thread, which replays the received events into the same repository so they reach that
 * appender too.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.LogManager;
import org.apache.log4j.Priority;
import org.apache.log4j.net.SocketNode;
import org.apache.log4j.spi.LoggerRepository;

final class RemoteLogServer implements Runnable {

	private final RemoteViewer viewer;
	private final int port;
	
	RemoteLogServer(RemoteViewer v, int port) {
		this.viewer = v;
		this.port = port;
	}
		

	public final void run() {

		
		// Register with Log4j
		RemoteLogAppender rsa = new RemoteLogAppender(this.viewer);
		// Events below INFO, such as DEBUG, are not passed on to the viewer.
		rsa.setThreshold(Priority.INFO);
	    LoggerRepository r = LogManager.getLoggerRepository();
		org.apache.log4j.Category cat = r.getRootLogger();
		cat.addAppender(rsa);
		
		// Start it
		try {
			ServerSocket    serverSocket = new ServerSocket(port);
			while (true) {
				Socket clientSocket = serverSocket.accept();
				SocketNode cs = new SocketNode(clientSocket, LogManager.getLoggerRepository());
				(new Thread(cs)).start();
		   
			}
		} catch (IOException e) {
			System.out.println("Error occurred while starting Remote Logging Server. " + e.getMessage());
		} 

		
	}
	
}
