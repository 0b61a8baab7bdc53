/*
 * Does nothing: both checks report false, and the owner methods return false without touching the
 * file.
 */
package com.velronia.fileattr;

import java.io.File;

public final class NullFileAttributeHandler
  implements FileAttributeHandler
{
  public final boolean isSpecial(File file) {
    return false;
  }
  
  public final boolean isSymbolicLink(File file) {
    return false;
  }
  
  public final boolean saveOwner(File file) {
    return false;
  }
  
  public final boolean restoreOwner(File file) {
    return false;
  }
  
  public final boolean transferOwner(File target, File source) {
    return false;
  }
}
