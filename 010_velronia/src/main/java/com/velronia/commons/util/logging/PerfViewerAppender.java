/*
 * Turns comma-separated performance log lines into PerformanceInfo records and hands each one to
 * the PerformanceViewer given at construction; it needs no layout, and close does nothing.
 */
package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class PerfViewerAppender extends AppenderSkeleton {
	private PerformanceViewer perfViewer;
	
	public PerfViewerAppender( PerformanceViewer perfViewer){
		this.perfViewer = perfViewer;
	}
	protected void append(LoggingEvent event) {
		PerformanceViewer perfViewer = this.perfViewer;
		String logMsg = event.getRenderedMessage();
		String tokenMarker = ",";
		String[] tokenArray = new String[10];
		int currentToken = 0;

		// Comma separated fields go into tokenArray; the remainder stays in token
		StringBuffer token = new StringBuffer(512);

		for ( int i=0; i<logMsg.length(); i++)
		{
			// Only the first ten commas split the line, and later commas stay in the trailing
			// text; for example, "ip,100,250,x,main,3,150,y,Foo,done" fills entries 0 to 8 and
			// leaves "done" as the message.
			if (logMsg.charAt(i) == tokenMarker.charAt(0) && currentToken < tokenArray.length)
			{
				tokenArray[currentToken++] = token.toString().trim();
				token.setLength(0);
			}
			else
			{
				token.append(logMsg.charAt(i));
			}
		}
		
		PerformanceInfo perf;
		// Entries 5 and 6 must hold an int and a long; a line with too few fields leaves them
		// null, and parsing then throws.
		perf = new PerformanceInfo(Integer.parseInt(tokenArray[5]), Long.parseLong(tokenArray[6]));
		perf.setEnterClassName(tokenArray[8]);
		perf.setEnterMessage(token.toString().trim());
		perf.setExitClassName(tokenArray[8]);
		perf.setExitMessage(token.toString().trim());
		perf.setSourceIP(tokenArray[0]);
		perf.setThreadName(tokenArray[4]);

		perf.setEnterTime(Long.parseLong(tokenArray[1]));
		perf.setExitTime(Long.parseLong(tokenArray[2]));

		perfViewer.addRecord(perf);
	}

	public void close(){
		
	}

	public boolean requiresLayout(){
		return false;
	}
}
