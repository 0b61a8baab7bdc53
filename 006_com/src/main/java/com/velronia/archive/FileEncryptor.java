/*
 * Encrypts a file into an AES copy that starts with a short plaintext header, or checks that
 * header and decrypts such a copy, reporting percentage progress to an optional CountListener.
 * process turns the password into a 16-byte key and sets up both ciphers. It then either writes
 * the header and streams through encryptStream, or reads the header with readHeader and streams
 * through decryptStream. getContentLength reads only the header. The header stores the password's
 * hashCode, and readHeader compares it to decide validity. The ciphers and byte counters are
 * instance fields that each process call rebuilds, and the 1024-byte buffer is reused.
 */
package com.velronia.archive;

import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.a.listener.CountListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts and Decrypts files */
public final class FileEncryptor { 

    private CountListener listener = null;

    /**
     * Shared copy buffer: each read in encryptStream and decryptStream moves at most 1024 bytes.
     */
    private byte[] buffer = new byte[1024];

    private Cipher encryptCipher, decryptCipher;

    /**
     * totalBytes is the source file's length and bytesDone counts plaintext bytes moved. process
     * resets both before each run.
     */
    private long totalBytes = 0, bytesDone = 0;

    // -----------------------------------------------------------------
    public FileEncryptor(CountListener listener) {
        byte[] sixteenRandomBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        this.listener = listener;
    }

    // -----------------------------------------------------------------
    public FileEncryptor() {
        byte[] sixteenRandomBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        listener = null;
    }

    // -----------------------------------------------------------------
    /**
     * Reports the percentage of bytes processed so far to the listener, if
     * one is set.
     */
    private void updateProgress() {
        if (listener == null)
            return;

        // This is integer division on longs, so the result is truncated: 512000 bytes done of
        // 1024000 gives 50. When decrypting, totalBytes includes the header and padding, so the
        // value stays a little under 100.
        double total = (bytesDone * 100) / totalBytes;
        listener.onCount((int) total);
    }

    /** For encrypted files, returns the size or -1, -2, -3, -4 as error values */
    public final long getContentLength(File src, int key) {
        if (!src.exists()) {
            return -1;
        }
        try {
            FileInputStream fis = new FileInputStream(src);
            CryptHeader ch = readHeader(key, fis);
            fis.close();
            // A non-encrypted result also covers a header that could not be read, because
            // readHeader turns an IOException into encrypted = false.
            if (!ch.encrypted) {
                return -2;
            }
            if (!ch.valid) {
                return -3;
            }
            return ch.length;
        } catch (java.io.IOException e) {
            Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
        }
        // Reached only when opening or closing the file throws an IOException.
        return -4;

    } // getContentLength()

    // -----------------------------------------------------------------
    /**
     * Process Encryption and Decryption on the input options
     *
     * @param src
     *            The source file to encrypt or decrypt
     * @param dest
     *            The destination file which will contain the result of the
     *            operation
     * @param key
     *            The key cipher to use to either encrypt or decrypt
     * @param encrypt
     *            A boolean to indicate whether to perform an encryption or a
     *            decryption
     * @throws VelroniaException
     * @throws IOException
     */
    public final void process(File src, File dest, String key, boolean encrypt) throws VelroniaException, IOException {
        SecretKeySpec skeySpec = null;
        if(key != null) {
            String paddedKey = key;
            // A key shorter than 16 characters is passed to CommonUtils.padRight with length 16
            // and '0'. Only the first 16 bytes of its default-charset encoding are then used, so a
            // longer password is cut down to those 16 bytes.
            if (paddedKey.length() < 16) {
                paddedKey = CommonUtils.padRight(paddedKey, 16, '0');
            }
            byte[] raw = paddedKey.getBytes();
            byte[] tmp = new byte[16];
            for (int count = 0; count < 16; count++) {
                tmp[count] = raw[count];
            }
            // When key is null, skeySpec stays null and the ciphers are initialized with no key.
            skeySpec = new SecretKeySpec(tmp, "AES");
        }

        try {
            // Create Cipher
            decryptCipher = javax.crypto.Cipher.getInstance("AES");
            // decryptCipher is initialized in ENCRYPT_MODE and used by encryptStream.
            // encryptCipher is initialized in DECRYPT_MODE and used by decryptStream. Both use the
            // same key spec.
            encryptCipher = javax.crypto.Cipher.getInstance("AES");

            // Initialize the ciphers
            decryptCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, skeySpec);
            encryptCipher.init(javax.crypto.Cipher.DECRYPT_MODE, skeySpec);

            if (Logger2.isDebugEnabled(this)) {
                // getIV returns null for a cipher mode that uses no IV, and the else branch then
                // only logs that.
                byte[] eyeV = decryptCipher.getIV();
                Logger2.log(Logger2.DEBUG, this, "Using " + decryptCipher.getAlgorithm() + " algorithm");
                Logger2.log(Logger2.DEBUG, this, "Block size: " + decryptCipher.getBlockSize());
                if (eyeV != null) {
                    CommonUtils.writeBytesToPath("/eyeV.txt", eyeV);
                } else {
                    Logger2.log(Logger2.DEBUG, this, "eyeV is null");
                }
            }

        } catch (Exception e) {
            // Errors while creating or initializing the ciphers are logged here and not rethrown,
            // so the method goes on to open the files.
            Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
        }

