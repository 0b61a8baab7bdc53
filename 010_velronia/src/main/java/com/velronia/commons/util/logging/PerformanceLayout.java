package com.velronia.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class PerformanceLayout extends PatternLayout {
	private static final String lineSeparator = System.getProperty("line.separator");
	
	public PerformanceLayout() {
		super("%d");
	}

	public String format(LoggingEvent event){
		String s = super.format(event);
		// Non-performance messages are appended via the event's rendered message rather than a formatted
		// PerformanceInfo.
		if( event.getMessage() instanceof PerformanceInfo == false) return s + event.getRenderedMessage() + lineSeparator;
		
		PerformanceInfo pi = (PerformanceInfo)event.getMessage();
		return s + " - [PERFORMANCE] " + pi.format() + lineSeparator;
		
	}

}
