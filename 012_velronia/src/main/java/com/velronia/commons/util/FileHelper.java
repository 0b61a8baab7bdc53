package com.velronia.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers of the server: folder sizes and removal, hashes, and the encryption of small
 * text files such as the encryption key file.
 */
public final class FileHelper {

	private FileHelper() {
	}

	/** Total size of the files under the folder that the filter accepts (all when it is null). */
	public static long calculateSize(File folder, FileFilter filter) {
		File[] children = folder.listFiles(filter);
		if (children == null) {
			return 0;
		}
		long size = 0;
		for (File child : children) {
			size += child.isDirectory() ? calculateSize(child, filter) : child.length();
		}
		return size;
	}

	/** Deletes the file, or the folder and all it holds. */
	public static boolean deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return f.delete();
	}

	/** The MD5 digest of the text. */
	public static byte[] hash(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The bytes as lower-case hex digits, fit for a file name. */
	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/** Encrypts the text with AES under a key made from the password; the result is Base64. */
	public static String encrypt(String text, String password) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(password));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Reverses encrypt. */
	public static String decrypt(String text, String password) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key(password));
		return new String(c.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(String password) {
		return new SecretKeySpec(hash(password), "AES");
	}
}
