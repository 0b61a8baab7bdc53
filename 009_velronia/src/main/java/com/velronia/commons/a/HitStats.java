/*
 * Renders a summary line of hit count, first and last encounter and source, all from constant
 * zeros; the two times go through GenericUtils.formatDateTime.
 */
package com.velronia.commons.a;

import com.velronia.commons.util.GenericUtils;

public final class HitStats {
  public final String toString() {
    final StringBuilder buf = new StringBuilder();
    buf.append("Hits: " + 0);
    buf.append(", first encounter: " + GenericUtils.formatDateTime(0L));
    buf.append(", last encounter: " + GenericUtils.formatDateTime(0L));
    buf.append(", source = " + 0);
    
    return buf.toString();
  }
}