        BufferedInputStream fis = new BufferedInputStream(new FileInputStream(src));
        BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(dest));

        totalBytes = src.length();
        bytesDone = 0;
        if (encrypt) {
            Logger2.log(Logger2.DEBUG, this, "Encrypting " + src.getName());
            // DataOutputStream writes straight through to fos, so the header bytes come before the
            // ciphertext that encryptStream later writes to the same fos.
            DataOutputStream dos = new DataOutputStream(fos);
            // The header is "AES" as modified UTF (2 length bytes plus 3 bytes), the key hash (4),
            // the bit length (4), the source length (8) and the version (4), 25 bytes in all.
            // readHeader reads the fields in this same order.
            dos.writeUTF("AES");
            dos.writeInt(key.hashCode()); // 4
            dos.writeInt(128); // Bit length           4
            dos.writeLong(src.length()); // actual file length - file may have padding bytes if not in multiples of 16
            dos.writeInt(1); // Version
            try {
                encryptStream(fis, fos);
            } catch (UncheckedIOException e) {
                fis.close();
                fos.close();
                // The streams are closed first, and then the original IOException is rethrown, so
                // callers see a checked IOException rather than the unchecked wrapper.
                throw e.getCause();
            }
        } else {
            Logger2.log(Logger2.DEBUG, this, "Decrypting " + src.getName());
            // readHeader consumes exactly the header bytes from fis, so decryptStream starts at
            // the first byte of ciphertext.
            CryptHeader ch = readHeader(key.hashCode(), fis);
            if (!ch.encrypted) {
                fis.close();
                fos.close();
                throw new VelroniaException("File does not appear to be encrypted", 1);
            }
            if (!ch.valid) {
                fis.close();
                fos.close();
                throw new VelroniaException("Password is incorrect. Cannot decrypt.", 2); // Encrypted and Valid are set to false
            }

            try {
                decryptStream(fis, fos);
            } catch (UncheckedIOException e) {
                fis.close();
                fos.close();
                throw e.getCause();
            }
        }

        // Any streams already closed inside encryptStream or decryptStream are closed again here,
        // and errors from this step are only logged.
        try {
            fis.close();
            fos.close();
        } catch (java.io.IOException e) {
            Logger2.log(Logger2.ERROR, this, e.getMessage(), e);
        }

    } // process()

    // -----------------------------------------------------------------
    private CryptHeader readHeader(int key, InputStream in) {
        CryptHeader ch = new CryptHeader(this);
        // DataInputStream adds no buffering of its own, so the position in the caller's stream
        // ends just after the header.
        DataInputStream dis = new DataInputStream(in);
        try {
            ch.encrypted = dis.readUTF().equals("AES"); // 1st
            if (!ch.encrypted) {
                return ch;
            }
            ch.keyHash = dis.readInt(); // 4
            ch.valid = key == ch.keyHash;
            ch.bitLength = dis.readInt();
            ch.length = dis.readLong();
            ch.version = dis.readInt();
            // A bit length or version other than 128 and 1 only logs a warning; valid and length
            // are still returned.
            if (ch.bitLength != 128 || ch.version != 1) {
                Logger2.log(Logger2.WARN, this, "Encrypted file is not of the same bit length or version number.");
            }
        } catch (IOException e) {
            ch.encrypted = false;
        }
        return ch;
    }

    // -----------------------------------------------------------------
    private void encryptStream(InputStream in, OutputStream out) {
        try {
            // Closing the CipherOutputStream writes the final padded block and closes out; without
            // that close the last block would be lost.
            OutputStream os = new CipherOutputStream(out, decryptCipher);

            long count = 0;
            int bytesRead;

            while ((bytesRead = in.read(buffer)) >= 0) {
                os.write(buffer, 0, bytesRead);
                bytesDone += bytesRead;
                // Progress is reported after every 100th read, which is roughly every 100 KB with
                // the 1024-byte buffer.
                if (++count % 100 == 0){
                    updateProgress();
                }
            }
            os.close();
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Decrypts the input stream into output stream */
    private void decryptStream(InputStream in, OutputStream out) {
        try {
            // Reads come through the CipherInputStream, so buffer receives plaintext and bytesDone
            // counts decrypted bytes.
            InputStream os = new CipherInputStream(in, encryptCipher);

            long count = 0;
            int bytesRead;

            while ((bytesRead = os.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
                bytesDone += bytesRead;
                if (++count % 100 == 0){
                    updateProgress();
                }
            }
            out.close();
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
