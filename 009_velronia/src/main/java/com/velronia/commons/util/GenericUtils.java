package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static helpers shared by the server: files, strings, dates, numbers and HTTP.
 */
public final class GenericUtils {

	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String FOLDER_SEPARATOR = FILE_SEPARATOR;
	public static final String PATH_SEPARATOR = FILE_SEPARATOR;
	public static final String fileSeparator = FILE_SEPARATOR;
	public static final String separator = FILE_SEPARATOR;
	// Folder separator of the paths the clients send
	public static final String SEPARATOR = "/";
	// The value of a setting that is not given
	public static final String NONE = "";

	private static final SecureRandom random = new SecureRandom();
	private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	// Pairs swapped both ways when a stored password is padded or stripped.
	private static final String SWAP_FROM = "1234567890ABCDEFGHIJKLMNOPQRSTU";
	private static final String SWAP_TO = "VWXYZzyxwvutsrqponmlkjihgfedcba";

	private GenericUtils() {
	}

	// ------------------------------------------------------------------ strings

	/**
	 * The strings passed here are kept hidden in the sources; they are returned as given.
	 */
	public static String shiftCharsForward(String s) {
		return s;
	}

	/**
	 * Counterpart of shiftCharsForward; returns the text as given.
	 */
	public static String decrementChars(String s) {
		return s;
	}

	public static String reverseString(String s) {
		return s == null ? null : new StringBuilder(s).reverse().toString();
	}

