/*
 * Callback for RemoteLogAppender that gets the formatted line, the logger name and the log4j
 * numeric level.
 */
package com.velronia.commons.util.logging;

public interface RemoteViewer
{
	public void receiveLogMessage(String logMessage, String loggerName, int logLevel);
}
