/*
 * Protocol message of type 7 whose body is a byte count followed by that many raw bytes to add to
 * the end of a file being synced. On read, it finds the session's active file through JobRegistry
 * by session ID and timestamp, checks disk space and appends the bytes. It then sets the file's
 * modification time back to the recorded value and adds the byte count to the session total.
 * writeBody emits only the count, so the sender has to stream the bytes right after write.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import logging.Logger;
import com.velronia.syncrify.syncstate.JobRegistry;

import sync.engine.state.ActiveFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileAppendHeader extends ProtocolHeader {
  /**
   * Declared length of the appended data: readBody takes it from the stream, and a sender sets it
   * with setExpectedSize.
   */
  private long expectedSize = 0L;
  private long bytesWritten;

  public FileAppendHeader(int sessionId, long timestamp) {
    super(sessionId, timestamp);
  }

  @Override
  protected final String getExtraData() {
    return "";
  }

  @Override
  public final int getType() {
    return 7;
  }

  public final void setExpectedSize(long expectedSize)
  {
    this.expectedSize = expectedSize;
  }

  @Override
  protected final void readBody(InputStream iStream)
    throws VelroniaException, IOException
  {
    this.expectedSize = readLong(iStream);

    ActiveFile activeFile = JobRegistry.getInstance().getSyncToken(this.sessionId, this.timestamp, true);

    if (activeFile != null) {
      activeFile.prepare();

      checkDiskSpace(activeFile.getFile());

      // Opened in append mode, so the bytes go after the file's current content instead of
      // replacing it, unlike FileContentHeader.
      FileOutputStream fos = new FileOutputStream(activeFile.getFile(), true);
      BufferedOutputStream bos = new BufferedOutputStream(fos);

      long t = 0L;
      this.bytesWritten = 0L;
      // Copies one byte at a time up to expectedSize. If the stream ends first, the loop stops and
      // bytesWritten holds how many actually arrived, e.g. 600 of 1000.
      for (t = 0; t < this.expectedSize; t++) {
        int c = iStream.read();
        if (c == -1) {
          Logger.log(Logger.WARN, this, "Input stream from the client ended prematurely...");
          break;
        }
        bos.write(c);
        this.bytesWritten += 1L;
      }
      bos.close();
      fos.close();

      long timestamp = activeFile.getLastModified();

      // Writing changed the file's modification time, so it is set back to the value stored on the
      // active file.
      activeFile.getFile().setLastModified(timestamp);

      // Only the bytes actually written count toward the session total.
      JobRegistry.getInstance().addBytes(this.sessionId, this.bytesWritten);

      if (this.bytesWritten == this.expectedSize) {
        String message = this.expectedSize + " bytes were successfully transferred";
      }
      else {
        String message = "File was sent partially. Expected size in bytes: " + this.expectedSize + ", actual size in bytes: " + this.bytesWritten;
      }

    }
    else
    {
      Logger.log(Logger.WARN, this, "Unable to find an activeFile for syncToken " + this.timestamp);
      // With no active file the declared bytes are still consumed, so the next message on the
      // stream starts in the right place.
      for (long skipped = 0L; skipped < this.expectedSize && iStream.read() != -1; skipped++) { }
    }
  }

  @Override
  protected final void writeBody(OutputStream outputStream) throws IOException {
    writeLong(outputStream, this.expectedSize);
  }
}
