/*
 * Builds a text rendering of the current call stack when constructed with mode 1. The two-argument
 * constructor passes mode 2 and no message, so it does no stack work.
 */
package com.velronia.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

final class StackTraceDumper
{
  StackTraceDumper(DebugTracer tracer, int mode)
  {
    this(tracer, 2, null); }
  StackTraceDumper(DebugTracer tracer, int mode, String message) {
    if (mode == 1)
    {
      System.currentTimeMillis();
      
      // Renders the current call stack as text.
      Throwable throwable;
      (throwable = new Throwable()).fillInStackTrace();
      
      StringWriter localStringWriter = new StringWriter();
      throwable.printStackTrace(new PrintWriter(localStringWriter));
      
      localStringWriter.toString();
    }
  }
}
