package com.velronia.archive;

import com.velronia.logging.Logger2;

import java.io.IOException;
import java.io.OutputStream;

public final class ProcessRunner {

  /**
   * <p>Run the process and wait for it to complete. Its output and error
   * streams are copied to the given streams.</p>
   * 
   * @param cmdStr1
   *          The command line
   * @param standardOut
   *          The output stream that receives the standard output
   * @param errorOut
   *          The output stream that receives the error output
   * @param debugCmdStr
   *          Not used
   * @return The exit code from the command execution, or -1 on error
   */
  public final int runProcess(String[] cmdStr1, OutputStream standardOut, OutputStream errorOut, String[] debugCmdStr) {
    try {
    	// A null environment makes the child inherit this process's environment.
    	Process process = Runtime.getRuntime().exec(cmdStr1, null);
      
      // pump the error and output streams
      StreamPump errorPump = new StreamPump(this, process.getErrorStream(), "ERROR: ", errorOut);
      StreamPump outputPump = new StreamPump(this, process.getInputStream(), "", standardOut);
      
      // kick them off
      errorPump.start();
      outputPump.start();
      
      int exitCode = -1;
      try {
        exitCode = process.waitFor();
        // The pumps are joined after waitFor so that all output has been copied before the exit
        // code is returned.
        errorPump.join();
        outputPump.join();
      } catch (InterruptedException e) {
    	  Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
        return -1;
      }
      return exitCode;
    } catch (IOException e) {
    	Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
      return -1;
    }
  }


  /**
   * <p>
   * Start a process but do not wait for it to complete. Return immediately after
   * starting the process.
   * </p>
   * 
   * @param cmdStr
   *          The command line
   * @param debugCmdStr
   *          Not used
   * @return True on success, False on error.
   */
  public final boolean startProcess(String[] cmdStr, String[] debugCmdStr) {
    try {
      Runtime.getRuntime().exec(cmdStr, null);
      return true;
    } catch (Exception ioe) {
    	Logger2.log(Logger2.ERROR, this, ioe.getMessage(), ioe);
      return false;
    }
  }
}
