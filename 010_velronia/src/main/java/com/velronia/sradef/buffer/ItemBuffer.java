/*
 * Holds a list of items that clear() empties in place.
 */
package com.velronia.sradef.buffer;

import java.util.ArrayList;
import java.util.List;

public final class ItemBuffer {

  private List items = new ArrayList();

  public final void clear() {
    items.clear();
  }
}
