/*
 * Rejects the names "." and ".." and accepts every other name, null included; the server argument
 * is ignored.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters out dot entries (i.e. "." and "..").
 */
final class DotEntryFilter implements FilenameFilter {
  DotEntryFilter(DefaultFileManagerServer server) {
  }

  public final boolean accept(File dir, String name) {
    if (name != null && (name.equals(".") || name.equals(".."))) {
      return false;
    }
    return true;
  }
}
