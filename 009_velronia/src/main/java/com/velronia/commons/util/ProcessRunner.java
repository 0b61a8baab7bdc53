package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class will run a process, the way you pass to it. Both the process output
 * console stream and error stream can be captured if needed.
 *
 */
public final class ProcessRunner {

    private boolean closeStdinOnStart = false;

    /**
     * Convenience method. Run the single process specified and wait for it
     * to complete. Do capture its error and Std Out stream in the two string
     * buffer params. This method blocks.
     *
     * @param cmd The exec command
     * @param stdout A StringBuffer. Will return the Std Out stream
     * @param stderr The error stream
     * @return Exit code. If <code>-1</code> then the process was not able to start.
     */
    public final int run(String cmd, StringBuffer stdout, StringBuffer stderr) {
        return run(cmd.trim().split("\\s+"), //
            stdout, //
            stderr);
    }

    /**
     * Convenience method. Run the single process specified and wait for it
     * to complete. Do capture its error and Std Out stream in the two string
     * buffer params. This method blocks.
     *
     * @param args Array of program name and any arguments
     * @param stdout A StringBuffer. Will return the Std Out stream
     * @param stderr The error stream
     * @return Exit code. If <code>-1</code> then the process was not able to start.
     */
    public final int run(String[] args, StringBuffer stdout, StringBuffer stderr) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        int exitValue;
        // A negative result means the process could not start or the wait was interrupted, and
        // then neither buffer is filled.
        if ((exitValue = execute(args, outStream, errorStream, null)) >= 0) {

            // Give the stream reader threads time to pick up the remaining output.
            GenericUtils.sleep(500); 

            if (stdout != null) {
                stdout.append(new String(outStream.toByteArray()));
            }
            if (stderr != null) {
                stderr.append(errorStream.toString());
            }
        }
        return exitValue;
    }

    /**
     * This will force closing of std in stream once the process starts. 
     */
    final public void enableStdinClose() {
        closeStdinOnStart = true;
    }

    /**
     * Execute the process specified
     *
     * @param args Command arguments
     * @param procStdOut Output stream to use for the process
     * @param procStdErr Error stream to use for the process
     * @param vars Environment variables; not used
     * @return process exit code. This the exit code of the process. If <code>-1</code>
     * is returned then the process was not able to start.
     */
    final public int execute(String[] args, OutputStream procStdOut, OutputStream procStdErr, String[] vars) {
        try {
            // Each array element is passed to the OS as one argument, with no shell parsing.
            Process proc = Runtime.getRuntime().exec(args, null);

            // Copy the error and output streams on their own threads.
            StreamPumper errorReader = new StreamPumper(this, proc.getErrorStream(), "ERROR: ", procStdErr);
            // Both streams are drained on separate threads so the process cannot block on a full
            // pipe before waitFor returns.
            StreamPumper outputReader = new StreamPumper(this, proc.getInputStream(), "", procStdOut);

            errorReader.start();
            outputReader.start();

            try {
                // Close the process's stdin if requested.
                if (closeStdinOnStart) { 
                    // Closing stdin sends end of file to the child's input.
                    proc.getOutputStream().close(); 
                }

                int exitCode = proc.waitFor();
                // The pumps may still be copying the last output: the caller closes the streams
                // once this returns. A child left running that holds the pipes is not waited for.
                errorReader.join(5000);
                outputReader.join(5000);
                return exitCode;
            } catch (InterruptedException e) {
                // An interrupted wait is logged and returns -1, the same value as a failure to
                // start, and the child keeps running.
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            }
        } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Run a process and detach from it immediately. In other words, do not wait
     * on it to exit.
     *
     * @param args arguments to pass to the process
     * @param vars environment variables; not used
     * @return true on success
     */
    final public boolean startDetached(String[] args, String[] vars) {
        try {
            // The process is neither waited on nor drained, so a child that writes a lot of output
            // can block once its pipes fill.
            Runtime.getRuntime().exec(args, null);
            return true;
        } catch (Exception e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
            return false;
        }
    }
}
