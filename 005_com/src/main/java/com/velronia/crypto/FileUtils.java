package com.velronia.crypto;

import logging.Logger;
import com.velronia.commons.exception.VelroniaException;

import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * This class is file and I/O related utilities.
 *
 */
public final class FileUtils {
	public static final String lineSeparator;
	public static final String fileSeparator;
	private static String lastDirectory = null;
	private static final SecureRandom secureRandom = new SecureRandom();

	static {
		lineSeparator = System.getProperty("line.separator");
		// Only the line and file separators are kept; the length call and the path separator
		// lookup discard their results.
		lineSeparator.length();
		System.getProperty("path.separator");
		fileSeparator = System.getProperty("file.separator");
	}
	
	/**
	 * Appends to the end of the file and creates it if absent; an I/O error is logged and reported
	 * as false.
	 */
	public static boolean appendToFile(File file, String str) {
		try {
			FileWriter filewriter = new FileWriter(file, true);
			PrintWriter printwriter = new PrintWriter(new BufferedWriter(filewriter));
			printwriter.write(str);
			printwriter.flush();
			printwriter.close();
			filewriter.close();
			return true;
		} catch (IOException ioexception) {
			Logger.log(Logger.ERROR, "com.velronia.util.TGlob", ioexception.getMessage());
			return false;
		}
	}

