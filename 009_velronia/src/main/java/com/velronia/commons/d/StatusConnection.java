/*
 * Runs a line-based status console for one client socket. start2 starts a thread through
 * SessionRunner that calls serve, which wraps the socket streams and hands them to
 * processCommands; that prints a status block, then repeatedly prompts, reads one line and
 * dispatches it until the client quits, disconnects or an I/O error occurs. closeSession sets
 * closed, which ends the loop, and clears socket, so methods that read socket afterwards see null.
 * Replies end lines with CRLF and are encoded with the platform default charset.
 */
package com.velronia.commons.d;

import com.velronia.commons.b.Session;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class StatusConnection implements Session {
  private Socket socket;
  private boolean closed;

  /**
   * Set once when the class is initialized, so every connection reports the same start time.
   */
  public static final long startTime = System.currentTimeMillis();

  public StatusConnection(Socket socket) {
    this.socket = socket;
    this.closed = false;
  }

  /**
   * Close the connection nicely, dont throw any errors that might happen. Calling this method repeatedly
   * does no harm.
   * 
   * @param reader
   * @param os
   */
  protected final void closeSession(BufferedReader reader, OutputStream os) {
    // closed is set first and socket is cleared in finally, so the loop stops and a later call
    // never reaches the old socket even if closing fails; close errors are swallowed.
    try {
      closed = true;
      if (reader != null) {
        reader.close();
      }
      if (os != null) {
        os.close();
      }
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {
    } finally {
      socket = null;
    }
  }

  protected void printStatus(OutputStream os) {
    StringBuffer response = new StringBuffer(512);
    String newLine = "\r\n";
    response.append("Current Time:             ").append(GenericUtils.formatDateTime(System.currentTimeMillis())).append(newLine);
    response.append("Server running since:     ").append(GenericUtils.formatDateTime(startTime)).append(newLine);
    response.append("Total free memory:        ").append(GenericUtils.getFreeMemoryMb()).append(newLine);
    response.append("Total allocated memory:   ").append(GenericUtils.getTotalMemoryMb()).append(newLine);
    response.append("Total max memory:         ").append(GenericUtils.getMaxMemoryMb()).append(newLine);

    try {
      os.write(response.toString().getBytes());
      os.flush();
    } catch (IOException ioe) {
      LoggingFW.log(LoggingFW.ERROR, this, "Unable to print status data to status client. " + ioe.getMessage());
    }
  }

  /**
   * Returns the peer's IP text for an InetSocketAddress, any other address's toString, or null
   * once the session is closed or when the socket has no peer.
   */
  protected final String getRemoteAddress() {
    if (socket == null) {
      return null;
    }

    SocketAddress obj;
    if ((obj = socket.getRemoteSocketAddress()) == null) {
      return null;
    }
    if (obj instanceof InetSocketAddress) {
      return ((InetSocketAddress) obj).getAddress().getHostAddress();
    }
    return obj.toString();
  }

  /**
   * Writes the list of available commands.
   * 
   * @param os
   */
  protected void printHelp(OutputStream os) {
    StringBuffer response = new StringBuffer(512);
    String NEWLINE = "\r\n";
    response.append("status -       Displays status of the server").append(NEWLINE);
    response.append("gc -           Run garbage collector").append(NEWLINE);
    response.append("cr -           Display information about crawlers").append(NEWLINE);
    response.append("killc -        Terminate all crawlers").append(NEWLINE);
    response.append("terminate -    Terminate server").append(NEWLINE);
    response.append("runtasks -     Run scheduled tasks").append(NEWLINE);
    response.append("loop -         Display processes stuck in loop").append(NEWLINE);
    response.append("quit -         Exit this client").append(NEWLINE);
    response.append("h -            Display help").append(NEWLINE);

    try {
      os.write(response.toString().getBytes());
      os.flush();
    } catch (IOException ioe) {
      LoggingFW.log(LoggingFW.ERROR, this, "Unable to write help data to status client. " + ioe.getMessage());
    }
  }

  /**
   * Allows for multiple commands:
   * 
   * 
   * @param reader
   * @param os
   */
  protected void processCommands(BufferedReader reader, OutputStream os) {
    // preCommand keeps the previous command, after blank-line substitution, so a blank line can
    // repeat status.
    String command = "";
    String preCommand = "";

    // Display some default info on server before the prompt
    printStatus(os);
    
    
    try {      
      // This loop continues until the connection is closed
      while (closed == false) {
        os.write("\r\nEnter command or h for help>".getBytes());
        os.flush();

        // This can happen if the client is disconnected. In that case just
        // exit silently.
        if ((command = reader.readLine()) == null) {
          closeSession(reader, os);

          break;
        } else if (command.trim().length() == 0) {
          // A blank line after status shows status again; after gc or any other command it becomes
          // the empty command and is reported as invalid, as in " is an invalid command".
          if (preCommand.equals("status")) {
            command = "status";          
          } else {
            command = "";
          }
        }
        // Storing the substituted value means a run of blank lines keeps refreshing status.
        preCommand = command;
          
        
        // For the last command if the user inputs nothing, then
        // reissue the last command. This has been limited to just
        // to status command, because its very useful to quickly refresh
        // the current status.
        if (command.equals("status")) {
          printStatus(os);
        } else if (command.equals("quit")) {
          closeSession(reader, os);
          break;
        } else if (command.equals("gc")) {
          runGc(os);
        } else if (command.equals("terminate")) {
          // getInetAddress gives the peer's address, so only a client connecting from a loopback
          // address may stop the JVM.
          if (socket != null && socket.getInetAddress() != null && socket.getInetAddress().isLoopbackAddress()) {
            terminate(os);
          } else {
            os.write("terminate is only allowed from the local host\r\n".getBytes());
            os.flush();
          }
        } else if (command.equals("h")) {
          printHelp(os);
        } else {
          os.write((command + " is an invalid command\r\n").getBytes());
          os.flush();
        }
        
      }
    } catch (IOException ioe) {
      closeSession(reader, os);
    }
  }

  
  
  /**
   * Prints status, asks the JVM to collect three times, then prints status again so the memory
   * figures can be compared; write errors are ignored.
   */
  protected final void runGc(OutputStream os) {
    String dashes1 = "--------- BEFORE ----------\r\n";
    String dashes2 = "--------- AFTER -----------\r\n";
    try {
      os.write(dashes1.getBytes());
      printStatus(os);      
      System.gc(); System.gc(); System.gc();
      os.write(dashes2.getBytes());
      printStatus(os);
    } catch (IOException ioe) {
    }
  }

  /**
   * Sets up the streams and runs the command loop on the calling thread; exceptions from the loop
   * are logged with their stack trace rather than thrown.
   */
  protected final void serve() {
    BufferedReader reader;
    BufferedOutputStream os;

    try {
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // The 255-byte buffer holds replies until the flush that follows each one.
      os = new BufferedOutputStream(socket.getOutputStream(), 255);
    } catch (IOException ioe) {
      LoggingFW.log(LoggingFW.ERROR, this, "Unable to create reader/writer for incoming email. " + ioe.getMessage());
      closeSession(null, null);
      return;
    }

    try {
      processCommands(reader, os);
      return;
    } catch (Exception e) {
      LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
      return;
    }

  }

  /**
   * Returns at once; each connection is served on its own new thread.
   */
  public final void start2() {
    SessionRunner sr = new SessionRunner(this);
    (new Thread(sr)).start();
  }

  
  /**
   * Logs the peer address and exits the JVM with status 0, ending the server and every session;
   * socket must still be set, which processCommands checks before calling.
   */
  protected void terminate(OutputStream os) {
    LoggingFW.log(LoggingFW.INFO, this, "Received a termination request from " + socket.getRemoteSocketAddress());
    System.exit(0);
  }
  
  
}
