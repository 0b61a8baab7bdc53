/*
 * Base class of the sync protocol's messages, and the binary frame they share. Each message starts
 * with a type int, a session ID int, a timestamp long and an extra-data string, and a
 * type-specific body follows. write emits the frame and calls the subclass's writeBody. readHeader
 * reads the frame, builds the matching subclass through createHeader and lets that subclass parse
 * its own body. I/O failures and VelroniaExceptions with code 1 come back as a type 1 message, and
 * other VelroniaExceptions propagate. The static helpers fix how ints, longs and UTF-16 strings
 * are laid out.
 */
package com.velronia.syncrify.protocol;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sync.delta.DeltaSync;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.CipherHeader;
import com.velronia.crypto.FileUtils;
import logging.Logger;
import com.velronia.syncrify.syncstate.JobRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProtocolHeader {
	/**
	 * Together with sessionId, picks out the sync token a file transfer belongs to; the file
	 * headers pass both to JobRegistry.getSyncToken.
	 */
	protected long timestamp;
	protected int sessionId;

	public ProtocolHeader() {
	}

	public ProtocolHeader(int sessionId, long timestamp) {
		this.timestamp = timestamp;
		this.sessionId = sessionId;
	}

	/**
	 * Chooses a display label. A given file yields its name. Otherwise a directory list yields its
	 * own name, any other list yields its parent's name plus a slash, and a list with no parent
	 * yields RootFolder/. A null file with the non-directory list a/b/list.txt gives "b/".
	 * fileList must not be null when file is null.
	 */
	protected static String getFileLabel(File file, File fileList) {
		if (file != null) {
			return file.getName();
		}
		if (fileList.isDirectory()) {
			return fileList.getName();
		}

		if (fileList.getParentFile() != null) {
			return fileList.getParentFile().getName() + "/";
		}
		return "RootFolder/";
	}

	/**
	 * Throws when free space falls below MinDiskThreshold, which defaults to 26214400 bytes (25
	 * MiB). The exception's code 1 is what readHeader turns into a type 1 reply with code 3.
	 */
	protected final void checkDiskSpace(File file) throws VelroniaException {
		long minThreshold = AppConfig.getInstance()
				.getLongValue("MinDiskThreshold", 26214400);

		// For a file not created yet, the parent folder is used for the free-space query. If that
		// parent does not exist either, the check is skipped.
		if (!file.exists()) {
			File parentFolder = file.getParentFile();
			if ((parentFolder != null) && (!parentFolder.exists())) {
				return;
			}
			if (parentFolder != null) {
				file = parentFolder;
			}
		}
		if (file.exists()) {
			long bytes = file.getFreeSpace();
			// A reading under 10 bytes is logged but does not throw.
			if (bytes < 10L) {
				Logger.log(Logger.ERROR, this, "Free bytes for: "
						+ file.getAbsolutePath() + " is " + bytes);
				return;
			}
			if (file.getFreeSpace() < minThreshold) {
				Logger.log(Logger.ERROR, this, "Free bytes for: "
						+ file.getAbsolutePath() + " is " + bytes);
				throw new VelroniaException(
						"Server is out of disk space or quota assigned to your account.",
						1);
			}
		}
	}

	public static ProtocolHeader readHeader(InputStream inputStream)
			throws VelroniaException {
		ProtocolHeader header = null;
		int type = 0;
		int sessionId = -1;
		long timestamp = -1L;
		try {
			// Frame fields are read in the order write emits them; the extra-data string is read
			// and discarded.
			type = readInt(inputStream);
			sessionId = readInt(inputStream);
			timestamp = readLong(inputStream);
			readString(inputStream);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, "com.velronia.syncrify.protocol.ProtocolHeader", e.getMessage(), e);
			// Type 1 is always built as VersionedFileName, which the cast on the next line relies
			// on. sessionId and timestamp keep whatever was read before the failure, or -1 if
			// nothing was.
			header = createHeader(1, timestamp, sessionId);
			((VersionedFileName) header).setVersionedName(2, e.getMessage());
			return header;
		}
		try {
			header = createHeader(type, timestamp, sessionId);
			// An unknown type gives null, so readHeader returns null without reading any body.
			if (header != null) {
				header.readBody(inputStream);
			}
		} catch (IOException e) {
			Logger.log(Logger.ERROR, "com.velronia.syncrify.protocol.ProtocolHeader", e.getMessage(), e);
			header = createHeader(1, timestamp, sessionId);
			((VersionedFileName) header).setVersionedName(2, e.getMessage());
			return header;
		} catch (VelroniaException e) {
			if (e.getCode() == 1) {
				Logger.log(Logger.ERROR, "com.velronia.syncrify.protocol.ProtocolHeader", e.getMessage());
				header = createHeader(1, timestamp, sessionId);
				((VersionedFileName) header)
						.setVersionedName(3, e.getMessage());
			} else {
				// Any other VelroniaException is wrapped again with the original as its cause.
				throw new VelroniaException(e.getMessage(), e);
			}
		}
		return header;
	}

	/**
	 * Maps type numbers 1 to 14 to message classes, and any other number yields null. Types 9, 10
	 * and 12 receive only the session ID. Type 11 receives neither value, so its session ID and
	 * timestamp are not taken from the frame.
	 */
	private static ProtocolHeader createHeader(int headerType, long timestamp,
			int sessionId) {
		ProtocolHeader header = null;
		if (headerType == 2) {
			header = new FileStatusRequest(sessionId, timestamp);
		} else if (headerType == 1) {
			header = new VersionedFileName(sessionId, timestamp);
		} else if (headerType == 3) {
			header = new FileListReply(sessionId, timestamp);
		} else if (headerType == 4) {
			header = new FileContentHeader(sessionId, timestamp);
		} else if (headerType == 5) {
			header = new TimedRequest(sessionId, timestamp);
		} else if (headerType == 6) {
			header = new FilePatch(sessionId, timestamp);
		} else if (headerType == 7) {
			header = new FileAppendHeader(sessionId, timestamp);
		} else if (headerType == 8) {
			header = new ChunkTransfer(sessionId, timestamp);
		} else if (headerType == 9) {
			header = new DirectoryListing(sessionId);
		} else if (headerType == 10) {
			header = new ActiveFileList(sessionId);
		} else if (headerType == 11) {
			header = new ClientInfoHeader();
		} else if (headerType == 12) {
			header = new SessionRequest(sessionId);
		} else if (headerType == 13) {
			header = new DeltaRequest(sessionId, timestamp);
		} else if (headerType == 14) {
			header = new FileDeltaHeader(sessionId, timestamp);
		}
		return header;
	}

	// Mode 1 replaces the foreign separator with the local one; any other mode does the reverse.
	public static String convertSeparators(String path, int toUnix) {
		if (path == null) {
			return null;
		}

		char replaceWith = 0;
		char replace = 0;

		char[] chars = null;
		// The local separator comes from FileUtils, and the other slash counts as foreign. On a
		// platform whose separator is '/', mode 1 turns a\b into a/b, and any other mode turns a/b
		// into a\b.
		replaceWith = FileUtils.fileSeparator.charAt(0);
		if (replaceWith == '\\') {
			replace = '/';
		} else {
			replace = '\\';
		}

		chars = path.toCharArray();
		for (int j = 0; j < chars.length; j++) {
			if (toUnix == 1) {
				if (chars[j] == replace) {
					chars[j] = replaceWith;
				}
			} else if (chars[j] == replaceWith) {
				chars[j] = replace;
			}
		}

		return new String(chars);
	}

	public final long toLocalTime(long time, int timeZoneOffset) {
		return time
				- JobRegistry.getInstance().getTimeZoneOffset(this.sessionId);
	}

	protected abstract String getExtraData();

	public final int getSessionId() {
		return this.sessionId;
	}

	public abstract int getType();

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long t) {
		this.timestamp = t;
	}

	protected abstract void readBody(InputStream inputStream)
			throws VelroniaException, IOException;

	/**
	 * A new DeltaSync is made for each call, and its readInt and readLong set the byte layout.
	 * That layout has to agree with CipherHeader's intToBytes and longToBytes, which the write
	 * helpers use.
	 */
	protected static int readInt(InputStream inputStream) throws IOException {
		DeltaSync deltaSync = new DeltaSync();
		return deltaSync.readInt(inputStream);
	}

	protected static long readLong(InputStream inputStream)
			throws VelroniaException, IOException {
		DeltaSync deltaSync = new DeltaSync();
		return deltaSync.readLong(inputStream);
	}

	/**
	 * Strings travel as a byte-length int followed by that many UTF-16 bytes. A negative length or
	 * an early end of stream throws VelroniaException.
	 */
	protected static String readString(InputStream inputStream)
			throws VelroniaException, IOException {
		int len = readInt(inputStream);
		if (len < 0) {
			throw new VelroniaException("Invalid string length: " + len);
		}

		// Starting capacity is capped at 4096, so a very large declared length does not allocate
		// its full size before any byte arrives.
		ByteArrayOutputStream bytesFromClient = new ByteArrayOutputStream(
				Math.min(len, 4096));
		for (int i = 0; i < len; i++) {
			int byteRead = inputStream.read();

			if (byteRead == -1) {
				String errorMessage = "Unexpected EOF occurred. Total expected bytes: "
						+ len + ", actual bytes: " + (i + 1);
				throw new VelroniaException(errorMessage);
			}
			bytesFromClient.write(byteRead);
		}

		return new String(bytesFromClient.toByteArray(), "UTF-16");
	}

	public final void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Must keep the same field order that readHeader reads.
	 */
	public final void write(OutputStream oStream) throws IOException {
		writeInt(oStream, getType());
		writeInt(oStream, this.sessionId);
		writeLong(oStream, this.timestamp);

		writeString(oStream, getExtraData());
		writeBody(oStream);
	}

	protected abstract void writeBody(OutputStream outputStream)
			throws IOException;

	protected static void writeInt(OutputStream stream, int value)
			throws IOException {
		stream.write(CipherHeader.intToBytes(value));
	}

	protected static void writeLong(OutputStream stream, long value)
			throws IOException {
		stream.write(CipherHeader.longToBytes(value));
	}

	protected static void writeString(OutputStream stream, String value)
			throws IOException {
		// Java's UTF-16 encoder puts a byte-order mark in front, so "ab" is sent as length 6
		// followed by 6 bytes. readString's UTF-16 decoding uses that mark.
		byte[] bytes = value.getBytes("UTF-16");
		writeInt(stream, bytes.length);
		stream.write(bytes);
	}

	/**
	 * Copies at most expectedBytes in reads of up to 4096 bytes and returns the count copied. An
	 * early end of stream stops the copy and is logged. For 10000 expected bytes the chunks are
	 * 4096, 4096 and then 1808.
	 */
	public final long copyBytes(InputStream inputStream,
			OutputStream outputStream, int expectedBytes) throws IOException {
		long totalBytesRead = 0L;
		int chunk = 4096;
		byte[] buffer = new byte[chunk];

		while (true) {
			if (totalBytesRead + 4096L < expectedBytes) {
				chunk = 4096;
			} else {
				chunk = (int) (expectedBytes - totalBytesRead);
			}

			// A chunk of zero means everything expected has been copied; with expectedBytes of 0
			// nothing is read and 0 is returned.
			if (chunk == 0) {
				break;
			}
			if (chunk < 0) {
				Logger.log(Logger.WARN, this,
						"Number of bytes left to read is in negative. "
								+ "Total bytes needed to be read = "
								+ ", read so far = " + totalBytesRead
								+ ", byte left to be read = " + chunk);
			}

			int actualRead = inputStream.read(buffer, 0, chunk);

			if (actualRead == -1) {
				break;
			}

			outputStream.write(buffer, 0, actualRead);
			totalBytesRead += actualRead;
		}

		if (totalBytesRead != expectedBytes) {
			Logger.log(
					Logger.WARN,
					this,
					"Unable to read entire block of data. Wanted to read "
							+ expectedBytes + ", actually read "
							+ totalBytesRead);
		}

		return totalBytesRead;
	}
}
