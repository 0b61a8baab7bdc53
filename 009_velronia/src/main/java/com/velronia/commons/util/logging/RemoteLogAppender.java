package com.velronia.commons.util.logging;

import com.velronia.commons.util.GenericUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This is an object that is loaded into the log4j framework. It intercepts the log4j messages
 * and then pushes them on to a viewer.
 */
public class RemoteLogAppender extends AppenderSkeleton {
	
	private RemoteViewer viewer;
	
	public RemoteLogAppender(RemoteViewer v) {
		this.viewer = v;
	}

	/**
	 * Formats the event as "LEVEL: event time - message" and hands it to the viewer.
	 */
	protected void append(LoggingEvent loggingEvent) {
		
		// Any exception from formatting or from the viewer is swallowed and the event is dropped,
		// so a failing viewer never reaches the logging caller.
		String str = "INFO";
		try {
			
			str = loggingEvent.getLevel().toString() + 
					": " + GenericUtils.formatDateTime(loggingEvent.timeStamp) + 
					" - " + loggingEvent.getMessage().toString();	
			this.viewer.receiveLogMessage(str, loggingEvent.getLoggerName(), loggingEvent.getLevel().toInt());
		} catch (Exception e) {
			// Ignored
		}

	}

	/**
	 * Not used
	 */
	public void close() {}

	/**
	 * Returns false because append builds its own text and never uses a layout.
	 */
	public boolean requiresLayout() { 
		return false;
	}

}
