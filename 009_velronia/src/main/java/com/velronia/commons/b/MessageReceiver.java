package com.velronia.commons.b;

/**
 * Receives event notifications.
 */
public interface MessageReceiver {

  /**
   * Receive event notification
   * @param event 
   */
  public void onMessage(int event, Object object);

}
