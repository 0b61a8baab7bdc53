package app.signature;

import logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Used to hold md5 + file size. MD5 is converted into string before hashCode() is
 * calculated.
 */
public final class FileSignatureKey {
	/** MD5 hash bytes. */
	private byte[] md5Bytes;
	
	protected long fileSize;

	/**
	 * The argument is parsed with parseKey; if it cannot be parsed, this leaves md5Bytes null
	 * and fileSize 0 until parseKey is called.
	 */
	public FileSignatureKey(String stringified) {
		parseKey(stringified);
	}

	public FileSignatureKey(String md5, long fileSize) {
		this.md5Bytes = md5.getBytes();
		this.fileSize = fileSize;
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof FileSignatureKey) {
			FileSignatureKey key = (FileSignatureKey)o;
			if (Arrays.equals(key.md5Bytes, this.md5Bytes) && key.fileSize == this.fileSize) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	private String md5String() {
		String result = null;
		
		try {
			result = new String(this.md5Bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = new String(this.md5Bytes);
		}
		
		return result;
	}
	
	/**
	 * Generates a hash code by combining file size + md5.
	 */
	@Override
	public final int hashCode() {
		// Hashes the text "md5+size", which stays consistent with equals because both compare the
		// same bytes and size.
		return (md5String() + fileSize).hashCode();
	}

	/**
	 * Returns the new parsing location. If error, -1 is returned.
	 */
	public final int parseKey(String s) {
		if (s == null || s.length() < 32) {
			return -1;
		}

		try {
			this.md5Bytes = s.substring(0, 32).getBytes("UTF-8");
			// If there is no ')', indexOf returns -1, substring throws, and the method returns -1.
			int endOfSize = s.indexOf(')', 32);
			this.fileSize = Long.parseLong(s.substring(33, endOfSize));
			return endOfSize + 1;
		} catch (StringIndexOutOfBoundsException e) {
			Logger.log(Logger.DEBUG, "FileSigKey", "Unable to parse: " + s + ". Error: " + e.getMessage());
			return -1;
		} catch(UnsupportedEncodingException e) {
			Logger.log(Logger.DEBUG, "FileSigKey", "Unable to parse: " + s + " because UTF-8 is not supported. "
					+ "Error: " + e.getMessage());
			return -1;
		} catch (Throwable t) {
			Logger.log(Logger.DEBUG, "FileSigKey", "Unable to parse: " + s + " because a generic error. "
					+ "Error: " + t.getMessage());
			return -1;
		}
	}
	
	public final String asString() {
		return md5String() + "-" + fileSize;
	}
}
