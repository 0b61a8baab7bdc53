/*
 * Protocol message of type 14 carrying a change type, a base timestamp and an optional block of
 * delta bytes. readBody copies the bytes into a temporary file, which getTempFile then hands to
 * the caller. writeBody sends whatever temporary file is present, and a length of 0 when there is
 * none.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileDeltaHeader extends ProtocolHeader {
  private int changeType = 0;
  private long baseTimestamp;
  private long deltaSize;
  /**
   * Set by readBody only when the delta arrives complete; this class deletes it only on the
   * failure paths, so after success the caller owns the file.
   */
  private File tempFile;

  public FileDeltaHeader(int sessionId, long timestamp) {
    super(sessionId, timestamp);
  }

  public final File getTempFile() {
    return this.tempFile;
  }

  public final long getDeltaSize() {
    return this.deltaSize;
  }

  @Override
  protected final String getExtraData() {
    return "";
  }

  public final long getBaseTimestamp() {
    return this.baseTimestamp;
  }

  @Override
  public final int getType() {
    return 14;
  }

  public final int getChangeType() {
    return this.changeType;
  }

  @Override
  protected final void readBody(InputStream iStream)
    throws VelroniaException, IOException
  {
    this.changeType = readInt(iStream);
    this.baseTimestamp = readLong(iStream);

    this.deltaSize = readLong(iStream);

    // A size of 0 or less skips the download and leaves tempFile null.
    if (this.deltaSize > 0L) {
      this.tempFile = File.createTempFile("sync", ".tmp");

      boolean status = FileUtils.writeLimitedStream(this.tempFile, this.deltaSize, iStream);

      if (!status) {
        Logger.log(Logger.ERROR, this, "Unable to download file changes from the server to the local machine.");
        this.tempFile.delete();
      } else if (this.tempFile.length() != this.deltaSize) {
        Logger.log(Logger.ERROR, this, "Restoration ended prematurely.");
        this.tempFile.delete();
      } else {
        return;
      }
    }
    // Reached on every failure path and for an empty delta, so callers can test getTempFile for
    // null.
    this.tempFile = null;
  }

  @Override
  protected final void writeBody(OutputStream outputStream)
    throws IOException
  {
    writeInt(outputStream, this.changeType);
    writeLong(outputStream, this.baseTimestamp);

    if ((this.tempFile != null) && (this.tempFile.exists())) {
      // The length sent is taken from the file itself, not from deltaSize.
      writeLong(outputStream, this.tempFile.length());
      FileUtils.copyFileToStream(this.tempFile, outputStream);
    } else {
      writeLong(outputStream, 0L);
    }
  }
}
