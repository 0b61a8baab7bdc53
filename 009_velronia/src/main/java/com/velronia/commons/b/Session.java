/*
 * Contract for starting a session; AcceptRunner calls start2 once per accepted socket.
 */
package com.velronia.commons.b;

public interface Session {
  public void start2(); 
}
