package com.velronia.logging;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.PatternLayout;

/**
 * This class customizes the output of the default prefix
 * with an addition of Performance information when it is available.
 */
public final class LogFormatter extends PatternLayout {
	/**
	 * Read once, so every formatted line ends with the platform's own line separator.
	 */
	private static final String lineSeparator = System.getProperty("line.separator");
	
	public LogFormatter(){
		// Specify the prefix that gets prepended to the actual log line.
		super("%d");
	}
	
	/**
	 * <p> Appends the Performance information to the prefix if the object 
	 * returned by getMessage() is a <code>TraceInfo</code>. </p>
	 * <p> Otherwise the event's rendered message is appended. </p>
	 */
	@Override
	public final String format(LoggingEvent event) {
	 	// The prefix built by the parent from the "%d" pattern comes first in both returned forms.
	 	String rc = super.format( event );
     
		// If the Object returned by getMessage() is of type TraceInfo, it "describe"s itself 
		// for the performance monitoring info. 
		if (event.getMessage() instanceof com.velronia.logging.TraceInfo){
			com.velronia.logging.TraceInfo ti = (com.velronia.logging.TraceInfo) event.getMessage();
			// TraceInfo events get a "[PERFORMANCE]" marker and their describe() text in place of
			// the event's rendered message.
			return rc + " - [PERFORMANCE] " + ti.describe() + lineSeparator;
		}
		
		// Otherwise, use the event's rendered message.
		return rc + event.getRenderedMessage() + lineSeparator;

	}
}
