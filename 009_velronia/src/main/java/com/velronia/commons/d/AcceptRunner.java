/*
 * Accept loop for StatusServer: waits for clients on the server's socket, gives each a read
 * timeout and hands it to the session factory, whose session is started before the next accept.
 * Accept failures are logged and the loop carries on.
 */
package com.velronia.commons.d;

import com.velronia.commons.b.Session;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.Socket;

final class AcceptRunner implements Runnable {
  private StatusServer server;
  
  AcceptRunner(StatusServer server) {
    this.server = server;
  }
  
  public final void run() {
    Socket socket = null; 
    Session session = null;
    
    // Without a server socket there is nothing to accept on
    if (server.serverSocket == null) {
      LoggingFW.log(LoggingFW.ERROR, server, "Cannot accept client. TCP/IP server is null.");
      return;
    }
    
    LoggingFW.log(LoggingFW.INFO, server, "Status server is now ready to accept connections...");
    
    while(true) {
      // Interruption is only noticed between accepts; Thread.interrupted also clears the flag.
      if (Thread.interrupted()) {
        LoggingFW.log(LoggingFW.INFO, server, "Thread inturrupted. Will terminate the SMTP staging server");
        LoggingFW.log(LoggingFW.INFO, server, "SMTP Staging server terminated");
        return;
      }
      
      try {                  
        socket = server.serverSocket.accept();
        // 300 * 1000 ms gives reads on the client socket a five-minute timeout.
        socket.setSoTimeout(300 * 1000);
      } catch (IOException ioe) {           
        LoggingFW.log(LoggingFW.INFO, server, "Either accept failed or server was stopped: " + ioe.getMessage());
        continue;
      } catch (Exception e) {
        LoggingFW.log(LoggingFW.INFO, server, "Generic error occurred in SMTP staging server: " + e.getMessage());
        continue;

      }
      
      // Send socket to a thread to handle it, this frees up the listener
      // to accept new connections. 
      session = server.sessionFactory.createSession(socket);
      // If start2 blocked, no further client could connect until it returned.
      session.start2();
      
    }

    
  }

}
