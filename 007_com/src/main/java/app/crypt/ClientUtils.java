package app.crypt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import com.velronia.commons.util.GenericUtils;

/**
 * Static helpers of the client: text and number parsing and formatting, files and streams, URLs,
 * the console prompt, and the encryption of the secrets a profile stores.
 */
public final class ClientUtils {

	public static final String fileSeparator = File.separator;
	public static final String lineSeparator = System.getProperty("line.separator");
	public static final String pathSeparator = File.pathSeparator;
	public static final String LINE_SEPARATOR = lineSeparator;
	/** Separator of the relative paths the client and the server exchange. */
	public static final String SEPARATOR = "/";

	private static final Random RANDOM = new SecureRandom();

	private ClientUtils() {
	}

	// ------------------------------------------------------------------ console and windows

	/** Prints the prompt and reads a line from the console; a blank answer gives the default. */
	public static String promptInput(String prompt, String defaultValue) {
		System.out.print(prompt);
		System.out.flush();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line = in.readLine();
			if (line == null || line.trim().isEmpty()) {
				return defaultValue;
			}
			return line.trim();
		} catch (IOException e) {
			return defaultValue;
		}
	}

	public static void showError(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the wait cursor over the component while it is busy. */
	public static void setBusy(Component component, boolean busy) {
		if (component != null) {
			component.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		}
	}

	public static void setBusyCursor(Component component, boolean busy) {
		setBusy(component, busy);
	}

	/** Opens the URL in the default browser; returns false when that is not possible. */
	public static boolean openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Exception e) {
			// fall through
		}
		return false;
	}

	// ------------------------------------------------------------------ formatting

	/** Byte count as text with the unit that fits, e.g. 1.5 MB. */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.##").format(value) + " " + units[unit];
	}

	public static String formatBytes(long bytes) {
		return formatSize(bytes);
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	public static String formatDateTime(long millis) {
		return formatTime(millis);
	}

	public static String currentTimestamp() {
		return formatTime(System.currentTimeMillis());
	}

	/** Start of today, local time. */
	public static long getMidnightMillis() {
		return GenericUtils.getTodayStartMillis();
	}

	/** Duration as e.g. "2h 5m 3s", or "120 ms" below a second. */
	public static String formatDuration(long millis) {
		if (millis < 1000) {
			return millis + " ms";
		}
		long seconds = millis / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h).append("h ");
		}
		if (h > 0 || m > 0) {
			sb.append(m).append("m ");
		}
		return sb.append(s).append('s').toString();
	}

	/** The value followed by padChar up to length len. */
	public static String padRight(String value, int len, char padChar) {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		while (sb.length() < len) {
			sb.append(padChar);
		}
		return sb.toString();
	}

	public static String join(String[] parts, String separator) {
		return String.join(separator, parts);
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// ------------------------------------------------------------------ parsing

	public static int parseIntOrDefault(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseInt(String value, int defaultValue) {
		return parseIntOrDefault(value, defaultValue);
	}

	public static long parseLongOrDefault(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long toLong(String value, long defaultValue) {
		return parseLongOrDefault(value, defaultValue);
	}

	/** A size such as "512", "20kb", "5mb" or "2gb" in bytes. */
	public static long parseSize(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		String v = value.trim().toLowerCase();
		long factor = 1;
		if (v.endsWith("kb")) {
			factor = 1024L;
		} else if (v.endsWith("mb")) {
			factor = 1024L * 1024;
		} else if (v.endsWith("gb")) {
			factor = 1024L * 1024 * 1024;
		}
		if (factor > 1) {
			v = v.substring(0, v.length() - 2).trim();
		}
		try {
			return Long.parseLong(v) * factor;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** A time in milliseconds, or as yyyy-MM-dd HH:mm:ss. */
	public static long parseTimestamp(String value, long defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		long l = parseLongOrDefault(value, Long.MIN_VALUE);
		if (l != Long.MIN_VALUE) {
			return l;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value.trim()).getTime();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isNumeric(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isLong(String value) {
		try {
			Long.parseLong(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A dotted IPv4 address other than loopback, any-address and link-local. */
	public static boolean isUsableIpv4(String ip) {
		if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return false;
		}
		return !ip.startsWith("127.") && !ip.startsWith("0.") && !ip.startsWith("169.254.");
	}

	public static boolean isTestMode() {
		return "true".equalsIgnoreCase(System.getProperty("under.junit.testing"));
	}

	// ------------------------------------------------------------------ text

	public static String[] splitLines(String text) {
		return text.split("\\r?\\n");
	}

	/** File name without its last extension. */
	public static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Removes the XML comments; the flags also drop blank lines and trim the result. */
	public static String stripComments(String xml, boolean dropBlankLines, boolean trim) {
		String s = xml.replaceAll("(?s)<!--.*?-->", "");
		if (dropBlankLines) {
			s = s.replaceAll("(?m)^\\s*\\r?\\n", "");
		}
		return trim ? s.trim() : s;
	}

	public static String replace(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}

	public static String replaceAll(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}

	/** Replaces search by replacement, ignoring case when caseSensitive is false. */
	public static String replaceChars(String text, String search, String replacement, boolean caseSensitive) {
		if (text == null || search == null || search.isEmpty()) {
			return text;
		}
		if (caseSensitive) {
			return text.replace(search, replacement);
		}
		return text.replaceAll("(?i)" + java.util.regex.Pattern.quote(search), java.util.regex.Matcher.quoteReplacement(replacement));
	}

	public static String replaceDelimited(String text, String search, String replacement, boolean caseSensitive) {
		return replaceChars(text, search, replacement, caseSensitive);
	}

	// ------------------------------------------------------------------ URLs

	/** Protocol, host and port of a server URL, without a path or trailing slash. */
	public static String normalizeUrl(String url) throws MalformedURLException {
		URL u = new URL(url.trim());
		return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
	}

	/** As normalizeUrl, or null when the URL is malformed. */
	public static String extractBaseUrl(String url) {
		try {
			return normalizeUrl(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public static String getCurrentUser() {
		return System.getProperty("user.name");
	}

	// ------------------------------------------------------------------ random and waiting

	/** A number from low (inclusive) to high (exclusive). */
	public static int randomInt(int low, int high) {
		return low + RANDOM.nextInt(Math.max(1, high - low));
	}

	public static int randomNumber(int low, int high) {
		return randomInt(low, high);
	}

	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(long millis) {
		sleepMillis(millis);
	}

	public static void pause(long millis) {
		sleepMillis(millis);
	}

	// ------------------------------------------------------------------ files and streams

	public static InputStream toInputStream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The text in the given charset, or in UTF-8 when the charset is unknown. */
	public static InputStream toInputStream(String text, String charset) {
		try {
			return new ByteArrayInputStream(text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			return toInputStream(text);
		}
	}

	public static InputStream toEncodedInputStream(String text, String charset) {
		return toInputStream(text, charset);
	}

	public static InputStream toStream(String text) {
		return toInputStream(text);
	}

	public static String readText(File file, String charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	/** The whole file, or null when it can't be read. */
	public static byte[] readAllBytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static boolean writeBytes(File file, byte[] data) {
		try {
			Files.write(file.toPath(), data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean writeText(File file, String text) {
		return writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Writes the stream to the file and closes the stream; false when that fails. */
	public static boolean writeStreamTo(File file, InputStream in) {
		try (InputStream is = in; OutputStream out = new FileOutputStream(file)) {
			copy(is, out);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates the lock file with the given contents unless it exists already; the file goes away
	 * when this process ends. Returns true when this process now holds the lock.
	 */
	public static boolean writeLockFile(File lockFile, String contents) {
		try {
			if (!lockFile.createNewFile()) {
				return false;
			}
			lockFile.deleteOnExit();
			return writeText(lockFile, contents);
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
		target.setLastModified(source.lastModified());
	}

	/**
	 * Copies the files of the source folder that the filter accepts (all when null) into the
	 * target folder, down to maxDepth levels of sub-folders. Existing files are replaced only when
	 * overwrite is set. Returns the number of files copied.
	 */
	public static int copyFolder(File source, File target, FileFilter filter, boolean overwrite, int maxDepth) throws IOException {
		File[] files = source.listFiles();
		if (files == null) {
			return 0;
		}
		if (!target.exists() && !target.mkdirs()) {
			throw new IOException("Unable to create " + target);
		}
		int count = 0;
		for (File f : files) {
			if (filter != null && !filter.accept(f)) {
				continue;
			}
			File t = new File(target, f.getName());
			if (f.isDirectory()) {
				if (maxDepth > 0) {
					count += copyFolder(f, t, filter, overwrite, maxDepth - 1);
				}
			} else if (overwrite || !t.exists()) {
				copyFile(f, t);
				count++;
			}
		}
		return count;
	}

	/** Latest modification time of the folder and what it holds, down to maxDepth levels. */
	public static long deepLastModified(File file, FilenameFilter filter, int maxDepth) {
		long latest = file.lastModified();
		if (maxDepth <= 0 || !file.isDirectory()) {
			return latest;
		}
		File[] children = filter == null ? file.listFiles() : file.listFiles(filter);
		if (children != null) {
			for (File c : children) {
				latest = Math.max(latest, deepLastModified(c, filter, maxDepth - 1));
			}
		}
		return latest;
	}

	/** A folder reached through a link or junction, whose real path differs from its own. */
	public static boolean isJunctionFolder(File folder) {
		try {
			return folder.isDirectory() && !folder.getCanonicalFile().equals(folder.getAbsoluteFile());
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isDriveRoot(File file) {
		return file.getAbsoluteFile().getParentFile() == null;
	}

	/** Reads an object written by writeObject; compressed tells whether it was gzipped. */
	public static Object readObject(boolean compressed, String fileName) throws IOException, ClassNotFoundException {
		InputStream in = new FileInputStream(fileName);
		if (compressed) {
			in = new GZIPInputStream(in);
		}
		try (ObjectInputStream ois = new ObjectInputStream(in)) {
			return ois.readObject();
		}
	}

	public static void writeObject(boolean compressed, Object value, String fileName) throws IOException {
		OutputStream out = new FileOutputStream(fileName);
		if (compressed) {
			out = new GZIPOutputStream(out);
		}
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(value);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	// ------------------------------------------------------------------ stored secrets

	/**
	 * Encrypts a secret for storing in a settings file: saltLength random bytes go before the
	 * text, the whole is AES encrypted with a random IV and written as hex (IV first).
	 */
	public static String encrypt(String text, int saltLength) {
		try {
			byte[] salt = new byte[saltLength];
			RANDOM.nextBytes(salt);
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			byte[] data = new byte[saltLength + plain.length];
			System.arraycopy(salt, 0, data, 0, saltLength);
			System.arraycopy(plain, 0, data, saltLength, plain.length);
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
			byte[] enc = c.doFinal(data);
			return toHex(iv) + toHex(enc);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to encrypt: " + e.getMessage(), e);
		}
	}

	/** Reverses encrypt; a value that isn't one comes back unchanged. */
	public static String decrypt(String stored, int saltLength) {
		try {
			byte[] all = fromHex(stored);
			byte[] iv = new byte[16];
			System.arraycopy(all, 0, iv, 0, 16);
			Cipher c = cipher(Cipher.DECRYPT_MODE, iv);
			byte[] data = c.doFinal(all, 16, all.length - 16);
			return new String(data, saltLength, data.length - saltLength, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return stored;
		}
	}

	public static String encodeValue(String text, int saltLength) {
		return encrypt(text, saltLength);
	}

	public static String decodeValue(String stored, int saltLength) {
		return decrypt(stored, saltLength);
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest("app.crypt.ClientUtils".getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
		return c;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}
