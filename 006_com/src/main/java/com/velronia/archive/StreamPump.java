/*
 * Thread that drains one process stream line by line, logging each line with a prefix at debug
 * level and copying it to an optional output stream. ProcessRunner runs one pump for standard
 * output and one for error. Reading both keeps either pipe from filling and stalling the child.
 */
package com.velronia.archive;

import com.velronia.logging.Logger2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

final class StreamPump
    extends Thread {
  private InputStream input;
  private String prefix;
  private OutputStream output;

  StreamPump(ProcessRunner processStarter, InputStream is, String prefixMsg, OutputStream os) {
    this.input = is;
    this.prefix = prefixMsg;
    this.output = os;
  }

  @Override
  public final void run() {
    BufferedReader reader = null;

    try {
      // Setup the writer
      PrintWriter writer = null;
      boolean needsFlush = false;
      // With a null output, lines are only logged.
      if (output != null) {
        writer = new PrintWriter(output);
      }

      // Setup the reader
      InputStreamReader isr = new InputStreamReader(input);
      reader = new BufferedReader(isr);
      String line = null;
      // readLine returns null once the process closes the stream, which ends the thread.
      while ((line = reader.readLine()) != null) {
        if (writer != null) {
          writer.println(line);
          needsFlush = true;
        }
        Logger2.log(Logger2.DEBUG, "ProcessStarter", prefix + line);
      }
      // Flushes once at the end and only if something was written; the caller's output stream is
      // not closed.
      if (writer != null && needsFlush) {
        writer.flush();
      }
    } catch (Exception e) {
    	// Any read failure is logged and ends the pump quietly, so join in ProcessRunner still
    	// returns.
    	Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
    }
  }
}
