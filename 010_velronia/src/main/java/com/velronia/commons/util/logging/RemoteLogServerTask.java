/*
 * Runs a socket server that takes serialized log4j logging events from remote clients and replays
 * them through the local logger hierarchy. run first attaches an appender built from the viewer to
 * the root logger, then accepts connections, starting one thread per client. Each thread
 * deserializes events through a stream that resolves only allow-listed class names. It hands each
 * event to the appenders of the local logger with the same name if the event's level meets that
 * logger's effective level.
 */
package com.velronia.commons.util.logging;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This class creates a Socket server that receives remote log entries
 * and forwards them to the viewer.
 */

final class RemoteLogServerTask implements Runnable {
	private final RemoteViewer viewer;
	private final int port;
	
	/**
	 * Classes that make up a serialized log4j LoggingEvent.
	 */
	private static final List EVENT_CLASSES = Arrays.asList(new String[] {
		"org.apache.log4j.spi.LoggingEvent",
		"org.apache.log4j.spi.LocationInfo",
		"org.apache.log4j.spi.ThrowableInformation",
		"org.apache.log4j.Level",
		"org.apache.log4j.Priority",
		"java.util.Hashtable",
		"java.lang.String",
		"java.lang.Number",
		"java.lang.Boolean",
		"java.lang.Byte",
		"java.lang.Character",
		"java.lang.Short",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Float",
		"java.lang.Double"
	});
	
	/**
	 * Strips the array prefixes and the L...; wrapper from a class descriptor name before the
	 * allow-list check. For example, "[Ljava.lang.String;" becomes "java.lang.String", and "[B"
	 * reduces to the one-letter primitive code "B", which is accepted because it came from an
	 * array.
	 */
	private static boolean isEventClass (String name) {
		String n = name;
		while (n.startsWith("[")) n = n.substring(1);
		if (n.length() == 1 && !n.equals(name)) return true; // array of primitives
		if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		return EVENT_CLASSES.contains(n);
	}
	
	/**
	 * Reads log events from the given socket and passes them to the loggers
	 * of the local repository.
	 */
	private static void readEvents (Socket socket) {
		LoggerRepository hierarchy = LogManager.getLoggerRepository();
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
				protected Class resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Rejecting here stops any class outside the list before an instance of it is
					// built.
					if (!isEventClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in log event stream");
					}
					return super.resolveClass(desc);
				}
			};
			while (true) {
				LoggingEvent event = (LoggingEvent) ois.readObject();
				Logger remoteLogger = hierarchy.getLogger(event.getLoggerName());
				// Remote events are filtered by the local logger's effective level, so local
				// configuration decides what reaches the appenders.
				if (event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())) {
					remoteLogger.callAppenders(event);
				}
			}
		} catch (EOFException e) {
			// Client closed the connection
		} catch (Exception e) {
			System.out.println ("Error occurred while reading remote log entries. " + e.getMessage());
		} finally {
			try { if (ois != null) ois.close(); } catch (IOException ignore) { }
			try { socket.close(); } catch (IOException ignore) { }
		}
	}
	
	RemoteLogServerTask (RemoteViewer viewer, int port) {
		this.viewer = viewer;
		this.port = port;
	}
	
	public final void run () {
		// Attach the viewer's appender to the root Logger.
		RemoteLogAppender appender = new RemoteLogAppender(viewer);
		// Events below INFO skip this appender but can still reach any other appenders on the root
		// logger.
		appender.setThreshold(Priority.INFO);
		LogManager.getLoggerRepository().getRootLogger().addAppender(appender); 
		
		ServerSocket ss;
		try {
			ss = new ServerSocket(port);
			// The loop ends only when the ServerSocket cannot be opened or accept throws, and that
			// stops the server for good.
			while (true) {
				final Socket clientSocket = ss.accept();
				// One thread per client keeps a long-lived connection from blocking accept for the
				// others.
				new Thread (new Runnable() {
					public void run () {
						readEvents(clientSocket);
					}
				}).start();
			}
		} catch (IOException e) {
			// Just log the error
			System.out.println ("Error occurred while starting Remote Logging Server. " + e.getMessage());
		}
	}
}
