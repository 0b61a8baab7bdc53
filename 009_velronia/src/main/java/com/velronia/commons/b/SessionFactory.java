package com.velronia.commons.b;

import java.net.Socket;

/**
 * AcceptRunner calls this once per accepted socket and then starts the returned session.
 */
public interface SessionFactory {

  /**
   * Creates a session for an accepted connection
   * @param socket the connected client socket
   * @return the session that serves the connection
   */
  public Session createSession(Socket socket);
}
