package app.crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This stream wrapper captures the last line of output that has been written to the stream
 * and also writes the same output to the caller stream if caller wants.
 *<p>
 * Lines are terminated by \n; surrounding whitespace such as a trailing \r is trimmed.
 */
public final class LineCaptureStream extends OutputStream {

	/**
	 * Collects the bytes of the current, not yet finished, line; it is replaced with a new buffer
	 * at each newline.
	 */
	private ByteArrayOutputStream lineBuffer;
	private OutputStream wrapped;
	private boolean closed = false;
	private String lastLine;

	/**
	 * Creates a new line-capture stream wrapper over the provided output stream. The
	 * wrapped output stream can be null and in this case output will not be written
	 * to any final stream.
	 *
	 * @param original Original output stream
	 */
	public LineCaptureStream(OutputStream original) {
		wrapped = original;
		lineBuffer = new ByteArrayOutputStream();
	}

	/** {@inheritDoc} */
	@Override
	public final void close() {
		closed = true;
		if (wrapped != null) {
			try {
				wrapped.close();
			} catch (IOException ioe) {
				// nothing to do here
			}
		}
	}

	/**
	 * Returns true if the stream is closed or false if still open.
	 *
	 * @return a true if the stream is closed by the caller and a false if still open
	 */
	public final boolean isClosed() {
		return closed;
	}

	/**
	 * Writes the byte to the stream. This method is used by the <code>println()</code>
	 * method so any byte data is written and not necessarily only human readable
	 * character.
	 */
	@Override
	public final void write(int oneByte) throws IOException {
		// Byte 10 is '\n'. It ends a line and is not stored, and a lone '\r' stays in the buffer
		// until it is trimmed.
		if (oneByte == 10) {
			// line completed. Take a string representation
			try {
				// The line is decoded as UTF-8 only once it is complete, so multibyte characters
				// split across single-byte writes decode correctly.
				lastLine = new String(lineBuffer.toByteArray(), "UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				// should never occur since UTF-8 is supported everywhere
				lastLine = new String(lineBuffer.toByteArray()).trim();
			}
			lineBuffer = new ByteArrayOutputStream();
		} else {
			// add this byte to the buffer
			lineBuffer.write(oneByte);
		}

		// also write this byte to specified wrapped stream
		if (wrapped != null) {
			// Every byte, including the newline, is passed through unchanged. Calls after close
			// still reach the closed wrapped stream.
			wrapped.write(oneByte);
		}
	}

	/** Returns the last completed line */
	public final String getLastLine() {
		// Before the first newline there is no completed line, so an empty string is returned
		// instead of null.
		if (lastLine == null) return "";
		return lastLine;
	}




}
