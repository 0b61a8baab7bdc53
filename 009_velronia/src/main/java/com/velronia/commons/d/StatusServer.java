/*
 * Opens a server socket on a port and starts an AcceptRunner thread that turns each client into a
 * session from the factory; the runner reads serverSocket and sessionFactory directly.
 */
package com.velronia.commons.d;

import com.velronia.commons.b.SessionFactory;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

public final class StatusServer {
  private boolean running = false;
  ServerSocket serverSocket = null;
  SessionFactory sessionFactory;
  

  public StatusServer(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }


  public final void listen(int port) {    
    try {
      serverSocket = new ServerSocket(port);
    } catch (IOException ioe) {
      LoggingFW.log(LoggingFW.ERROR, this, ioe.getMessage(), ioe);
      // A port already in use ends the JVM; other failures leave serverSocket null, so the runner
      // logs and returns.
      if (ioe instanceof BindException) {
        LoggingFW.log(LoggingFW.CRITICAL, this, "Another server is listening on status port.");
        System.exit(0);
        return;
      }
    }
    
    AcceptRunner ar = new AcceptRunner(this);
    Thread t;
    
    (t = new Thread(ar)).start();    
        
  }
    
}
