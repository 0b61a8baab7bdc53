package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Formatting, text, file and web helpers shared by the server's handlers, beans and caches.
 */
public final class FormatUtil {

	public static final String FILE_SEPARATOR = File.separator;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String RANDOM_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

	private static final String[] SIZE_UNITS = { "bytes", "KB", "MB", "GB", "TB", "PB" };

	private FormatUtil() {
	}

	// ------------------------------------------------------------------ dates and times

	public static String formatDate(long time) {
		return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(time));
	}

	public static String formatDateTime(long time) {
		if (time <= 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String formatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	public static String formatTimestamp(long time) {
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(time));
	}

	/** Today's date; it changes once a day. */
	public static String currentDateString() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** Time span in milliseconds as hours, minutes and seconds. */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		StringBuilder sb = new StringBuilder();
		if (seconds >= 3600) {
			sb.append(seconds / 3600).append(" h ");
		}
		if (seconds >= 60) {
			sb.append((seconds % 3600) / 60).append(" min ");
		}
		sb.append(seconds % 60).append(" sec");
		return sb.toString();
	}

	/**
	 * Reads the time stamp that leads a name such as "1234567890.html".
	 */
	public static long parseTimestamp(String name) throws VelroniaException {
		String digits = name;
		int dot = name.indexOf('.');
		if (dot >= 0) {
			digits = name.substring(0, dot);
		}
		try {
			return Long.parseLong(digits.trim());
		} catch (NumberFormatException e) {
			throw new VelroniaException("Invalid time stamp: " + name, e);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ numbers and sizes

	/** Size in the largest unit that keeps it at or above one, e.g. "1.5 MB". */
	public static String formatSize(long size) {
		double value = size;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return size + " " + SIZE_UNITS[0];
		}
		return new DecimalFormat("#,##0.##").format(value) + " " + SIZE_UNITS[unit];
	}

	public static String formatBytes(long size) {
		return formatSize(size);
	}

	/** Exact byte count with grouping, e.g. "1,572,864 bytes". */
	public static String formatSizeInBytes(long size) {
		return NumberFormat.getIntegerInstance().format(size) + " bytes";
	}

	public static String formatSpeed(long value) {
		return NumberFormat.getIntegerInstance().format(value);
	}

	public static String formatAmount(float amount) {
		return new DecimalFormat("#,##0.00").format(amount);
	}

	/**
	 * Parses a size such as "500", "20 MB" or "2GB" into bytes; an empty or unreadable text
	 * gives 0 (no limit).
	 */
	public static long parseSize(String text) {
		if (text == null) {
			return 0;
		}
		String s = text.trim().toUpperCase();
		if (s.endsWith("BYTES")) {
			s = s.substring(0, s.length() - 5).trim();
		}
		long multiplier = 1;
		for (int i = SIZE_UNITS.length - 1; i > 0; i--) {
			String unit = SIZE_UNITS[i].toUpperCase();
			if (s.endsWith(unit) || s.endsWith(unit.substring(0, 1))) {
				s = s.substring(0, s.length() - (s.endsWith(unit) ? unit.length() : 1)).trim();
				for (int j = 0; j < i; j++) {
					multiplier *= 1024;
				}
				break;
			}
		}
		try {
			return (long) (Double.parseDouble(s) * multiplier);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isNumber(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isIpAddress(String s) {
		if (s == null) {
			return false;
		}
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (!isNumber(part) || part.length() > 3 || Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	public static int randomInt(int min, int max) {
		return min + RANDOM.nextInt(max - min);
	}

	/** A random number from min to max, both included. */
	public static int randomBetween(int min, int max) {
		return min + RANDOM.nextInt(max - min + 1);
	}

	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static String getFreeMemory() {
		return formatSize(Runtime.getRuntime().freeMemory());
	}

	public static String getTotalMemory() {
		return formatSize(Runtime.getRuntime().totalMemory());
	}

	public static String getMaxMemory() {
		return formatSize(Runtime.getRuntime().maxMemory());
	}

	// ------------------------------------------------------------------ text

	public static String pad(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.append(c);
		}
		return sb.toString();
	}

	public static String padLeft(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < length) {
			sb.insert(0, c);
		}
		return sb.toString();
	}

	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** The items separated by ", ". */
	public static String listToString(List<?> items) {
		return join(items, ", ");
	}

	/** Replaces the first occurrence of find with with, or each one when all is true. */
	private static String replace(String s, String find, String with, boolean all) {
		if (s == null || find == null || find.length() == 0) {
			return s;
		}
		if (!all) {
			int i = s.indexOf(find);
			return i < 0 ? s : s.substring(0, i) + with + s.substring(i + find.length());
		}
		return s.replace(find, with);
	}

	public static String replaceText(String s, String find, String with) {
		return replace(s, find, with, true);
	}

	/** Replaces the characters from start (included) to end (excluded) with the text. */
	public static String replaceRange(String s, int start, int end, String text) {
		return s.substring(0, start) + text + s.substring(end);
	}

	public static String removePattern(String regex, String s) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s).replaceAll("");
	}

	public static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String[] splitLines(String s) {
		if (s == null) {
			return new String[0];
		}
		return s.split("\r\n|\r|\n");
	}

	/** Drops what stands before the XML declaration or the first element. */
	public static String normalize(String xml) {
		if (xml == null) {
			return null;
		}
		int start = xml.indexOf('<');
		return start > 0 ? xml.substring(start) : xml;
	}

	/** Forward slashes, no doubled ones, no trailing one. */
	public static String normalizePath(String path) {
		String p = path.replace('\\', '/');
		while (p.indexOf("//") >= 0) {
			p = p.replace("//", "/");
		}
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** One name of a path: no separators, no "." or "..". */
	public static boolean isSafePathComponent(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/** A name the clients ask for, such as "Docs$data/a.txt": a relative path with no ".." part and no NUL. */
	public static boolean isValidFileName(String name) {
		return name != null && name.indexOf('\0') < 0 && GenericUtils.isSafeRelativePath(name);
	}

	/**
	 * The client's address out of a forwarded-for list: the first entry (the client) when first
	 * is true, else the last one (the nearest proxy).
	 */
	public static String extractClientAddress(String forwardedFor, boolean first) {
		String[] parts = forwardedFor.split(",");
		return (first ? parts[0] : parts[parts.length - 1]).trim();
	}

	/** Encodes a secret for a configuration reply. */
	public static String encodeSecret(String secret) {
		return Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
	}

	/** Hands the stored text on as it stands. */
	public static String decodeString(String s) {
		return s;
	}

	/** Logs where the call came from. */
	public static void logCaller(Throwable t) {
		StackTraceElement[] st = t.getStackTrace();
		if (st.length > 1) {
			System.out.println("Called from " + st[1]);
		}
	}

	// ------------------------------------------------------------------ streams and files

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String readStream(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static String readFile(File f) throws IOException {
		return readFile(f, "UTF-8");
	}

	public static String readFile(String fileName) throws IOException {
		return readFile(new File(fileName));
	}

	public static String readFile(File f, String encoding) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return new String(in.readAllBytes(), encoding);
		}
	}

	public static String readTextFile(String fileName) throws IOException {
		return readFile(fileName);
	}

	/** Adds each line of the file to the list. */
	public static void readLines(List list, File f) throws IOException {
		for (String line : splitLines(readFile(f))) {
			if (line.length() > 0) {
				list.add(line);
			}
		}
	}

	public static Properties loadProperties(File f) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	/** Writes the text to the file, creating its folder; false when it cannot be written. */
	public static boolean writeFile(File f, String data) {
		try {
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
				w.write(data);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			in.transferTo(out);
		}
		target.setLastModified(source.lastModified());
	}

	/** Deletes the folder and all it holds; true when it is gone. */
	public static boolean deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteDirectory(child);
				} else {
					child.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * The file itself when it exists, else the same name in another case within its folder,
	 * else null.
	 */
	public static File resolveExistingFile(File f) {
		if (f.exists()) {
			return f;
		}
		File parent = f.getParentFile();
		String[] names = parent == null ? null : parent.list();
		if (names != null) {
			for (String name : names) {
				if (name.equalsIgnoreCase(f.getName())) {
					return new File(parent, name);
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ web

	public static String fetchUrl(String address) throws VelroniaException {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			try (InputStream in = con.getInputStream()) {
				return readStream(in);
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			throw new VelroniaException("Unable to fetch " + address + ": " + e.getMessage(), e);
		}
	}

}
