package com.velronia.commons.fileupload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers writes in memory until the threshold is passed, then continues them in the file.
 */
final public class SpillingOutputStream extends ThresholdOutputStream {
private OutputStream currentStream;
private ByteArrayOutputStream memoryBuffer;
/**
 * File the data is written to once the threshold is exceeded
 */
private File	file;
public SpillingOutputStream(int thresholdB, File file) {
	super(thresholdB);
	this.file = file;
	// Initial capacity equals the threshold, so the buffer need not grow before spilling.
	this.memoryBuffer = new ByteArrayOutputStream(thresholdB);
	this.currentStream = memoryBuffer;
}
/**
 * @return the underlying stream. Could be a byte array or a file
 */
@Override
final protected OutputStream getStream() { return currentStream; }

@Override
final protected void onThresholdExceeded() throws IOException {
	// Bytes already buffered go to the file first so its content stays in write order; nulling the
	// buffer makes getData return null afterwards.
	byte[] data = memoryBuffer.toByteArray();
	FileOutputStream f = new FileOutputStream(file);
	f.write(data);
	currentStream = f;
	this.memoryBuffer = null;
}
/**
 * @return true if this data is in memory. False if it is on disk
 */
final public boolean isInMemory() {
	// Data stays in memory exactly until the threshold is exceeded.
	if (isThresholdExceeded())
		return false;
	else
		return true;
}
/**
 * @return the data if it is in memory. Null otherwise
 */
final public byte[] getData() { return memoryBuffer==null ? null:memoryBuffer.toByteArray(); }
/**
 * @return the file the data spills over to once it no longer fits in memory
 */
final public File getFile() { return file; }
}
