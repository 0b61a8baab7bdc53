package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

final class StreamPumper extends Thread {

    private InputStream input;
    private String prefix;
    private OutputStream output;

    /**
     * The caller argument is not stored.
     */
    StreamPumper(ProcessRunner caller, InputStream input, String prefix, OutputStream ostream) {
        this.input = input;
        this.prefix = prefix;
        this.output = ostream;
    }

    @Override
    public final void run() {
        try {
            PrintWriter writer = null;
            boolean toWrite = false;

            if (output != null) {
                // Autoflush is on, so each println is flushed to the output.
                writer = new PrintWriter(output, true);
            }

            // Read the stream line by line, copying each line to the output
            // (if any) and logging it with the prefix.
            InputStreamReader bis = new InputStreamReader(input);
            BufferedReader reader = new BufferedReader(bis);
            String line;

            while ((line = reader.readLine()) != null) {
                if (writer != null) {
                    // The other pump of the process may write to the same stream: each line
                    // goes out whole.
                    synchronized (output) {
                        writer.println(line);
                    }
                    toWrite = true;
                }
                // Every line is logged even when no output stream is given.
                LoggingFW.log(LoggingFW.DEBUG, "ProcessStarter", prefix + line);
            }

            if (writer != null) {
                if (toWrite) {
                    writer.flush();
                }
            }
        } catch (Exception e) {
            // Read errors end the pump and are only logged.
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        }
    }
}
