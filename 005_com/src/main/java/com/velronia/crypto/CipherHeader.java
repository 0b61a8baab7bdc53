/*
 * Holds the fields read from the front of an encrypted file, which are filled in by
 * FileEncryptor.readHeader. It also provides helpers that turn an int or a long into big-endian
 * bytes.
 */
package com.velronia.crypto;

import java.nio.ByteBuffer;

public class CipherHeader {

	long fileLength;
	boolean encrypted; 
	boolean passwordValid; 
	int passwordHash; 
	int keyBits;
	long version;
	
	CipherHeader(FileEncryptor enc) {
		fileLength = 0;
		passwordValid = false;
		encrypted = false;
		version= 0;
	}
	
	public CipherHeader() {
	}	

	/**
	 * Most significant byte first; for example, 258 gives 0, 0, 1, 2.
	 */
	public static byte[] intToBytes(int i)
	{
	  byte[] result = new byte[4];
	  result[0] = (byte) (i >>> 24);
	  result[1] = (byte) (i >> 16);
	  result[2] = (byte) (i >> 8);
	  result[3] = (byte) (i);
	  return result;
	}
	
	public static byte[] longToBytes(long x) {
	    ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
	    buffer.putLong(x);
	    return buffer.array();
	}
}
