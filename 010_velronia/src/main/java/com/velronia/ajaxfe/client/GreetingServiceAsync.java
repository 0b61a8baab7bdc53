package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>GreetingService</code>.
 */
public interface GreetingServiceAsync {
  /**
   * The reply String arrives through callback once the server answers.
   */
  void greetServer(String name, AsyncCallback callback);
}
