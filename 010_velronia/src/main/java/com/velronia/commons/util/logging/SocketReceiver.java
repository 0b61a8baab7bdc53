/*
 * Reads serialized log4j events from one socket and replays them into a LoggerRepository, and is
 * meant to run on its own thread. The constructor wraps the socket stream with a class-name check.
 * Run loops, reading events until the stream ends or fails, and then closes the stream.
 */
package com.velronia.commons.util.logging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

public class SocketReceiver implements Runnable {
	private LoggerRepository repository;
	private ObjectInputStream input;
	/**
	 * Exact class names the stream may contain; "[Ljava.lang.String;" is the JVM name for a String
	 * array.
	 */
	private static final List EVENT_CLASSES = Arrays.asList(new String[] {
		"org.apache.log4j.spi.LoggingEvent",
		"org.apache.log4j.spi.LocationInfo",
		"org.apache.log4j.spi.ThrowableInformation",
		"org.apache.log4j.Level",
		"java.util.Hashtable",
		"java.lang.String",
		"[Ljava.lang.String;",
		"java.lang.Number",
		"java.lang.Integer",
		"java.lang.Long",
		"java.lang.Boolean"
	});
	
	public SocketReceiver( Socket socket, LoggerRepository r){
		repository = r;
		try
		{
			input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A class outside the list throws InvalidClassException, which is an
					// IOException, so run logs it and ends the connection.
					if( !EVENT_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in logging event stream");
					}
					return super.resolveClass(desc);
				}
			};
		} catch ( Exception e)
		{
			// When this fails, input stays null, so run fails on its first read and ends through
			// its general catch.
			LoggingFW.log( LoggingFW.ERROR, this, "Could not open ObjectInputStream to " + socket.toString() + e);
		}
	}

	public void run(){
		try{
			while(true){
				// read an event from the wire
				LoggingEvent event = (LoggingEvent)input.readObject();
				// get a logger from the hierarchy. The name of the logger
				// 	is taken to be the name contained in the event
				Logger remoteLogger = repository.getLogger(event.getLoggerName());
				// An event is passed on only if its level meets the local logger's effective
				// level, so local configuration filters remote events.
				if(event.getLevel().isGreaterOrEqual(remoteLogger.getEffectiveLevel())){
					remoteLogger.callAppenders(event);
				}
			}
		} catch(java.io.EOFException e) {
			LoggingFW.log( LoggingFW.WARN, this, "Caught java.io.EOFException closing conneciton.");
		} catch(java.net.SocketException e) {
			LoggingFW.log( LoggingFW.WARN, this, "Caught java.net.SocketException closing conneciton.");
		} catch(IOException e) {
			LoggingFW.log( LoggingFW.WARN, this, "Caught java.io.IOException: " + e);
			LoggingFW.log( LoggingFW.WARN, this, "Closing connection.");
		} catch(Exception e) {
			LoggingFW.log( LoggingFW.WARN, this, "Unexpected exception. Closing conneciton.", e);
		}
		try{
			input.close();
		} catch(Exception e) {
			LoggingFW.log( LoggingFW.WARN, this, "Could not close connection.", e);
		}
	}
}
