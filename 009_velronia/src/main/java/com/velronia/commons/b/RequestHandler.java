/*
 * Callback contract for processing one IndexedTask per handle call.
 */
package com.velronia.commons.b;

import com.velronia.commons.util.IndexedTask;

public interface RequestHandler {
  public void handle(IndexedTask indexedTask);
}
