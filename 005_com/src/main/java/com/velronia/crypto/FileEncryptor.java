/*
 * Encrypts and decrypts whole files with AES. An encrypted file starts with a header: the
 * algorithm name, the password's hashCode, the key bits, the original length and a version number.
 * process sets up both ciphers for each call, then writes or checks the header and streams the
 * rest through the shared 1024-byte buffer. It also updates byte counters that feed the optional
 * progress listener. checkFile and getEncryptionStatus only read the header, and decryptInPlace
 * wraps process with a temporary file. Because the ciphers, counters and buffer are instance
 * state, one instance handles one file at a time.
 */
package com.velronia.crypto;

import logging.Logger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.listener.ProgressListener;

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

public final class FileEncryptor {

	private Cipher encryptCipher;
	private Cipher decryptCipher;
	private long totalBytes = 0;
	private long bytesDone = 0;
	private ProgressListener listener = null;
	/**
	 * Shared by encryptStream and decryptStream for every read.
	 */
	private byte[] buffer = new byte[1024];

	public FileEncryptor() {
		byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
		listener = null;
	}

	public FileEncryptor(ProgressListener listener) {
		byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0 };
		this.listener = listener;
	}

	private void reportProgress() {
		if (listener == null) {
			return;
		}
		// Percentage of the input length handled so far; for example, 524288 of 1048576 bytes
		// gives 50.
		long percent = bytesDone * 100 / totalBytes;
		listener.onProgress((int) percent);
	}

	private void decryptStream(InputStream inputStream, OutputStream outputStream) {
				
		try {
			CipherInputStream cis = new CipherInputStream(inputStream, decryptCipher);
			int n;
			long readCount = 0;
			// Progress is reported every 100 reads, roughly every 100 KB with this buffer.
			while ((n = cis.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, n);
				bytesDone += n;
				readCount++;
				if (readCount % 100 == 0) {
					reportProgress();
				}
			}

			// Closing the output here also closes the caller's buffered file stream.
			outputStream.close();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	private void encryptStream(InputStream inputStream, OutputStream outputStream) {

		try {
			CipherOutputStream cos = new CipherOutputStream(outputStream, encryptCipher);
			int n;
			long readCount = 0;
			while ((n = inputStream.read(buffer)) >= 0) {
				cos.write(buffer, 0, n);
				bytesDone += n;
				readCount++;
				if (readCount % 100 == 0) {
					reportProgress();
				}
			}
			cos.close();
		} catch (IOException ioException) {
			throw new UncheckedIOException(ioException);
		}

		return ;
	}

	/**
	 * Returns the original length stored in the header. Otherwise it returns -1 when the file is
	 * missing, -2 when it is not encrypted, -3 when the password hash differs, and -4 on an I/O
	 * error.
	 */
	public final long checkFile(File file, int hashedPassword) {
		
		if (!file.exists()) {
			return -1;
		}

		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			CipherHeader header = readHeader(hashedPassword, fis);
			fis.close();
			if (!header.encrypted) {
				return -2;
			}
			if (!header.passwordValid) {
				return -3; 
			}
			return header.fileLength;
		} catch (IOException ioe) {
			Logger.log(Logger.ERROR, this, ioe.getMessage(), ioe);
			return -4;
		}
	}

	/**
	 * @return 1 when the file starts with the header of an encrypted file, 0 when it does not, -1
	 *         when the file can't be read
	 */
	public final int getEncryptionStatus(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			// The hash argument is irrelevant here because only the encrypted flag is used.
			CipherHeader header = readHeader(0, fis);
			fis.close();
			return header.encrypted ? 1 : 0;
		} catch (IOException ioe) {
			Logger.log(Logger.ERROR, this, ioe.getMessage(), ioe);
			return -1;
		}
	}

	/**
	 * Decrypts the file in its place; the decrypted file keeps the time stamp of the encrypted one.
	 * @return 1 when the file was decrypted, -1 when it could not be
	 */
	public final int decryptInPlace(File file, String password) {
		// Decryption goes to a sibling file first, so the original is deleted only after process
		// succeeds.
		File decrypted = new File(file.getAbsolutePath() + ".decrypted");
		try {
			long lastModified = file.lastModified();
			process(file, decrypted, password, false);
			if (!file.delete() || !decrypted.renameTo(file)) {
				Logger.log(Logger.ERROR, this, "Unable to replace " + file.getAbsolutePath() + " with its decrypted copy");
				return -1;
			}
			file.setLastModified(lastModified);
			return 1;
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}
		// Any failure path ends here and removes the partial decrypted copy.
		decrypted.delete();
		return -1;
	}

	public final void process(File in, File out,
			  String password,
			  boolean encrypting)
	  throws VelroniaException,
	         IOException
    {
		// The key is derived from a padded copy; the header stores the hash of the original password
		String keyText = password;
		SecretKeySpec secretKey = null;
		if (password != null) {
			if (keyText.length() < 16) {
				keyText = FileUtils.zeroPadToSixteen(keyText, 16, '0');
			}
			byte[] passwordBytes = keyText.getBytes();
			byte[] newPasswordBytes = new byte[16];
			// Only the first 16 bytes are used, giving a 128-bit AES key that matches the key bits
			// written to the header.
			for (int i = 0; i < 16; i++) {
				newPasswordBytes[i] = passwordBytes[i];
			}

			secretKey = new SecretKeySpec(newPasswordBytes, "AES");
		} 

		try {
			
			encryptCipher = Cipher.getInstance("AES");
			decryptCipher = Cipher.getInstance("AES"); 
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
			
			if (Logger.isEnabled(this)) {
				byte[] eyeV = encryptCipher.getIV();
				Logger.log(Logger.DEBUG, this, "Using " + encryptCipher.getAlgorithm() + " algorithm" );
				Logger.log(Logger.DEBUG, this, "Block size: " + encryptCipher.getBlockSize() );
				if (eyeV != null) {
					FileUtils.writeBytesToPath("/eyeV.txt", eyeV);
				} else {
					Logger.log(Logger.DEBUG, this, "eyeV is null" );
				}
			}
			
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}
		
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(in));
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out));
		
		// The counters are reset for each call, so reportProgress measures only this file.
		totalBytes = in.length();
		bytesDone = 0;

		if (encrypting) {

			Logger.log(Logger.DEBUG, this, "Encrypting " + in.getName());
			
			// The header goes straight through to bos, so it lands in the file before the
			// ciphertext that encryptStream writes to the same stream.
			DataOutputStream dos = new DataOutputStream(bos);
			// Header: algorithm name, password hash, key bits,
			// original file length and version number
			dos.writeUTF("AES");
			dos.writeInt(password.hashCode());
			int bits = 128;
			dos.writeInt(bits);
			dos.writeLong(in.length());
			dos.writeInt(1); // version number

			try {
				encryptStream(bis, bos);
			} catch (UncheckedIOException uioe) {
				bis.close();
				bos.close();
				// The unchecked wrapper from the stream helpers is unwrapped and rethrown as the
				// declared IOException.
				throw uioe.getCause();
			}

		} else {

			Logger.log(Logger.DEBUG, this, "Decrypting " + in.getName());

			// Read the header 
			CipherHeader header = readHeader(password.hashCode(), bis);	
			if (!header.encrypted) {
				bis.close();
				bos.close();
				throw new VelroniaException("File does not appear to be encrypted", 1);
			}

			if (!header.passwordValid) {
				bis.close();
				bos.close();
				throw new VelroniaException("Password is incorrect. Cannot decrypt.", 2);
			}

			try {
				decryptStream(bis, bos);
			} catch (UncheckedIOException uioe) {
				bis.close();
				bos.close();
				throw uioe.getCause();
			}
		}

		try {
			bis.close();
			bos.close();
		} catch (IOException ie) {
			Logger.log(Logger.ERROR, this, ie.getMessage(), ie);
		}

		return ;		
	}
	
	/**
	 * Any read failure, such as a file shorter than the header, leaves encrypted false, so callers
	 * treat it as a plain file.
	 */
	private CipherHeader readHeader(int hashedPassword, InputStream inputStream) {
		CipherHeader header = new CipherHeader(this);
		DataInputStream dis = new DataInputStream(inputStream);
		try {

			String s = dis.readUTF();

			header.encrypted = s.equals("AES");
			if (!header.encrypted) {
				return header;
			}

			header.passwordHash = dis.readInt();
			// The password is accepted only when its hashCode equals the stored one.
			header.passwordValid = hashedPassword == header.passwordHash;

			header.keyBits = dis.readInt();
			header.fileLength = dis.readLong();
			header.version = dis.readInt();
			// A different key size or version is only logged; reading still succeeds.
			if (header.keyBits != 128 || header.version != 1) {
				Logger.log(Logger.WARN, this, "Encrypted file is not of the same bit length or version number.");
			}
		} catch (IOException ioe) { 
			header.encrypted = false;
		}

		return header;
	}
	
	
}
