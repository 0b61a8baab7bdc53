/*
 * Forwards every write to whatever stream the subclass returns and counts the bytes, running the
 * subclass hook once, before the first write that would push the total past the threshold; the
 * hook runs before getStream() is fetched for that write, so the subclass can switch streams
 * there.
 */
package com.velronia.commons.fileupload;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ThresholdOutputStream extends OutputStream {

	private int threshold;
	private long bytesWritten;
	private boolean thresholdReached;

	public ThresholdOutputStream(int threshold) {
		super();
		this.threshold = threshold;
	}

	public void write(int b) throws IOException {
		this.prepareWrite(1);
		this.getStream().write(b);
		bytesWritten+= 1;
	}

	public void write(byte[] b) throws IOException {
		this.prepareWrite(b.length);
		this.getStream().write(b);
		bytesWritten+= b.length;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		this.prepareWrite(len);
		this.getStream().write(b, off, len);
		bytesWritten+= len;
	}

	public void flush() throws IOException {
		this.getStream().flush();
	}

	public void close() throws IOException {
		try {
			this.flush();
		}
		catch (IOException ignore) {
			// Because we don't care
		}
		this.getStream().close();
	}

	public final boolean isThresholdExceeded() {
		return bytesWritten > threshold;
	}

	private void prepareWrite(int bytes) throws IOException {
		// Example with threshold 10: after 8 bytes, a 3-byte write gives 11 > 10 and fires the
		// hook, while reaching exactly 10 does not.
		if (!thresholdReached && bytesWritten + bytes > threshold) {
			onThresholdExceeded();
			this.thresholdReached = true;
		}
		
	}

	protected abstract void onThresholdExceeded() throws IOException;

	protected abstract OutputStream getStream();

}