	/**
	 * Returns true only for the Yes button; No, or closing the dialog, gives false.
	 */
	public static boolean confirm(java.awt.Component aComponent, String message) {
		int i = JOptionPane.showConfirmDialog(aComponent, message, "Question", JOptionPane.YES_NO_OPTION);
		if (i == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the question with the given button texts; true only for the first button.
	 */
	public static boolean askQuestion(java.awt.Component aComponent, String title, String question, String[] options) {
		int i = JOptionPane.showOptionDialog(aComponent, question, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		return i == 0;
	}

	/**
	 * The last argument is not used; the chooser always accepts both files and directories (mode
	 * 3). A blank filter spec means no filter.
	 */
	public static File chooseFile(java.awt.Component aComponent, String startDir, String filterSpec, boolean openDialog, int selectionMode)
	{
		if (filterSpec != null && filterSpec.trim().length() != 0) {
			return showFileChooser(aComponent, startDir, new String[]{filterSpec}, openDialog, 3);
		}
		return showFileChooser(aComponent, startDir, null, openDialog, 3);
	}

	/**
	 * openDialog picks an open dialog (true) or a save dialog (false) for the title. The dialog itself
	 * is always shown with showOpenDialog.
	 */
	private static File showFileChooser(java.awt.Component aComponent, String startDir, String filterSpecs[], boolean openDialog, int selectionMode) {
		JFileChooser fileChooser = new JFileChooser();
		if (openDialog) {
			fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			fileChooser.setDialogTitle("Select a file to open");
		} else {
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setDialogTitle("Select a file to save");
		}

		switch(selectionMode) {
		case 1 :
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			break;
		case 2 :
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			break;
		case 3 :
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			break;
		}

		if (filterSpecs != null) {
			for(int j = 0; j < filterSpecs.length; j++) {
				// Each filter spec must hold "extension|description"; a spec with no '|' throws
				// NoSuchElementException. Every call to setFileFilter replaces the last, so only
				// the final spec stays selected.
				StringTokenizer tokenizer = new StringTokenizer(filterSpecs[j], "|");
				String extension = tokenizer.nextToken();
				String description = tokenizer.nextToken();
				fileChooser.setFileFilter(new ExtensionFileFilter(extension, description));
			}
		}

		// A blank start directory falls back to the last chosen path, then to the working
		// directory.
		if (startDir == null || startDir.trim().length() == 0)
		{
			if (lastDirectory != null) {
				startDir = lastDirectory;
			} else {
				startDir = System.getProperty("user.dir");
			}
		}

		if (startDir != null && startDir.trim().length() > 0) {
			fileChooser.setCurrentDirectory(new File(startDir));
		}

		if (fileChooser.showOpenDialog(aComponent) == JFileChooser.APPROVE_OPTION) {
			// The last selection is kept in a static field shared by every caller and read again
			// on the next blank start directory.
			lastDirectory = fileChooser.getSelectedFile().getPath();
			return fileChooser.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/**
	 * Drops i characters from each end and then swaps characters back; it undoes
	 * padWithRandomChars for the same i. Needs length >= 2*i.
	 */
	public static String stripAndSubstitute(String s, int i) {
		s = s.substring(i, s.length() - i);
		return substituteChars(s);
	}

	/**
	 * Hidden texts are not decoded: the text is returned as given.
	 */
	public static String unscramble(String s) {
		return s;
	}

	public static String decode(String s) {
		return unscramble(s);
	}

	/**
	 * Removes every occurrence of c from s.
	 */
	public static String stripChar(String s, char c) {
		return s.replace(String.valueOf(c), "");
	}

	/**
	 * Surrounds s with i random letters or digits on each side, then applies the character swap.
	 * For example "ab" with i=2 gives 6 characters before the swap.
	 */
	public static String padWithRandomChars(String s, int i) {
		char ac[] = new char[62];
		int j = 0;
		// Collects the 62 characters 0-9, A-Z and a-z, in that order, from the ASCII range
		// '0'..'z'.
		for(char c = '0'; c <= 'z'; c++) {
			if(c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
				ac[j] = c;
				j++;
			}
		}

		StringBuffer stringbuffer = new StringBuffer(s.length() + (i << 1));
		for(int k = 0; k < i; k++) {
			stringbuffer.append(ac[randomInRange(0, 61)]);
		}
		stringbuffer.append(s);
		for(int l = 0; l < i; l++) {
			stringbuffer.append(ac[randomInRange(0, 61)]);
		}
		return substituteChars(stringbuffer.toString());
	}

	/**
	 * Swaps each character with its partner in the table below; applying it twice
	 * restores the input.
	 */
	private static String substituteChars(String s) {
		char ac[][] = {
				{
						'1', 'V'
				}, {
						'2', 'W'
				}, {
						'3', 'X'
				}, {
						'4', 'Y'
				}, {
						'5', 'Z'
				}, {
						'6', 'z'
				}, {
						'7', 'y'
				}, {
						'8', 'x'
				}, {
						'9', 'w'
				}, {
						'0', 'v'
				}, {
						'A', 'u'
				}, {
						'B', 't'
				}, {
						'C', 's'
				}, {
						'D', 'r'
				}, {
						'E', 'q'
				}, {
						'F', 'p'
				}, {
						'G', 'o'
				}, {
						'H', 'n'
				}, {
						'I', 'm'
				}, {
						'J', 'l'
				}, {
						'K', 'k'
				}, {
						'L', 'j'
				}, {
						'M', 'i'
				}, {
						'N', 'h'
				}, {
						'O', 'g'
				}, {
						'P', 'f'
				}, {
						'Q', 'e'
				}, {
						'R', 'd'
				}, {
						'S', 'c'
				}, {
						'T', 'b'
				}, {
						'U', 'a'
				}
		};

		char ac1[] = s.toCharArray();
		// Characters not in the table, such as punctuation, are left as they are.
		for(int i = 0; i < s.length(); i++) {
			for(int j = 0; j < ac.length; j++)
			{
				// The break is needed so that a character just swapped is not matched again by a
				// later pair and swapped back.
				if(ac1[i] == ac[j][0]) {
					ac1[i] = ac[j][1];
					break;
				}

				if(ac1[i] == ac[j][1]) {
					ac1[i] = ac[j][0];
					break;
				}
			}

		}
		return String.copyValueOf(ac1);
	}

	/**
	 * This function examines the input string and tries to extract a leading integer.
	 * This is often needed when we have numbers mixed with alpha characters. 
	 * 
	 * For example
	 * 
	 * <ul> 
	 * <li>(1) 123Some Text -> Will result in 123</li>
	 * <li>(2) 98765s -> Will result in 98765</li>
	 * <li>(3) 98765 -> Will result in 98765</li>
	 * </ul>
	 * 
	 * @param str Input string
	 * @return an integer value 
	 */
	public static int parseLeadingInt(String str)
	throws VelroniaException
	{
		if (str == null)
			throw new VelroniaException("Input is null");
		String max_int_str = String.valueOf(Integer.MAX_VALUE);
		int max_digits = max_int_str.length();
		StringBuffer sb = new StringBuffer(20);
		for (int i=0; i<str.length(); i++) {
			// At most as many digits as Integer.MAX_VALUE has (10) are taken, so a longer run of
			// digits is cut short. A value above the limit, like "9999999999", still fails to
			// parse.
			if (Character.isDigit(str.charAt(i)) && sb.length() < max_digits) { 
				sb.append(str.charAt(i));
			} else {
				break;
			}
		}
		try {
			// An empty prefix (no leading digit) or a value too large gives NumberFormatException,
			// which is wrapped in a VelroniaException.
			return Integer.parseInt(sb.toString());
		}
		catch(NumberFormatException nfx) {
			throw new VelroniaException("Input (" + str + ") Does not " + 
					"contain a valid integer. ", nfx);
		}
	}

	/**
	 * This function examines the input string and tries to extract a leading long integer.
	 * This is often needed when we have numbers mixed with alpha characters. 
	 * 
	 * For example
	 * 
	 * <ul> 
	 * <li>(1) 123Some Text -> Will result in 123</li>
	 * <li>(2) 98765s -> Will result in 98765</li>
	 * <li>(3) 98765 -> Will result in 98765</li>
	 * </ul>
	 * 
	 * @param str Input string
	 * @return a long value 
	 */
	public static long parseLeadingLong(String str)
	throws VelroniaException
	{
		if (str == null)
			throw new VelroniaException("Input is null");
		String max_int_str = String.valueOf(Long.MAX_VALUE);
		int max_digits = max_int_str.length();
		StringBuffer sb = new StringBuffer(20);
		for (int i=0; i<str.length(); i++) {
			// The cap is 19 digits, the length of Long.MAX_VALUE.
			if (Character.isDigit(str.charAt(i)) && sb.length() < max_digits) { 
				sb.append(str.charAt(i));
			} else {
				break;
			}
		}
		try {
			return Long.parseLong(sb.toString());
		}
		catch(NumberFormatException nfx) {
			throw new VelroniaException("Input (" + str + ") Does not " + 
					"contain a valid integer. ", nfx);
		}
	}
	
	public static String fetchUrlText(String urlStr)
	throws VelroniaException 
	{
		try {
			URL url = new URL(urlStr);
			URLConnection urlconnection = url.openConnection();
			InputStream inputstream = urlconnection.getInputStream();
			// Decodes with the platform default charset. Every line ends with the local separator,
			// so the text gets a trailing separator even when the source has none.
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
			StringBuffer stringbuffer = new StringBuffer(4096);
			String line;
			while((line = bufferedreader.readLine()) != null) {
				stringbuffer.append(line).append(lineSeparator);
			}
			bufferedreader.close();
			inputstream.close();
			return stringbuffer.toString();
		}
		catch(IOException ioexception) {
			throw new VelroniaException(ioexception.getMessage());
		}
	}

	/**
	 * <b>Synopsis:</b>
	 * This function fetches the contents of a URL as byte array. This function is used
	 * purely as a convenience method.
	 * 
	 * @param str A URL
	 * @return byte[] The contents of the URL
	 * @throws VelroniaException
	 */
	public static byte[] fetchUrlBytes(String str)
	throws VelroniaException 
	{
		try {
			URL url = new URL(str);
			URLConnection con = url.openConnection();
			java.io.InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int nRead;
			// Reads the whole body into memory. The stream is not closed here.
			while ((nRead = in.read(b, 0, 1024)) != -1)
				out.write(b, 0, nRead);
			
			return out.toByteArray();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage());
		}
	}
	
	public static void copyFileTo(File file, OutputStream outputstream)
	throws IOException {
		InputStream inputstream = new BufferedInputStream(new FileInputStream(file));
		byte buffer[] = new byte[1024];
		// Stops at the first read that returns 0 or less. The caller's stream is flushed but not
		// closed.
		for(int i = 0; (i = inputstream.read(buffer)) > 0;) {
			outputstream.write(buffer, 0, i);
		}
		inputstream.close();
		outputstream.flush();
	}
	
	/**
	 * <b>Synopsis:</b>
	 * 
	 * Copies one file to another.
	 *
	 * @param in
	 * @param out
	 * @throws IOException
	 */
    public static void copyFile(File in, File out) 
    throws IOException 
    {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = new FileOutputStream(out).getChannel();
        // A single transferTo call may move fewer bytes than the size it is asked for, so it is
        // repeated until the whole file is copied; a zero transfer (the file shrank) stops it.
        // The output file is truncated first.
        long size = inChannel.size();
        long position = 0;
        while (position < size) {
            long transferred = inChannel.transferTo(position, size - position, outChannel);
            if (transferred <= 0) {
                break;
            }
            position += transferred;
        }
        inChannel.close();
        outChannel.close();
   }
	
	/**
	 * Returns current timestamp in a nice formatted date/time string.
	 */
	public static String currentTimestamp() {
		return formatDateTime(System.currentTimeMillis());
	}

	/**
	 * Today's date as yyyyMMdd, for the names of daily files.
	 */
	public static String dateStamp() {
		return new java.text.SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String formatDateTime(long ts) {
		try {
			// Uses the short date and time style of the default locale. An error is printed and
			// gives an empty string.
			DateFormat dTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			Date d = new Date(ts);
			return dTime.format(d);
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		return "";
	}

	/**
	 * This function is used to convert the raw size of the file into a friendly string
	 * representation. For example, 1024 bytes is equivalent 1K or 1 KB.
	 *
	 * @param rawSize Size in bytes
	 * @return size A nice size representation upto two decimal places.
	 */
	public static String formatByteSize(long rawSize) {
		DecimalFormat dec = new DecimalFormat("0.##");
		dec.setMaximumFractionDigits(2);

		// bytes
		if (rawSize < 1000) {
			return String.valueOf(rawSize) + " bytes";
		}
		// Kilo
		if (rawSize < 1000000) {
			double _rawSize = rawSize; 
			return dec.format(_rawSize/1024) + " KB";
		}

		if (rawSize < 1000000000) {
			double _rawSize = rawSize; 
			return dec.format(_rawSize/(1024 * 1024)) + " MB";
		}

		double _rawSize = rawSize; 
		return dec.format(_rawSize / (1024 * 1024 * 1024)) + " GB";
	}

	public static String formatDuration(long arg_long_Duration) {
		// Determine the hours, minutes, seconds and milliseconds
		final int MILLISECONDS_PER_HOUR = 60 * 60 * 1000;
		final int MILLISECONDS_PER_MINUTE = 60 * 1000;
		final int MILLISECONDS_PER_SECOND = 1000;
		StringBuffer sb = new StringBuffer(32);
		// For example 3725500 ms gives hours=1, minutes=2, seconds=5, millis=500, which prints as
		// "01:02 hrs."; seconds are dropped once hours are shown.
		long hours = (int)(arg_long_Duration / MILLISECONDS_PER_HOUR);
		long minutes = (int)((arg_long_Duration - (hours * MILLISECONDS_PER_HOUR)) / MILLISECONDS_PER_MINUTE);
		long seconds = (int)((arg_long_Duration - (hours * MILLISECONDS_PER_HOUR) - (minutes * MILLISECONDS_PER_MINUTE)) / MILLISECONDS_PER_SECOND);

		long millis = (int)(arg_long_Duration - (hours * MILLISECONDS_PER_HOUR) - (minutes * MILLISECONDS_PER_MINUTE) - (seconds * MILLISECONDS_PER_SECOND));

		if (hours > 0) {
			sb
			.append(zeroPadLong(hours, 2)).append(":").append(zeroPadLong(minutes, 2))
			.append(" hrs.");
		}
		else if (minutes > 0) {
			sb
			.append(zeroPadLong(minutes, 2)).append(":")
			.append(zeroPadLong(seconds, 2)).append(" min.");
		}
		else if (seconds > 0) {
			sb
			.append(zeroPadLong(seconds, 2)).append(".")
			.append(zeroPadLong(millis, 3)).append(" sec.");
		}
		else 
			sb.append(arg_long_Duration).append(" ms.");

		return sb.toString();
	}
	
	/**
	 * Generates a random number in a given range, both inclusive
	 * 
	 * @param low The smallest 
	 * @param high Upper bound
	 * @return A random number in the range specified by the parameters
	 */
	public static int randomInRange(int low, int high) {
		if (low > high) {
			// Swap the numbers
			int temp = low;
			low = high;
			high = temp;
		}
		// nextDouble is in [0,1), so the result runs from low to high inclusive. When high - low +
		// 1 overflows int, the range is wrong.
		return (int)(secureRandom.nextDouble() * (high - low + 1)) + low;
	}

	/**
	 * The length argument is not used; the token is always 20 letters or digits.
	 */
	public static String randomToken(int length) {
		char[] alpha_digits = new char[62];
		StringBuffer sb = new StringBuffer(20);
		int index=0;
		for (char i='0'; i<='z'; i++) {
			// The ASCII gaps ':'..'@' and '['..'`' are skipped, which leaves the 62 alphanumerics.
			if (i<':' || i>'@' && i<'[' || i>'`')
				alpha_digits[index++] = i;
		}
		for (int i=0; i<20; i++) {
			sb.append(alpha_digits[randomInRange(0, alpha_digits.length-1)]);
		}
		return sb.toString();
	}
	
	public static String readFileText(File file)
	throws IOException 
	{
		StringBuffer stringbuffer = new StringBuffer(2048);
		// Uses the default charset and normalizes line endings to the local separator.
		FileReader filereader = new FileReader(file);
		BufferedReader bufferedreader = new BufferedReader(filereader);
		String line;
		while((line = bufferedreader.readLine()) != null) {
			stringbuffer.append(line).append(lineSeparator);
		}
		filereader.close();
		return stringbuffer.toString();
	}

	public static String promptInput(java.awt.Component aComponent, String message) {
		return JOptionPane.showInputDialog(aComponent, message, "Question", JOptionPane.QUESTION_MESSAGE);
	}

	public static String promptInputWithTitle(java.awt.Component parent, String message, String title) {
		return JOptionPane.showInputDialog(parent, message, title);
	}

	/**
	 * Asks for a value in a dialog whose field starts with the given default.
	 */
	public static String promptWithDefault(java.awt.Component parent, String message, String defaultValue) {
		return JOptionPane.showInputDialog(parent, message, defaultValue);
	}
	
	/**
	 * Shows an OK/Cancel question dialog that blocks until closed. The listener puts focus into
	 * the password field once the dialog is shown.
	 */
	public static String promptPassword(java.awt.Component parent, String message, String title) {
		JLabel jlabel = new JLabel(message);
		JPasswordField passwordField = new JPasswordField();
		JOptionPane jop = new JOptionPane(new Object[]{
			jlabel, passwordField
		}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = jop.createDialog(parent, title);
		dialog.addComponentListener(new PasswordShownListener(passwordField));
		dialog.setVisible(true);
		// A dialog closed from its window frame has no selected value
		Object value = jop.getValue();
		// Any value that is not an Integer, such as a dialog closed from its frame, is treated as
		// -1 and so as cancel.
		int i = (value instanceof Integer) ? ((Integer)value).intValue() : -1;
		// Dispose the dialog once the selection has been read
		dialog.dispose();
		// Only OK returns the password; cancel and close return null.
		if (i == JOptionPane.OK_OPTION) {
			return new String(passwordField.getPassword());
		} else {
			return null;
		}
	}

	/**
	 * Toggle the cursor between a wait cursor and the default cursor.
	 */
	public static void setWaitCursor(java.awt.Component aComponent, boolean wait) {
		if (wait) {
			aComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			aComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * <b>Synopsis</b>: 
	 * Creates a new file and writes data from the input stream to it, stopping once
	 * the given limit has been reached.
	 * <p>
	 * @param file Local file that is created to write the input stream.
	 * @param max_bytes Maximum number of bytes to read
	 * @param in An input stream
	 * @return True when the stream was read to its end or up to the limit, false on an error.
	 * <p>
	 * If there is an error in reading the stream or writing its contents locally,
	 * then an error message will be logged.
	 * <p>
	 * The output file is closed before returning.
	 * <p>
	 * If the function fails, the output file may be left with a 0 size.
	 */
	public static boolean writeLimitedStream(File file, long max_bytes, InputStream in) {
		BufferedOutputStream bos = null;
		try {
			long total_bytes = 0;
			bos = new BufferedOutputStream(new FileOutputStream(file));
			byte buffer[] = new byte[1024];
			int nBytesToRead_this_time = (int)Math.min(buffer.length, max_bytes);
			int nBytesRead_this_time = 0;
			// Each read asks for at most the room left before max_bytes, so no more than max_bytes
			// are written. For example max 2500 gives reads of 1024, 1024 and then 452.
			while((nBytesRead_this_time = in.read(buffer, 0, nBytesToRead_this_time)) != -1) {
				total_bytes += nBytesRead_this_time;
				bos.write(buffer, 0, nBytesRead_this_time);
				// 1st Case: Total bytes beyond the limit?
				if (total_bytes >= max_bytes) {
					// Yes, so stop here
					return true; 
				} else {
					// 2nd Case: Will we exceed the limit in the next read?
					if (total_bytes + nBytesToRead_this_time > max_bytes) {
						// Yes, adjust the next read size, so it does not exceed the limit
						nBytesToRead_this_time = (int)(max_bytes - total_bytes);
					}
				}
			}
		} catch(Exception e) {
			Logger.log(Logger.ERROR, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + e.getMessage());
			return false;
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (IOException e) {
				// Not really an issue. If it does not close.
			}
		}
		return true;
	}
	
	private static String zeroPadLong(long n, int nDigits) {
		// The value is cut to int before it is formatted. A negative value gets no special
		// handling, so its '-' can end up among the padding.
		int i_n = (int)n;
		String s = "";
		int len, i;
		
		s = Integer.toString(i_n);
		if (s.length() >= nDigits)
			return s;

		// Fills from the right with the digits of the value, so 7 with nDigits 3 gives "007".
		final char[] array_to_append = new char[nDigits];
		len = s.length();
		i = nDigits-1;
		while (i >= 0) {
			if (len > 0) {
				array_to_append[i] = s.charAt(len-1);
				len--;
			} else {
				array_to_append[i] = '0';
			}
			i--;
		}
		s = new String(array_to_append);
		return s;
	}

	public static boolean isRootDirectory(File anyFile) {
		File[] listRoots = File.listRoots();
		if (listRoots == null)
			return false;
		for (int i=0; i<listRoots.length; i++) {
			if (anyFile.equals(listRoots[i]))
				return true;
		}
		return false;
	}

	/**
	 * Size of the largest file in the folder that the filter accepts (subfolders too when
	 * recursive), or 0 when there is none.
	 */
	public static long findLargestFileSize(File folder, boolean recursive, java.io.FileFilter filter) {
		long largest = 0;
		File[] list = folder.listFiles();
		if (list == null)
			return 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				if (recursive)
					largest = Math.max(largest, findLargestFileSize(list[i], true, filter));
			} else if (filter == null || filter.accept(list[i])) {
				largest = Math.max(largest, list[i].length());
			}
		}
		return largest;
	}

	/**
	 * Paths, relative to root and joined with the separator, of the folders in the tree whose
	 * name matches the regular expression.
	 */
	public static java.util.List<String> listMatchingFolders(File root, String separator, String regex) {
		java.util.List<String> result = new java.util.ArrayList<String>();
		listMatchingFolders(root, "", separator, regex, result);
		return result;
	}

	private static void listMatchingFolders(File dir, String prefix, String separator, String regex, java.util.List<String> result) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (int i = 0; i < list.length; i++) {
			if (!list[i].isDirectory())
				continue;
			String path = prefix + list[i].getName();
			if (list[i].getName().matches(regex))
				result.add(path);
			listMatchingFolders(list[i], path + separator, separator, regex, result);
		}
	}

	/**
	 * <b>Synopsis:</b>
	 * <br>
	 * This function zero pads the given text to the right to sixteen characters.
	 * Text that already has sixteen or more characters is returned unchanged; null is
	 * treated as empty text.
	 * 
	 * @param text The text to be padded
	 * @param minLen Ignored; sixteen characters are always targeted.
	 * @param paddingChar Ignored; the text is always padded with '0'.
	 * 
	 * @return A zero padded string of at least sixteen characters.  
	 */
	public static String zeroPadToSixteen(String text, int minLen, char paddingChar) {
		if (text == null)
			text = "";
		if (text.length() >= 16)
			return text;
		
		// Pads on the right, so "abc" gives "abc0000000000000".
		final char[] array_with_padding = new char[16];
		for (int i=0; i<16; i++) {
			if (i < text.length()) {
				array_with_padding[i] = text.charAt(i);
			} else {
				array_with_padding[i] = '0';
			}
		}
		text = new String(array_with_padding);
		return text;
	}

	/**
	 * <b>Synopsis:</b>
	 * <br>
	 * This function can be used to POST a form to a server and return its response    
	 * 
	 * @param urlStr URL of the server
	 * @param nameValues A map of form name values.
	 * @return The response from the server
	 * @throws IOException
	 */
	public static String postForm(String urlStr, Map nameValues)
	throws IOException
	{
		URL url = new URL(urlStr);
		URLConnection uc = url.openConnection();
		uc.setDoInput(true);
		uc.setDoOutput(true);
		uc.setUseCaches(false);
		uc.setDefaultUseCaches(false);
		uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		// Iterate over the form field names
		Iterator iter = nameValues.keySet().iterator();
		StringBuffer content = new StringBuffer();
		
		while (iter.hasNext()) {
			String key = (String)iter.next();
			// Keys and values must be Strings. A null value makes URLEncoder throw.
			String value = (String)nameValues.get(key);
 
			if (content.length() > 0)
				content.append("&");
			content.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
		}
		
		// The body is written in the platform default charset. Since the encoded form is ASCII,
		// this is harmless.
		OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream());
		wr.write(content.toString());
		wr.flush();
	
		StringBuffer answer = new StringBuffer();
		// Asking for the input stream sends the request and waits for the reply. Lines are joined
		// with CRLF.
		BufferedReader rd = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		String line;
		while ((line = rd.readLine()) != null){
			answer.append(line).append("\r\n");
		}
		wr.close();
		rd.close();
	
		return answer.toString();
	}
	
	/**
	 * <b>Synopsis:</b>
	 * <br>
	 * This function prompts the user for input, and optionally takes a default value.
	 * <br>
	 * If the function returns the default value, if supplied, it is indicative of the fact 
	 * that the user did not enter any text of his/her own.
	 * <br>
	 * So the calling function must be aware of the default value and set it, if returned 
	 * 
	 * @param prompt Text to be displayed as prompt for user to recognize purpose of the input
	 * @param defaultValue A value to use as default. If user hits enter without typing anything.
	 * @return The text entered by the user, or the default value if nothing was entered
	 */
	public static String promptWithDefault(String prompt, String defaultValue) {

		// defaultValue must not be null. When there is no default, no brackets are shown.
		if (defaultValue.length() > 0)
			System.out.print(prompt + " [" + defaultValue + "]");
		else
			System.out.print(prompt + " ");
		// If standard input fails or has ended, readConsoleLine returns null and trim throws
		// NullPointerException.
		String result = readConsoleLine().trim();
		if (result.length() == 0)
			result = defaultValue;
		return result;
	}

	// One reader for all prompts, so that the lines it reads ahead (answers piped in) are kept
	// for the next prompt.
	private static BufferedReader stdin;

	private static synchronized String readConsoleLine() {
		String result = null;
		try {
			if (stdin == null)
				stdin = new BufferedReader(new InputStreamReader(System.in));
			result = stdin.readLine();
			// Typing ".." means an empty entry, so the default is used.
			if ("..".equals(result))
				result = "";
		}
		catch(IOException e) {
			System.err.println(e.getMessage());
		}
		return result;
	}


	/**
	 * This function replaces all occurrences of the needle with replace in the given haystack
	 * input parameter.
	 * <br><br>
	 * For example:
	 * <pre>
	 * Haystack: Hello World, Good Morning, World
	 * Needle: World
	 * Replace: Above World
	 * </pre>
	 * Output: Hello Above World, Good Morning, Above World
	 * 
	 */
	public static String replaceAll(String haystack, String needle, String replace, boolean case_sensitive) {
		// The case_sensitive flag is not used; matching is always case sensitive
		int pos = haystack.indexOf(needle);
		if (pos == -1)
			return haystack;
		String s1 = haystack.substring(0, pos);
		String s2 = haystack.substring(pos + needle.length());
		return s1 + replace + replaceAll(s2, needle, replace, true);
	}
	
	private static boolean writeBytes(File file, byte bytes[]) {
		try {
			FileOutputStream fileoutputstream = new FileOutputStream(file);
			BufferedOutputStream bufferedoutputstream;
			(bufferedoutputstream = new BufferedOutputStream(fileoutputstream)).write(bytes);
			bufferedoutputstream.close();
			fileoutputstream.close();
			return true;
		} catch(IOException exception) {
			Logger.log(Logger.ERROR, "com.velronia.util.TGlob", exception.getMessage(), exception);
			return false;
		}
	}

	public static boolean writeBytesToPath(String path, byte bytes[]) {
		return writeBytes(new File(path), bytes);
	}

	public static boolean writeText(File file, String text) {
		try {
			PrintWriter printwriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			printwriter.write(text);
			printwriter.flush();
			printwriter.close();
			return true;
		} catch (IOException e) {
			Logger.log(Logger.ERROR, "com.velronia.util.TGlob", e.getMessage());
			return false;
		}
	}
	
	public static void showError(java.awt.Component aComponent, String message) {
		JOptionPane.showMessageDialog(aComponent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void showMessage(java.awt.Component aComponent, String message) {
		JOptionPane.showMessageDialog(aComponent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void displayMessage(java.awt.Component aComponent, String message, String title, boolean error) {
		JOptionPane.showMessageDialog(aComponent, message, title, error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Sends standard output and standard error to the two files, appending.
	 */
	public static void redirectStdStreams(String outFile, String errFile) {
		try {
			System.setOut(new java.io.PrintStream(new FileOutputStream(outFile, true), true));
			System.setErr(new java.io.PrintStream(new FileOutputStream(errFile, true), true));
		} catch (IOException e) {
			Logger.log(Logger.ERROR, "FileUtils", "Unable to redirect the standard streams: " + e.getMessage());
		}
	}
	
	/**
	 * <b>Synopsis:</b>
	 * This function copies the contents of the file to the given OutputStream. It is
	 * assumed that the OutputStream is already set up to accept and route the data
	 * to an appropriate receptor; be it a socket, some other file or memory. 
	 * <p>
	 * Note that this function does not flush the output stream; that is left to the caller.
	 * @param file the file to be written to output stream
	 * @param output_stream Data will be written to it
	 * @return The number of bytes written
	 * @throws IOException
	 */
	public static int copyFileToStream(File file, OutputStream output_stream) 
	throws IOException 
	{
		FileInputStream fis = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fis);
		byte ab[] = new byte[1024];
		int read = 0;
		int bytes_written_total = 0;
		// A short read is taken as end of file. A buffered stream over a file normally fills the
		// buffer, but a short read in the middle would cut the copy short.
		while ((read = bis.read(ab)) > 0) {
			bytes_written_total += read;
			output_stream.write(ab, 0, read);
			if (read < 1024) {
				// We have reached the end of file
				break;
			}
		}
		fis.close();
		return bytes_written_total;
	}

	/**
	 * Reads the stream to its end and returns its lines, joined with the line separator.
	 */
	public static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer(2048);
		String line;
		while ((line = reader.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append(lineSeparator);
			}
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Replaces each keyword written as marker + name + marker, e.g. ##JVM_PATH##, with its value
	 * from the table. Keywords without a value stay as they are.
	 */
	public static String replaceKeywords(String text, Hashtable<String, String> values, String marker) {
		Iterator<String> it = values.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			text = text.replace(marker + key + marker, values.get(key));
		}
		return text;
	}

	/**
	 * Returns the file name without its last extension: "Syncrify.app" gives "Syncrify".
	 */
	public static String removeExtension(String fileName) {
		int pos = fileName.lastIndexOf('.');
		return pos > 0 ? fileName.substring(0, pos) : fileName;
	}

	/**
	 * True when the text is a whole number, such as a process id.
	 */
	public static boolean isNumber(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
