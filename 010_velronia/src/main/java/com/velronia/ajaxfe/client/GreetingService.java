package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;

/**
 * The client side stub for the RPC service.
 */
public interface GreetingService extends RemoteService {
  /**
   * Must match GreetingServiceAsync.greetServer, which takes an added callback.
   */
  String greetServer(String name);
}