	public static String padLeft(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = s.length(); i < length; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	public static String padRight(String s, int length, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * Surrounds s with i random letters or digits on each side and swaps its characters; stripPadding undoes it.
	 */
	public static String padWithRandomChars(String s, int i) {
		StringBuilder sb = new StringBuilder(s.length() + 2 * i);
		for (int k = 0; k < i; k++)
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		sb.append(s);
		for (int k = 0; k < i; k++)
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		return swapChars(sb.toString());
	}

	public static String stripPadding(String s, int i) {
		if (s == null || s.length() < 2 * i)
			return s;
		return swapChars(s.substring(i, s.length() - i));
	}

	private static String swapChars(String s) {
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			int j = SWAP_FROM.indexOf(c[i]);
			if (j >= 0)
				c[i] = SWAP_TO.charAt(j);
			else if ((j = SWAP_TO.indexOf(c[i])) >= 0)
				c[i] = SWAP_FROM.charAt(j);
		}
		return new String(c);
	}

	/**
	 * Pads the value as a stored password is padded.
	 */
	public static String encrypt(String value, int padding) {
		return padWithRandomChars(value, padding);
	}

	public static String decrypt(String value, int padding) {
		return stripPadding(value, padding);
	}

	/**
	 * The licence key hash; see the stand-in in stubs/, which lets no key pass.
	 */
	public static String computeHash(String data, String key) {
		return LicenseKeyHash.compute(data, key);
	}

	public static String randomAlphanumeric(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		return sb.toString();
	}

	public static String generateToken() {
		return randomAlphanumeric(20);
	}

	/**
	 * Random number from low to high, both inclusive.
	 */
	public static int randomInt(int low, int high) {
		if (low > high) {
			int t = low;
			low = high;
			high = t;
		}
		return low + random.nextInt(high - low + 1);
	}

	public static boolean isInteger(String s) {
		if (s == null)
			return false;
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	public static boolean isWordString(String s) {
		return s != null && s.matches("\\w+");
	}

	public static boolean isIpv4Address(String s) {
		if (s == null)
			return false;
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (int i = 0; i < 4; i++) {
			if (!isNumeric(parts[i]) || parts[i].length() > 3 || Integer.parseInt(parts[i]) > 255)
				return false;
		}
		return true;
	}

	/**
	 * True for an IPv4 address or a host name made of letters, digits, dots and dashes.
	 */
	public static boolean isValidHost(String host) {
		return isIpv4Address(host) || (host != null && host.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*"));
	}

	/**
	 * False for null and for paths that climb out with "..".
	 */
	public static boolean isSafeRelativePath(String path) {
		if (path == null)
			return false;
		String p = path.replace('\\', '/');
		String[] parts = p.split("/");
		for (int i = 0; i < parts.length; i++)
			if (parts[i].equals(".."))
				return false;
		return true;
	}

	public static int parseIntOrDefault(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Digits at the start of the string, e.g. 250 for "250 OK".
	 * @throws VelroniaException when the string does not start with a number
	 */
	public static int parseLeadingInt(String s) throws VelroniaException {
		return (int) parseLeadingLong(s);
	}

	public static long parseLeadingLong(String s) throws VelroniaException {
		if (s == null)
			throw new VelroniaException("No number in: null");
		s = s.trim();
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		if (i == 0 || i > 18)
			throw new VelroniaException("No number at the start of: " + s);
		return Long.parseLong(s.substring(0, i));
	}

	/**
	 * Size such as "500", "20 MB", "2G" or "1.5 TB" in bytes; 0 for a blank or unreadable value.
	 */
	public static long parseDiskSize(String s) {
		if (s == null || s.trim().length() == 0)
			return 0;
		String v = s.trim().toUpperCase();
		long unit = 1;
		if (v.endsWith("B"))
			v = v.substring(0, v.length() - 1).trim();
		if (v.endsWith("K")) unit = 1024L;
		else if (v.endsWith("M")) unit = 1024L * 1024;
		else if (v.endsWith("G")) unit = 1024L * 1024 * 1024;
		else if (v.endsWith("T")) unit = 1024L * 1024 * 1024 * 1024;
		if (unit > 1)
			v = v.substring(0, v.length() - 1).trim();
		try {
			return (long) (Double.parseDouble(v) * unit);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static List parseCommaSeparated(String s) {
		List list = new ArrayList();
		if (s == null)
			return list;
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
			String t = st.nextToken().trim();
			if (t.length() > 0)
				list.add(t);
		}
		return list;
	}

	public static String[] splitLines(String text) {
		return text == null ? new String[0] : text.split("\r\n|\n|\r");
	}

	public static String join(String[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	public static String joinList(Collection list) {
		return joinList(list, ",");
	}

	public static String joinList(Collection list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Iterator it = list.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(separator);
		}
		return sb.toString();
	}

	/**
	 * Puts inject after each occurrence of any character of tokens.
	 */
	public static String appendAfterEachToken(String s, String tokens, String inject) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c);
			if (tokens.indexOf(c) >= 0)
				sb.append(inject);
		}
		return sb.toString();
	}

	/**
	 * Replaces every literal occurrence of find.
	 */
	public static String replaceAll2(String s, String find, String replace) {
		if (s == null || find == null || find.length() == 0)
			return s;
		return s.replace(find, replace);
	}

	public static String replaceAll3(String s, String find, String replace, boolean caseSensitive) {
		if (caseSensitive)
			return replaceAll2(s, find, replace);
		if (s == null || find.length() == 0)
			return s;
		StringBuilder sb = new StringBuilder();
		String ls = s.toLowerCase(), lf = find.toLowerCase();
		int start = 0, i;
		while ((i = ls.indexOf(lf, start)) >= 0) {
			sb.append(s, start, i).append(replace);
			start = i + find.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * Removes the part at the start of s that matches regex.
	 */
	public static String stripCommonPrefix(String regex, String s) {
		return s.replaceFirst("^(?:" + regex + ")", "");
	}

	/**
	 * Replaces each run of white space with one blank; trims the ends when asked to.
	 */
	public static String collapseWhitespace(String s, boolean trim) {
		if (s == null)
			return null;
		String r = s.replaceAll("\\s+", " ");
		return trim ? r.trim() : r;
	}

	public static String normalize(String s) {
		return collapseWhitespace(s, true);
	}

	public static String keepLettersAndDigits(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
			if (Character.isLetterOrDigit(s.charAt(i)))
				sb.append(s.charAt(i));
		return sb.toString();
	}

	public static String toTitleCase(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		boolean start = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = !Character.isLetter(c);
		}
		return sb.toString();
	}

	public static String escapeHtml(String s) {
		if (s == null)
			return "";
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

	/**
	 * Replaces #NAME# with the values of the map.
	 */
	public static String substituteVariables(String s, Map values) {
		return substituteVariables(s, values, "#");
	}

	/**
	 * Replaces each key of the map, enclosed in the delimiter on both sides, with its value.
	 */
	public static String substituteVariables(String s, Map values, String delimiter) {
		if (s == null)
			return null;
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			s = replaceAll2(s, delimiter + e.getKey() + delimiter, String.valueOf(e.getValue()));
		}
		return s;
	}

	public static InputStream toInputStream(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ numbers and dates

	public static String formatNumber(long n) {
		return NumberFormat.getIntegerInstance().format(n);
	}

	public static String formatTwoDecimals(double d) {
		return new DecimalFormat("0.00").format(d);
	}

	public static String formatPercent(double d) {
		return new DecimalFormat("0.##").format(d) + "%";
	}

	/**
	 * Size in bytes as text, e.g. 1536 gives "1.5 KB".
	 */
	public static String formatFileSize(long size) {
		DecimalFormat dec = new DecimalFormat("0.##");
		if (size < 1024)
			return size + " bytes";
		if (size < 1024L * 1024)
			return dec.format(size / 1024.0) + " KB";
		if (size < 1024L * 1024 * 1024)
			return dec.format(size / (1024.0 * 1024)) + " MB";
		if (size < 1024L * 1024 * 1024 * 1024)
			return dec.format(size / (1024.0 * 1024 * 1024)) + " GB";
		return dec.format(size / (1024.0 * 1024 * 1024 * 1024)) + " TB";
	}

	public static String formatSize(long size) {
		return formatFileSize(size);
	}

	public static String formatDuration(long millis) {
		long hours = millis / 3600000;
		long minutes = (millis % 3600000) / 60000;
		long seconds = (millis % 60000) / 1000;
		if (hours > 0)
			return hours + ":" + padLeft(String.valueOf(minutes), 2, '0') + " hrs.";
		if (minutes > 0)
			return minutes + ":" + padLeft(String.valueOf(seconds), 2, '0') + " min.";
		if (seconds > 0)
			return seconds + "." + padLeft(String.valueOf(millis % 1000), 3, '0') + " sec.";
		return millis + " ms.";
	}

	public static String formatDateTime(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(time));
	}

	public static String formatDate(long time) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
	}

	public static String formatDateYyyyMmDd(Date d) {
		return new SimpleDateFormat("yyyyMMdd").format(d);
	}

	public static Date parseDateYyyyMmDd(String s) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		return f.parse(s);
	}

	public static String getCurrentDateTimeString() {
		return formatDateTime(System.currentTimeMillis());
	}

	/**
	 * Today as yyyyMMdd.
	 */
	public static String getTodayString() {
		return getDateStringOffset(0);
	}

	/**
	 * The date the given number of days from today, as yyyyMMdd.
	 */
	public static String getDateStringOffset(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return formatDateYyyyMmDd(c.getTime());
	}

	public static String getDayOfWeekName() {
		return new SimpleDateFormat("EEEE").format(new Date());
	}

	public static long getTodayStartMillis() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * The time the given number of hours ago.
	 */
	public static long getMillisOneDayAgo(int hours) {
		return System.currentTimeMillis() - hours * 3600000L;
	}

	public static long getFreeMemoryMb() {
		return Runtime.getRuntime().freeMemory() / (1024 * 1024);
	}

	public static long getTotalMemoryMb() {
		return Runtime.getRuntime().totalMemory() / (1024 * 1024);
	}

	public static long getMaxMemoryMb() {
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// ------------------------------------------------------------------ files

	public static String readFile(File f) throws IOException {
		return readFile(f, null);
	}

	public static String readFile(File f, String charset) throws IOException {
		byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
		return charset == null ? new String(data) : new String(data, charset);
	}

	public static String readFileUtf8(File f) throws IOException {
		return readFile(f, "UTF-8");
	}

	public static String readFileUtf8(String fileName) throws IOException {
		return readFileUtf8(new File(fileName));
	}

	public static String readTextFile(String fileName) throws IOException {
		return readFile(new File(fileName));
	}

	public static String readStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(is, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Adds each non-empty line of the file to the list; false when the file cannot be read.
	 */
	public static boolean loadLinesFromFile(List list, File f) {
		if (!f.exists())
			return false;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().length() > 0)
					list.add(line.trim());
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Loads the properties file. A failure is logged and gives the properties read so far.
	 */
	public static Properties loadProperties(File f) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "GenericUtils", "Unable to read " + f.getAbsolutePath() + ". " + e.getMessage());
		}
		return p;
	}

	/**
	 * Writes the string to the file in UTF-8. A failure is logged, not thrown.
	 */
	public static void writeString(File f, String s) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
			w.write(s);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "GenericUtils", "Unable to write " + f.getAbsolutePath() + ". " + e.getMessage());
		}
	}

	public static void writeString(String fileName, String s) {
		writeString(new File(fileName), s);
	}

	/**
	 * Writes the bytes to the file. A failure is logged, not thrown.
	 */
	public static void writeBytes(File f, byte[] data) {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(data);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "GenericUtils", "Unable to write " + f.getAbsolutePath() + ". " + e.getMessage());
		}
	}

	/**
	 * Writes length bytes of the stream to the file; false when the stream ends early or the file cannot be written.
	 */
	public static boolean writeStreamToFile(File f, long length, InputStream in) {
		byte[] buf = new byte[65536];
		try (OutputStream out = new FileOutputStream(f)) {
			long left = length;
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					return false;
				out.write(buf, 0, n);
				left -= n;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Object readObjectFromFile(boolean compressed, String fileName) throws IOException, ClassNotFoundException {
		InputStream in = new FileInputStream(fileName);
		if (compressed)
			in = new java.util.zip.GZIPInputStream(in);
		try (ObjectInputStream ois = new ObjectInputStream(in)) {
			return ois.readObject();
		}
	}

	public static void writeObjectToFile(boolean compressed, Object o, String fileName) throws IOException {
		OutputStream out = new FileOutputStream(fileName);
		if (compressed)
			out = new java.util.zip.GZIPOutputStream(out);
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(o);
		}
	}

	private static long copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		long total = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}

	public static void copyFile(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			copyStream(in, out);
		}
		to.setLastModified(from.lastModified());
	}

	/**
	 * Copies the file's bytes to the stream, which stays open.
	 */
	public static long copyFileBytes(File f, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			return copyStream(in, out);
		}
	}

	public static long copyFileToStream(File f, OutputStream out) throws IOException {
		return copyFileBytes(f, out);
	}

	/**
	 * Copies the file into the stream, telling the listener the bytes copied so far and the file's length.
	 */
	public static long copyFileToStream(File f, OutputStream out, b.ProgressListener listener) throws IOException {
		long total = f.length();
		long copied = 0;
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				copied += n;
				if (listener != null)
					listener.progressChanged(copied, total);
			}
		}
		return copied;
	}

	/**
	 * Copies the file from offset to its end into the stream; stops after max bytes when max is given.
	 */
	public static long copyFileFromOffset(File f, OutputStream out, long offset, Long max) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			raf.seek(offset);
			byte[] buf = new byte[65536];
			long left = max == null ? Long.MAX_VALUE : max.longValue();
			long total = 0;
			int n;
			while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
				out.write(buf, 0, n);
				total += n;
				left -= n;
			}
			return total;
		}
	}

	/**
	 * Copies the first length bytes of from into to.
	 */
	public static void copyFileChannel(File from, File to, long length) throws IOException {
		try (FileChannel in = new FileInputStream(from).getChannel(); FileChannel out = new FileOutputStream(to).getChannel()) {
			long done = 0;
			while (done < length) {
				long n = in.transferTo(done, length - done, out);
				if (n <= 0)
					break;
				done += n;
			}
		}
	}

	/**
	 * Copies a folder tree (or one file) into to; files refused by the filter are skipped and existing files are
	 * replaced only when overwrite is set. Returns the number of files copied.
	 */
	public static int copyFiles(File from, File to, FileFilter filter, boolean overwrite) throws IOException {
		if (from.isFile()) {
			if (to.exists() && !overwrite)
				return 0;
			copyFile(from, to);
			return 1;
		}
		to.mkdirs();
		int count = 0;
		File[] list = from.listFiles();
		if (list == null)
			return 0;
		for (int i = 0; i < list.length; i++) {
			if (filter != null && list[i].isFile() && !filter.accept(list[i]))
				continue;
			count += copyFiles(list[i], new File(to, list[i].getName()), filter, overwrite);
		}
		return count;
	}

	public static boolean deleteRecursively(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (int i = 0; i < list.length; i++)
				deleteRecursively(list[i]);
		return f.delete() || !f.exists();
	}

	public static boolean deleteFolder(File f) {
		return deleteRecursively(f);
	}

	public static boolean isRootDirectory(File f) {
		return f != null && f.getAbsoluteFile().getParentFile() == null;
	}

	/**
	 * The first file found in the folder tree, or null.
	 */
	public static File findFirstFile(File folder) {
		File[] list = folder.listFiles();
		if (list == null)
			return null;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isFile())
				return list[i];
		}
		for (int i = 0; i < list.length; i++) {
			File f = findFirstFile(list[i]);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * The latest modification time in the folder tree, counting the files the filter accepts (all when it is null).
	 */
	public static long getLatestModified(File f, FilenameFilter filter) {
		long latest = f.lastModified();
		File[] list = filter == null ? f.listFiles() : f.listFiles(filter);
		if (list != null)
			for (int i = 0; i < list.length; i++)
				latest = Math.max(latest, getLatestModified(list[i], filter));
		return latest;
	}

	/**
	 * Writes the absolute path of each file the filter accepts under root with writeUTF (its callers
	 * take the part after root themselves); returns the count.
	 */
	public static int writeFileList(File dir, FilenameFilter filter, DataOutputStream dos, boolean includeFolders) throws IOException {
		File[] list = filter == null ? dir.listFiles() : dir.listFiles(filter);
		if (list == null)
			return 0;
		int count = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				if (includeFolders) {
					dos.writeUTF(list[i].getAbsolutePath());
					count++;
				}
				count += writeFileList(list[i], filter, dos, includeFolders);
			} else {
				dos.writeUTF(list[i].getAbsolutePath());
				count++;
			}
		}
		return count;
	}

	// ------------------------------------------------------------------ HTTP

	public static void setProxy(String host, int port, int socksPort, String socksHost, final String user, final String password) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
		if (socksPort > 0 && socksHost != null && socksHost.length() > 0) {
			System.setProperty("socksProxyHost", socksHost);
			System.setProperty("socksProxyPort", String.valueOf(socksPort));
		}
		if (user != null && user.length() > 0) {
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password.toCharArray());
				}
			});
		}
	}

	public static String fetchUrlContent(String address) throws VelroniaException {
		return fetchUrlContent(address, 60000);
	}

	public static String fetchUrlContent(String address, int timeout) throws VelroniaException {
		try {
			URLConnection con = new URL(address).openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			try (InputStream in = con.getInputStream()) {
				return readStreamToString(in);
			}
		} catch (IOException e) {
			throw new VelroniaException("Unable to fetch " + address + ". " + e.getMessage(), e);
		}
	}

	public static String httpPost(String address, Map data) throws IOException {
		return httpPost(address, data, 60000);
	}

	/**
	 * Posts the map as a form and returns the response body.
	 */
	public static String httpPost(String address, Map data, int timeout) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = con.getInputStream()) {
			return readStreamToString(in);
		}
	}

	// ------------------------------------------------------------------ the same helpers under the names other callers use

	public static String decode(String s) {
		return shiftCharsForward(s);
	}

	public static String unscramble(String s) {
		return shiftCharsForward(s);
	}

	public static String encode(String s, int padding) {
		return padWithRandomChars(s, padding);
	}

	public static String pad(String s, int length, char c) {
		return padRight(s, length, c);
	}

	public static String replace(String s, String find, String replace) {
		return replaceAll2(s, find, replace);
	}

	public static String replace(String s, String find, String replace, boolean caseSensitive) {
		return replaceAll3(s, find, replace, caseSensitive);
	}

	public static String replaceAll(String s, String find, String replace, boolean caseSensitive) {
		return replaceAll3(s, find, replace, caseSensitive);
	}

	public static String replaceTokens(String s, Map values) {
		return substituteVariables(s, values);
	}

	public static String replaceTokens(String s, Map values, String delimiter) {
		return substituteVariables(s, values, delimiter);
	}

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean isNumber(String s) {
		return isNumeric(s);
	}

	/**
	 * The first address of a list such as an X-Forwarded-For header, "1.2.3.4, 10.0.0.1"; trimmed when asked to.
	 */
	public static String extractIpAddress(String s, boolean trim) {
		int i = s.indexOf(',');
		String ip = i >= 0 ? s.substring(0, i) : s;
		return trim ? ip.trim() : ip;
	}

	public static String randomString(int length) {
		return randomAlphanumeric(length);
	}

	public static int randomInRange(int low, int high) {
		return randomInt(low, high);
	}

	public static long parseSize(String s) {
		return parseDiskSize(s);
	}

	public static long parseFileSize(String s) {
		return parseDiskSize(s);
	}

	/**
	 * A date written as yyyyMMdd.
	 */
	public static Date parseDate(String s) throws com.velronia.commons.exception.InvalidInputException {
		try {
			return parseDateYyyyMmDd(s);
		} catch (ParseException e) {
			throw new com.velronia.commons.exception.InvalidInputException(s + " is not a date (yyyyMMdd)");
		}
	}

	public static String formatBytes(long size) {
		return formatFileSize(size);
	}

	public static String formatTime(long time) {
		return formatDateTime(time);
	}

	public static String formatTimestamp(long time) {
		return formatDateTime(time);
	}

	public static String getCurrentDateTime() {
		return getCurrentDateTimeString();
	}

	public static String getDateTime() {
		return getCurrentDateTimeString();
	}

	public static String getDateStamp() {
		return getTodayString();
	}

	public static String getTodayStamp() {
		return getTodayString();
	}

	public static String getDayStamp(int days) {
		return getDateStringOffset(days);
	}

	public static String getStackTrace(Throwable t) {
		java.io.StringWriter sw = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(sw));
		return sw.toString();
	}

	public static String readStream(InputStream is) throws IOException {
		return readStreamToString(is);
	}

	public static void writeFile(File f, String s) {
		writeString(f, s);
	}

	public static long copyFileTo(File f, OutputStream out) throws IOException {
		return copyFileBytes(f, out);
	}

	public static boolean deleteDirectory(File f) {
		return deleteRecursively(f);
	}

	public static boolean deleteFile(File f) {
		return deleteRecursively(f);
	}

	/**
	 * Renames the file; when that fails, copies it and deletes the original.
	 */
	public static boolean renameFile(File from, File to) {
		if (from.renameTo(to))
			return true;
		try {
			copyFile(from, to);
		} catch (IOException e) {
			return false;
		}
		return from.delete();
	}

	public static boolean moveFile(File from, File to) {
		return renameFile(from, to);
	}

	public static InputStream toXml(String s) {
		return toInputStream(s);
	}

	public static String fetchUrl(String address) throws VelroniaException {
		return fetchUrlContent(address);
	}

	public static String postForm(String address, Map data) throws IOException {
		return httpPost(address, data);
	}

	public static void setHttpProxy(String host, long port, int socksPort, String socksHost, String user, String password) {
		setProxy(host, (int) port, socksPort, socksHost, user, password);
	}

	/**
	 * Saves what the URL returns into the file; false when it cannot be fetched.
	 */
	public static boolean downloadToFile(File target, String address) {
		try (InputStream in = new URL(address).openStream(); OutputStream out = new FileOutputStream(target)) {
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean downloadFile(File target, String address) {
		return downloadToFile(target, address);
	}

	public static boolean downloadFile(String targetPath, String address) {
		return downloadToFile(new File(targetPath), address);
	}
}
