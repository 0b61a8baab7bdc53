/*
 * Log4j socket appender that renames events before sending: append rebuilds each event under a new
 * RemoteLogger, keeping its level and message.
 */
package com.velronia.commons.util.logging;

import java.net.InetAddress;

import org.apache.log4j.spi.LoggingEvent;

public class CustomSocketAppender extends org.apache.log4j.net.SocketAppender {
	
	public CustomSocketAppender(){
		super();
	}
	
	public CustomSocketAppender( InetAddress address, int port){
		super(address, port);
	}
	
	public CustomSocketAppender( String address, int port){
		super(address, port);
	}
	
    public void append(LoggingEvent event) {
    	RemoteLogger remoteLogger = new RemoteLogger();  // Re-issue the event under the RemoteLogger
    	// Passing null as the throwable drops any exception attached to the original event.
    	LoggingEvent newEvent = new LoggingEvent(event.fqnOfCategoryClass, remoteLogger, event.getLevel(), event.getMessage(), null);
    	
        super.append(newEvent);
    }	
	
}
