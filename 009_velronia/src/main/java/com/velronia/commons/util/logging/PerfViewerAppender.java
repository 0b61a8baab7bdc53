package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that listens to logging events and sends them to a provided viewer for further processing. 
 */
public class PerfViewerAppender extends AppenderSkeleton {
	
	private PerformanceViewer viewer;
	
	public PerfViewerAppender(PerformanceViewer v) {
		this.viewer = v;
	}

	/**
	 * Splits the comma-separated message of the event into its fields. The text
	 * after the last comma is used as the enter and exit message.
	 */
	protected void append(LoggingEvent loggingEvent) {
		
		PerformanceViewer  pv = this.viewer;
		
		// Parse information
		String message = loggingEvent.getRenderedMessage();
		String tokens[] = new String[10];
		
		// -- Split message string into its components
		int i=0; 
		StringBuffer b = new StringBuffer(512);
		for (int index=0; index<message.length(); index++) {
			// Once ten fields are filled, commas stop splitting, so the rest of the message,
			// commas included, stays in the buffer and becomes the enter and exit message.
			if (message.charAt(index) != ',' || i >= 10) { 
				b.append(message.charAt(index)); 
			} else {
				tokens[i++] = b.toString().trim();
				b.setLength(0);
			}
		}

		// Fields used: 0 source IP, 1 enter time, 2 exit time, 4 thread name, 5 and 6 constructor
		// values, 8 class name. A message with fewer than seven commas leaves field 5 or 6 null,
		// and parsing then throws.
		PerformanceInfo p = new PerformanceInfo(Integer.parseInt(tokens[5]), Long.parseLong(tokens[6]));

		// There is always an enter and exit
		p.setEnterClassName(tokens[8]);
		p.setEnterMessage(b.toString().trim());
		p.setExitClassName(tokens[8]);
		p.setExitMessage(b.toString().trim());
		p.setSourceIP(tokens[0]);
		p.setThreadName(tokens[4]);
		p.setEnterTime(Long.parseLong(tokens[1]));
		p.setExitTime(Long.parseLong(tokens[2]));

		pv.addRecord(p);
	}

	public void close() {}

	public boolean requiresLayout() {
		return false;
	}

}
