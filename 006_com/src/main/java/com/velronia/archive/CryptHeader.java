/*
 * Holds the fields of an encrypted file's header, which FileEncryptor.readHeader fills, and offers
 * big-endian helpers that turn an int or long into bytes.
 */
package com.velronia.archive;

public class CryptHeader {
    /**
     * The plaintext length from the header, which is the source file's length at encryption time.
     */
    long length;

    /**
     * True only when the header's stored key hash equals the hash the caller passed in.
     */
    boolean valid;

    /**
     * True only when the header starts with the UTF string "AES" and could be read without an
     * IOException.
     */
    boolean encrypted;

    long version;

    int keyHash;

    int bitLength;

    public CryptHeader() {
    }

    /**
     * The encryptor argument is not used; the header starts as not encrypted, not valid, with zero
     * length and version.
     */
    CryptHeader(FileEncryptor encryptor) {
        length = 0;
        valid = false;
        encrypted = false;
        version = 0;
    }

    // ~ Converts a 32-bit integer to an array of bytes ------------------------
    public static byte[] intToBytes(int i) {
        byte[] b = new byte[4];
        // The most significant byte comes first, so 0x01020304 becomes {1, 2, 3, 4}.
        b[0] = (byte) (i >>> 24);
        b[1] = (byte) (i >> 16);
        b[2] = (byte) (i >> 8);
        b[3] = (byte) i;
        return b;
    }

    // ~ Converts a 64-bit long into array of bytes ----------------------------
    public static byte[] longToBytes(long i) {
        byte[] b = new byte[8];
        // Big-endian like intToBytes: the byte at shift 56 goes first, so the value 1 becomes
        // seven zero bytes followed by 1.
        b[0] = (byte) ((i >> 56) & 0xFF);
        b[1] = (byte) ((i >> 48) & 0xFF);
        b[2] = (byte) ((i >> 40) & 0xFF);
        b[3] = (byte) ((i >> 32) & 0xFF);
        b[4] = (byte) ((i >> 24) & 0xFF);
        b[5] = (byte) ((i >> 16) & 0xFF);
        b[6] = (byte) ((i >> 8) & 0xFF);
        b[7] = (byte) ((i >> 0) & 0xFF);
        return b;
    }
}
