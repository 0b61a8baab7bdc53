/*
 * Forwards each log event as one line of text, together with the logger name and numeric level, to
 * the RemoteViewer passed at construction.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.GenericUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteLogAppender extends AppenderSkeleton {
	private RemoteViewer perfViewer;
	
	public RemoteLogAppender( RemoteViewer test){
		this.perfViewer = test;
	}
	protected void append(LoggingEvent event) {
		// Builds text such as "INFO: <timestamp> - message"; an exception from the viewer or from
		// the formatting is swallowed, so a failed delivery does not reach the caller.
		try
		{
			// Uses the event's own time as the timestamp.
			perfViewer.receiveLogMessage(
					event.getLevel().toString() + ": " + 
					GenericUtils.formatTimestamp( event.timeStamp) + " - " +
					event.getMessage().toString(),
					event.getLoggerName(), 
					event.getLevel().toInt());
		} catch ( Exception e)
		{
			// Delivery failures are ignored
		}
	}

	public void close(){
		
	}

	public boolean requiresLayout(){
		return false;
	}
}
