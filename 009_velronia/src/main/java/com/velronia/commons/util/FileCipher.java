package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, string encryption and folder helpers of the server.
 */
public final class FileCipher {

	private FileCipher() {
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] md5Bytes(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] md5BytesOf(String text) {
		return md5Bytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * MD5 of the file's content as hex.
	 * @throws VelroniaException when the file cannot be read
	 */
	public static String md5Hash(File file) throws VelroniaException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0)
				md.update(buf, 0, n);
			return toHex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new VelroniaException("Unable to compute the MD5 of " + file + ". " + e.getMessage(), e);
		}
	}

	private static Cipher cipher(int mode, String key) throws VelroniaException {
		try {
			byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(k, "AES"));
			return c;
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Encrypts the text with the key; the result is Base64 text.
	 */
	public static String encryptString(String text, String key) throws VelroniaException {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (VelroniaException e) {
			throw e;
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public static String decryptString(String text, String key) throws VelroniaException {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (VelroniaException e) {
			throw e;
		} catch (Exception e) {
			throw new VelroniaException("Unable to decrypt. " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the file or the folder with everything in it; true when it is gone.
	 */
	public static boolean deleteRecursively(File file) {
		File[] list = file.listFiles();
		if (list != null)
			for (int i = 0; i < list.length; i++)
				deleteRecursively(list[i]);
		return file.delete() || !file.exists();
	}

	/**
	 * Total bytes of the files in the folder tree that the filter accepts (all when it is null).
	 */
	public static long directorySize(File dir, FileFilter filter) {
		if (dir.isFile())
			return dir.length();
		long size = 0;
		File[] list = dir.listFiles();
		if (list != null)
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory())
					size += directorySize(list[i], filter);
				else if (filter == null || filter.accept(list[i]))
					size += list[i].length();
			}
		return size;
	}

	/**
	 * Deletes the files in the folder tree whose names the filter accepts (the older versions,
	 * for OldVersionDeleteLogger) and returns the number and total size of those deleted.
	 */
	public static FileStats collectStats(File dir, FilenameFilter filter) {
		int[] count = new int[1];
		long[] bytes = new long[1];
		collect(dir, filter, count, bytes);
		return new FileStats(count[0], bytes[0]);
	}

	private static void collect(File dir, FilenameFilter filter, int[] count, long[] bytes) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				collect(list[i], filter, count, bytes);
			} else if (filter == null || filter.accept(dir, list[i].getName())) {
				long size = list[i].length();
				if (list[i].delete()) {
					count[0]++;
					bytes[0] += size;
				}
			}
		}
	}

	/**
	 * Paths, relative to root and joined with the separator, of the folders in the tree named name.
	 */
	public static List<String> listSubdirectories(File root, String separator, String name) {
		List<String> result = new ArrayList<String>();
		listSubdirectories(root, "", separator, name, result);
		return result;
	}

	private static void listSubdirectories(File dir, String prefix, String separator, String name, List<String> result) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			if (!list[i].isDirectory())
				continue;
			String path = prefix + list[i].getName();
			if (list[i].getName().equals(name))
				result.add(path);
			listSubdirectories(list[i], path + separator, separator, name, result);
		}
	}

	/**
	 * Sorts the files by name; a null array is returned as null.
	 */
	public static File[] sortFiles(File[] files) {
		if (files != null)
			Arrays.sort(files);
		return files;
	}
}
