package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.exceptions.ProtocolException;
import com.velronia.crypto.CipherHeader;
import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.sync.delta.DeltaSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The generic class for the message.  It provides the core API to
 * allow its child classes to implement their own messages by just
 * overwriting the read/write methods.
 * 
 * Every message starts with a header made of the type (int), the client
 * code (int), the timestamp (long) and a prefix string, followed by the
 * fields of the specific message.
 */
public abstract class Message {
	/** Client code of the message */
	protected int code;
	/** Timestamp of the messages */
	protected long timestamp;
	
	/**
	  Default constructor does nothing
	 */
	public Message() {
		super();
	}
	
	/**
	  Constructor initializes the base class properties
	 */
	public Message(int code, long timestamp) {
		this.timestamp = timestamp;
		this.code = code;
	}
	
	/**
	  Returns the display name from the specified directory and 
	  file name.  If the file reference is not null, then returns the 
	  name of the file.  Otherwise, if the directory is a directory, its
	  name is returned; else the name of its parent followed by "/", or
	  "RootFolder/" if there is no parent.
	  
	  @param file	Reference to the directory entry
	  @param directory	name of the directory.
	  @return String Display name
	 */
	protected static String getDisplayName(File file, File directory) {
		String name = null;
		if (file != null) {
			// When file is null, directory must not be null.
			name = file.getName();
		}
		else if (directory.isDirectory()) {
			name = directory.getName();
		}
		else {
			if (directory.getParentFile() != null) {
				name = directory.getParentFile().getName() + "/";
			}
			else {
				name = "RootFolder/";
			}
		}
		return name;
	}
	
	/**
	  Creates the appropriate message based on the message type read from the
	  input stream.  It returns the null for unknown message type.  The 
	  caller must validate whether the type is valid or not.
	  @param is InputStream that should be read
	 */
	public static Message readMessage(InputStream is) throws ProtocolException, IOException {
		Message msg = null;

		int type = readInt(is);
		int clientCode = readInt(is);
		long timstamp = readLong(is);
		// The prefix string is read and discarded; every subclass shown writes "".
		readString (is);

		// An unknown type returns null with the header consumed and its fields unread, so the
		// stream is no longer aligned on a message.
		switch (type) {
			case 1 : {
				msg = new TextMessage(clientCode, timstamp);
				break;
			}
			case 2 : {
				msg = new SyncRequest (clientCode, timstamp);
				break;
			}
			case 3 : {
				msg = new MessageType3(clientCode, timstamp);
				break;
			}
			case 4 : {
				msg = new MessageType4 (clientCode, timstamp);
				break;
			}
			case 5 : {
				msg = new NameMessage(clientCode, timstamp);
				break;
			}
			case 6 : {
				msg = new MessageType6 (clientCode, timstamp);
				break;
			}
			case 7 : {
				msg = new MessageType7 (clientCode, timstamp);
				break;
			}
			case 8 : {
				msg = new MessageType8 (clientCode, timstamp);
				break;
			}
			case 9 : {
				// These three keep timestamp 0 and ignore the value from the header.
				msg = new DirectoryListing (clientCode);
				break;
			}
			case 10 : {
				msg = new EntryList (clientCode);
				break;
			}
			case 11 : {
				// Neither client code nor timestamp is passed, so code stays 0 unless setCode is
				// called.
				msg = new SessionInfo();
				break;
			}
			case 12 : {
				msg = new FileStatus(clientCode);
				break;
			}
			case 13 : {
				msg = new MessageType13 (clientCode, timstamp);
				break;
			}
			case 14 : {
				msg = new MessageType14 (clientCode, timstamp);
				break;
			}
		}

		if (msg != null) {
			msg.readFields(is);
		}
		return msg;
	}
	
	/**
	  Converts the separators of the path.
	  @param data Data that needs to be translated
	  @param direction Value indicating the direction of the translation. If
	   the direction is 1, the other platform's separator is replaced with
	   the local one.  Otherwise the local separator is replaced with the
	   other platform's separator.
	  @return String Translated string.
	 */
	public static String convertSeparators(String data, int direction) {
		if (data == null) {
			return null;
		}
		char clientSeparator = FileUtils.separator.charAt(0);
		// Only '/' and '\\' are swapped. With local '/', direction 2 turns "a/b" into "a\\b";
		// direction 1 turns it back.
		char serverSeparator = clientSeparator == '\\' ? '/' : '\\';
		
		char[] dataArr = data.toCharArray();
		for (int i = 0; i < dataArr.length; i++) {
			if (direction == 1) {
				if (dataArr[i] == serverSeparator) {
					dataArr[i] = clientSeparator;
				}
			} 
			else {
				if (dataArr[i] == clientSeparator) {
					dataArr[i] = serverSeparator;
				}
			}
		}
		return new String (dataArr);
	}
	
	/**
	  Converts the specified client time to server's time zone.
	  @param clientTime A valid client time in the millisec.
	  @param mode Not used.
	 */
	public final long toServerTime(long clientTime, final int mode) {
		// mode is ignored. Subtracts the offset registered for this message's client code.
		return clientTime - JobRegistry.getInstance().getTimeOffset(code);
	}
	
	/**
	  Returns a String specific to the list.
	 */
	protected abstract String getPrefix();
	
