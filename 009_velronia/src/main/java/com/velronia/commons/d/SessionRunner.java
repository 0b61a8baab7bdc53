/*
 * Runnable adapter that runs one StatusConnection's serve loop; start2 gives each connection one.
 */
package com.velronia.commons.d;

final class SessionRunner implements Runnable {
  private StatusConnection session;
  
  SessionRunner(StatusConnection session) {
    this.session = session;
  }
  
  public final void run() {
    session.serve();
  }
  
}
