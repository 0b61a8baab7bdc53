/*
 * Log4j pattern layout that fills a $L marker in the formatted line with the method name and line
 * number of the code that called the LoggingFW class. It finds that caller by taking a fresh stack
 * trace inside format and locating the LoggingFW frame nearest the top of the stack.
 */
package com.velronia.logging;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.PatternLayout;

public final class CallerLayout extends PatternLayout
{
  public CallerLayout(String pattern)
  {
    super(pattern);
  }
  
  public CallerLayout() {}
  
  // Replaces "$L" with the calling method and line number.
  public final String format(LoggingEvent event)
  {
    String formatted = super.format(event);
    String conversionPattern;
    // indexOf greater than 0 is required, so a $L at the very start of the pattern is left as it
    // is.
    if ((conversionPattern = getConversionPattern()).indexOf("$L") > 0)
    {
      Throwable throwable;
      (throwable = new Throwable()).fillInStackTrace();
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      int callerIndex = -1;
      // The frame after the last logging framework frame is the caller.
      for (int j = stackTrace.length - 1; j >= 0; j--) {
        if (stackTrace[j].getClassName().equals("com.velronia.commons.util.logging.LoggingFW"))
        {
          callerIndex = j;
          break;
        }
      }
      // If no LoggingFW frame is found, or it sits at index 0, the line is returned unchanged.
      if (callerIndex > 0)
      {
        StringBuffer callerText;
        (callerText = new StringBuffer(100)).append(stackTrace[(callerIndex + 1)].getMethodName()).append("(Line: ");
        
        callerText.append(stackTrace[(callerIndex + 1)].getLineNumber()).append(")");
        // Text containing $ is not substituted, because replaceFirst reads $ in a replacement as a
        // group reference. For example, a method named access$000 leaves $L in place.
        if (callerText.toString().indexOf("$") == -1) {
          return formatted.replaceFirst("\\$L", callerText.toString());
        }
        return formatted;
      }
      
      return formatted;
    }
    
    return formatted;
  }
}
