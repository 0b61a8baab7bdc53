package app.crypt;

import b.ProgressListener;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileEncryptor;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encrypts and decrypts single files with a password (through FileEncryptor, reporting the
 * percentage done), and holds the file helpers of the sync client: MD5 signatures, listings,
 * counting and deleting.
 */
public final class AesFileCrypter {

	private final ProgressListener listener;

	public AesFileCrypter(ProgressListener listener) {
		this.listener = listener;
	}

	/** Encrypts (or decrypts) the input file into the output file. */
	public void crypt(File in, File out, String password, boolean encrypt) throws VelroniaException, IOException {
		FileEncryptor encryptor = listener == null ? new FileEncryptor()
				: new FileEncryptor(percent -> listener.updatePercentDone(percent, 0));
		encryptor.process(in, out, password, encrypt);
	}

	/**
	 * The length of the plain content when the file is encrypted with the password whose hash is
	 * given; a negative value when it isn't encrypted (-2), the password differs (-3) or the file
	 * can't be read (-1, -4).
	 */
	public long checkEncryption(File file, int passwordHash) {
		return new FileEncryptor().checkFile(file, passwordHash);
	}

	/** MD5 signature of the file's content as lower-case hex. */
	public static String md5File(File file) throws VelroniaException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			return toHex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new VelroniaException("Unable to calculate MD5 of " + file.getAbsolutePath() + ". " + e.getMessage(), e);
		}
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}

	/** Writes one line "size|lastModified|path" for the path and everything below it. */
	public static void writeDirectoryListing(File path, OutputStream out) throws IOException {
		String line = path.length() + "|" + path.lastModified() + "|" + path.getAbsolutePath() + "\r\n";
		out.write(line.getBytes(StandardCharsets.UTF_8));
		File[] children = path.listFiles();
		if (children != null) {
			for (File c : children) {
				writeDirectoryListing(c, out);
			}
		}
		out.flush();
	}

	/**
	 * Counts the entry itself and, when recursive, every entry below it that the filter accepts
	 * (all when the filter is null).
	 */
	public static int countFiles(File entry, boolean recursive, FileFilter filter) {
		int count = 1;
		if (recursive) {
			File[] children = entry.listFiles();
			if (children != null) {
				for (File c : children) {
					count += countFiles(c, true, filter) - (filter == null || filter.accept(c) ? 0 : 1);
				}
			}
		}
		return count;
	}

	/** Accepts files last modified before the cutoff time, of at least minSize bytes (-1: any size). */
	public static FileFilter olderThanFilter(final long cutoffTime, final long minSize) {
		return new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.lastModified() < cutoffTime && (minSize < 0 || f.length() >= minSize);
			}
		};
	}

	/** Deletes the files of the folder and its sub-folders that the filter accepts; returns how many. */
	public static int deleteMatching(File folder, FileFilter filter) {
		int deleted = 0;
		File[] children = folder.listFiles();
		if (children == null) {
			return 0;
		}
		for (File c : children) {
			if (c.isDirectory()) {
				deleted += deleteMatching(c, filter);
			} else if (filter.accept(c) && c.delete()) {
				deleted++;
			}
		}
		return deleted;
	}

	/** Deletes the file, or the folder with everything in it. */
	public static boolean deleteRecursively(File target) {
		File[] children = target.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursively(c);
			}
		}
		return target.delete();
	}
}
