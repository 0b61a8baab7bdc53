/*
 * Log4j appender that forwards each event to a RemoteViewer as the text "LEVEL: time - message",
 * together with the logger name and the numeric level.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FormatUtil;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class RemoteLogAppender extends AppenderSkeleton {

	private RemoteViewer viewer;
	
	public RemoteLogAppender(RemoteViewer viewer) {
		this.viewer = viewer;
	}
	
	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}

	protected void append(LoggingEvent theEvent) {
		// Exceptions, such as one from a null message, are dropped so that a failed forward does
		// not reach the logging caller.
		try{
			viewer.receiveLogMessage(theEvent.getLevel().toString() + ": " + FormatUtil.formatTime( theEvent.timeStamp ) + " - " + theEvent.getMessage().toString(), theEvent.getLoggerName(), theEvent.getLevel().toInt());
		}catch(Exception e){
		}
	}

}
