package com.velronia.logging;

import org.apache.log4j.spi.LoggingEvent;
import a.a.b.o;

/**
 * Layout that prefixes each line with the "%d" pattern output and tags performance events
 * separately.
 */
public final class PerformanceLayout extends o
{
  private static final String lineSeparator = System.getProperty("line.separator");
  
  
  
  public PerformanceLayout()
  {
    super("%d");
  }
  
  public final String a(LoggingEvent event) {
    String str = super.a(event);
    // Performance events get a marker and their describe text; other events fall back to their
    // toString.
    if ((event.b() instanceof PerformanceEvent))
    {
      PerformanceEvent localPerformanceEvent = (PerformanceEvent)event.b();
      return new StringBuilder().append(str).append(" - [PERFORMANCE] ").append(localPerformanceEvent.describe()).append(lineSeparator).toString();
    }
    
    return new StringBuilder().append(str).append(event.toString()).append(lineSeparator).toString();
  }
}
