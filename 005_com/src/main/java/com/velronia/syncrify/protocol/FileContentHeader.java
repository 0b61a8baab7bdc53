/*
 * Protocol message of type 4 that carries a whole file as a size followed by the file's bytes. On
 * write it sends the size given to setFileSize, then streams the file given to setFile in
 * 1024-byte blocks. On read it finds the session's active file through JobRegistry and overwrites
 * it with up to that many bytes. It then restores the file's recorded modification time and adds
 * the count to the session total.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import logging.Logger;
import com.velronia.syncrify.syncstate.JobRegistry;

import sync.engine.state.ActiveFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileContentHeader extends ProtocolHeader {
	private File file;
	private long bytesSent;
	private long fileSize;

	public FileContentHeader(int sessionId, long timestamp) {
		super(sessionId, timestamp);
	}

	@Override
	protected final String getExtraData() {
		return "";
	}

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	protected final void readBody(InputStream iStream) throws VelroniaException,
			IOException {
		this.fileSize = readLong(iStream);

		// Without a matching active file the body bytes are read and discarded.
		ActiveFile activeFile = JobRegistry.getInstance().getSyncToken(
				this.sessionId, this.timestamp, true);
		if (activeFile != null) {
			activeFile.prepare();

			checkDiskSpace(activeFile.getFile());

			// Opened without append, so any existing content is replaced.
			FileOutputStream fos = new FileOutputStream(activeFile.getFile());
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			long t = 0;
			this.bytesSent = 0L;
			// A short stream ends the loop early. bytesSent then holds the real count, and that
			// count is what goes into the session total.
			for (t = 0; t < this.fileSize; t++) {
				int c = iStream.read();
				if (c == -1) {
					Logger.log(Logger.WARN, this,
							"Input stream from the client ended prematurely...");
					break;
				}
				bos.write(c);
				this.bytesSent += 1L;
			}
			bos.close();
			fos.close();

			long timestamp = activeFile.getLastModified();

			// Writing reset the modification time, so the value recorded on the active file is put
			// back.
			activeFile.getFile().setLastModified(timestamp);

			JobRegistry.getInstance().addBytes(this.sessionId, this.bytesSent);

			if (this.bytesSent == this.fileSize) {
				String message = this.fileSize
						+ " bytes were successfully transferred";
			} else {
				String message = "File was sent partially. Expected size in bytes: "
						+ this.fileSize + ", actual size in bytes: "
						+ this.bytesSent;
			}
		} else {
			Logger.log(
					Logger.WARN,
					this,
					"Unable to find an activeFile for syncToken "
							+ this.timestamp);
			for (long s = 0; s < this.fileSize; s++) {
				if (iStream.read() == -1) {
					break;
				}
			}
		}
	}

	public final void setFile(File file) {
		this.file = file;
	}

	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	protected final void writeBody(OutputStream outputStream) throws IOException {
		writeLong(outputStream, this.fileSize);

		// Copies until end of file without looking at fileSize, so setFileSize has to equal the
		// file's length at send time. Otherwise the receiver reads a different number of bytes
		// than were sent.
		FileInputStream fis = new FileInputStream(this.file);
		BufferedInputStream bis = new BufferedInputStream(fis);

		byte[] buffer = new byte[1024];

		int len = 0;
		while ((len = bis.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		bis.close();
		fis.close();
	}
}
