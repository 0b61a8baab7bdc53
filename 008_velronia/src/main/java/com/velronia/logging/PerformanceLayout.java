/*
 * Log4j layout that starts every line with the event date from the %d pattern and ends it with the
 * platform line separator. PerformanceEvent messages are rendered through describe, and all other
 * messages use log4j's rendered message text.
 */
package com.velronia.logging;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.PatternLayout;

public final class PerformanceLayout extends PatternLayout
{
  /**
   * Read once at class load, so lines end with the running platform's separator, for example \n on
   * Linux.
   */
  private static final String lineSeparator = System.getProperty("line.separator");
  
  
  
  public PerformanceLayout()
  {
    super("%d");
  }
  
  public final String format(LoggingEvent event) {
    String str = super.format(event);
    // Performance events get a marker and their describe text; other events get their rendered
    // message.
    if ((event.getMessage() instanceof PerformanceEvent))
    {
      PerformanceEvent perfEvent = (PerformanceEvent)event.getMessage();
      return new StringBuilder().append(str).append(" - [PERFORMANCE] ").append(perfEvent.describe()).append(lineSeparator).toString();
    }
    
    return new StringBuilder().append(str).append(event.getRenderedMessage()).append(lineSeparator).toString();
  }
}
