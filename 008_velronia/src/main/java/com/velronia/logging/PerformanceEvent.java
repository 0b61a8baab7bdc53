/*
 * Supplies the text that PerformanceLayout writes for a performance record. describe builds a
 * comma-separated line tagged EXIT, and toString puts further comma-separated fields in front of
 * it.
 */
package com.velronia.logging;

import java.io.Serializable;

public final class PerformanceEvent
  implements Serializable
{
  private static String label = null;
  
  public final String describe() {
    if (0L == -1L)
    {
      return new StringBuilder().append("ENTER, ").append((String)null).append(", 0").append(", 0").append(", 0, ").append((String)null).append(", ").append((String)null).toString();
    }
    
    StringBuilder sb = new StringBuilder().append("EXIT , ").append((String)null).append(", 0").append(", 0").append(", ");
    return sb.append(0L == -1L ? -1L : 0L).append(", ").append((String)null).append(", ").append((String)null).toString();
  }
  
  
  public final String toString() {
    return new StringBuilder().append(String.valueOf((Object)null)).append(", 0").append(", 0").append(", ").append(describe()).toString();
  }
}