	/** Returns the client code of the message */
	public final int getCode() {
		return code;
	}
	
	/**
	  Returns type of the message
	 */
	public abstract int getType();
	
	/**
	  Returns timestamp of the message 
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	  Sets timestamp of the message 
	 */
	public void setTimestamp(long timeStamp) {
		this.timestamp = timeStamp;
	}
	
	/**
	  Read the data based on the message type.  This method will be
	  called by child classes.
	  @param is Input stream to be read
	 */
	protected abstract void readFields(InputStream is)
		throws ProtocolException, IOException;

	/**
	  Read integer whose size is 4 bytes.
	  @param is InputStream to be read
	 */
	protected static int readInt(InputStream is) throws IOException {
		return DeltaSync.readInt(is);
	}

	/**
	  Read long whose size is 8 bytes.
	  @param is InputStream to be read
	 */
	protected static long readLong(InputStream is) throws 
		ProtocolException, IOException {

		try {
			return DeltaSync.readLong(is);
		} catch (VelroniaException e) {
			throw new ProtocolException(e.getMessage());
		}
	}

	/**
	  Reads a length-prefixed string: an int length followed by that many
	  bytes, which are decoded as UTF-8.
	  
	  @param is InputStream to be read
	 */
	protected static String readString(InputStream is) throws ProtocolException, IOException {
		int length = readInt(is);
		// Negative lengths are rejected. The initial capacity is capped at 4096 so a large claimed
		// length does not allocate memory up front.
		if (length < 0) {
			throw new ProtocolException("Invalid string length: " + length);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 4096));
		
		int read = 0;
		for (int i = 0; i < length; i++) {
			// Reads one byte at a time. End of stream before length bytes throws.
			read = is.read();
			if (read != -1) {
				bytes.write(read);
			}
			else {
				throw new ProtocolException("Unexpected EOF occurred. Total expected bytes: " + length + ", actual bytes: " + (i + 1));
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	  Sets the client code
	 */
	public final void setCode(int code) {
		this.code = code;
	}

	/**
	  Generic method that returns the client packet.
	  @param os OutputStream to where the data needs to be written.
	  
	  @throws IOException
	 */
	public final void write(OutputStream os) throws IOException {

		// Basic structure of the packet
		writeInt(os, this.getType());
		// Header order must match the reads in readMessage: type, code, timestamp, prefix.
		writeInt(os, code);
		writeLong(os, timestamp);
		writeString(os, getPrefix());

		// Write all the fields. Only implementing classes will write fields
		writeFields (os);
		return;
	}
	
	/**
	  Writes all the fields.  Each different type of message must override
	  this method to write the fields specific to the Message.
	  @param os OutputStream where the data needs to be written
	  
	  @throws IOException
	 */
	protected abstract void writeFields(OutputStream os) throws IOException; 
	
	/**
	  Writes an int value to the output stream.
	  @param os OutputStream where the data needs to be written
	  @param value Value to be written
	  
	  @throws IOException
	 */
	protected static void writeInt(OutputStream os, int value) throws IOException {
		os.write(CipherHeader.intToBytes(value));
	}  

	/**
	  Writes a long value to the output stream.
	  @param os OutputStream where the data needs to be written
	  @param value Value to be written
	  
	  @throws IOException
	 */
	protected static void writeLong(OutputStream os, long value) throws IOException {
		os.write(CipherHeader.longToBytes(value));
	}
	
	/**
	  Writes the String by first writing the length of its bytes and then
	  the bytes themselves.
	  @param os OutputStream where the data needs to be written
	  @param value Value to be written
	  
	  @throws IOException
	 */
	protected static void writeString(OutputStream os, String value) throws IOException {
		
		// A null value throws NullPointerException. The length is in UTF-8 bytes, not characters:
		// "é" writes length 2.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(os, bytes.length);
		os.write(bytes);
	}
	
	/**
	  Copies the specified bytes from input stream to the output stream.
	  @param total Total number of bytes to be read from the input stream.
	 */
	public final long copyBytes(InputStream is, OutputStream os, int total)
		throws IOException {
		
		long actualRead = 0;
		byte[] buffer = new byte[4096];
		while (true) {
			int read;
			// For total 10000 the requests are 4096, 4096 and 1808, and then 0 ends the loop.
			if ((actualRead + 4096) < total) {
				read = 4096;
			}
			else {
				read = (int)(total - actualRead);
			}
			if (read == 0) {
				break;
			}
			else if (read < 0) {
				ErrorLogger.log(30000, this, "Number of bytes left to read is in "
					+ "negative. Total bytes needed to be read = , read so far = "
					+ actualRead + ", byte left to be read = " + read);
			}

			// read may return fewer bytes than asked, so the remainder is recomputed on every
			// pass.
			int ptr = is.read(buffer, 0, read);
			if (ptr == -1) {
				break;
			}
			os.write(buffer, 0, ptr);
			actualRead += ptr;
		} 
		
		// A short copy is only logged. The return value gives the bytes actually copied.
		if (actualRead != total) {
			ErrorLogger.log(30000, this, "Unable to read entire block of data. "
				+ "Wanted to read " + total + ", actually read " + actualRead);
		} 
		return actualRead;
	}	
}
