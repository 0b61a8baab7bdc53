/*
 * Captures a file's absolute path, modification time, length and directory flag, either from a
 * live File or from a pipe-separated string. It writes them back out with serialize, or as a
 * listing row with toString. The string constructor reads the layout that serialize writes, which
 * is tagged with a leading "1".
 */
package com.velronia.syncrify.ping;

import com.velronia.a.error.ConfigException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TokenList;

import java.io.File;

public final class FileRecord {
  private String path;
  private long lastModified;
  private long length;
  private boolean isDirectory;

  /**
   * A null file leaves every field at its default: path null, numbers 0, not a directory. A
   * missing file keeps its path but records -1 for both time and length, so it differs from an
   * existing empty file.
   */
  public FileRecord(File file) {
    if (file == null) {
      return;
    }
    path = file.getAbsolutePath();
    if (file.exists()) {
      lastModified = file.lastModified();
      length = file.length();
      isDirectory = file.isDirectory();
    } else {
      lastModified = -1L;
      length = -1L;
    }
  }

  public FileRecord(String inSerialized) throws ConfigException {
    TokenList tl = new TokenList(inSerialized, "|");
    if (tl.size() < 2) {
      throw new ConfigException("A deserialized file cannot have less than two tokens");
    }

    // Only the "1" tag is accepted; any other first token is rejected with the whole input in the
    // message.
    if (tl.getValue(0).equals("1")) {
      try {
        this.lastModified = Long.parseLong(tl.getValue(1));
        this.length = Long.parseLong(tl.getValue(2));
        this.isDirectory = (Integer.parseInt(tl.getValue(3)) == 1);
        this.path = tl.joinFrom(3);
      } catch (NumberFormatException nfe) {
        throw new ConfigException("Either LMD or length is invalid. " + inSerialized);
      }
    } else {
      throw new ConfigException("Invalid serialized string. " + inSerialized);
    }
  }

  public final String getPath() {
    return path;
  }

  /**
   * Layout is tag, time, length, 0 or 1, then path; e.g. a 2048-byte plain file gives
   * "1|<time>|2048|0|<path>".
   */
  public final String serialize() {
    return "1|" + this.lastModified + "|" + this.length + "|" + (this.isDirectory ? "1" : "0") + "|" + this.path;
  }

  @Override
  public final String toString() {
    // Formatted time goes in a 22-wide column, then "<DIR>" or the formatted length in a 14-wide
    // column, then two spaces and the path.
    StringBuffer sb = new StringBuffer();
    sb.append(CommonUtils.padRight(CommonUtils.formatDateTime(this.lastModified), 22, ' '));
    if (this.isDirectory)
      sb.append(CommonUtils.padLeft("<DIR>", 14, ' '));
    else {
      sb.append(CommonUtils.padLeft(CommonUtils.formatNumber(this.length), 14, ' '));
    }
    sb.append("  ").append(this.path);
    return sb.toString();
  }
}
