/*
 * A thread that reads a process stream line by line, copies each line to an optional output
 * stream, and logs it at debug level after the prefix. It stops when the stream ends. A read or
 * write failure is logged, not thrown.
 */
package com.velronia.archive;

import com.velronia.logging.ActivityLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

final class StreamPumper extends Thread {
   private InputStream input;
   private OutputStream output;
   private String prefix;

   /**
    * The owner argument is not stored.
    */
   StreamPumper(ProcessRunner owner, InputStream input, String prefix, OutputStream output) {
      this.input = input;
      this.prefix = prefix;
      this.output = output;
   }

   public final void run() {
      try {
         PrintWriter writer = null;
         boolean linesProcessed = false;
         if(this.output != null) {
            // Autoflush on println sends each line to the output as soon as it is read.
            writer = new PrintWriter(this.output, true);
         }

         // Uses the platform default charset, since no charset is given.
         InputStreamReader isr = new InputStreamReader(this.input);
         BufferedReader lineReader = new BufferedReader(isr);

         String line = null;
         while((line = lineReader.readLine()) != null) {
            if(writer != null) {
               writer.println(line);
               linesProcessed = true;
            }

            // Also log each of the lines.
            ActivityLog.log(ActivityLog.DEBUG, "ProcessStarter", this.prefix + line);
         }

         if(writer != null && linesProcessed) {
            writer.flush();
         }
      } catch (Exception e) {
         ActivityLog.log(ActivityLog.ERROR, this, e.getMessage(), e);
      }
   }
}
