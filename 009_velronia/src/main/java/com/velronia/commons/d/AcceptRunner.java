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
      LoggingFW.log(40000, server, "Cannot accept client. TCP/IP server is null.");
      return;
    }
    
    LoggingFW.log(20000, server, "Status server is now ready to accept connections...");
    
    while(true) {
      if (Thread.interrupted()) {
        LoggingFW.log(20000, server, "Thread inturrupted. Will terminate the SMTP staging server");
        LoggingFW.log(20000, server, "SMTP Staging server terminated");
        return;
      }
      
      try {                  
        socket = server.serverSocket.accept();
        socket.setSoTimeout(300 * 1000);
      } catch (IOException ioe) {           
        LoggingFW.log(20000, server, "Either accept failed or server was stopped: " + ioe.getMessage());
        continue;
      } catch (Exception e) {
        LoggingFW.log(20000, server, "Generic error occurred in SMTP staging server: " + e.getMessage());
        continue;

      }
      
      // Send socket to a thread to handle it, this frees up the listener
      // to accept new connections. 
      session = server.sessionFactory.createSession(socket);
      session.start2();
      
    }

    
  }

}
