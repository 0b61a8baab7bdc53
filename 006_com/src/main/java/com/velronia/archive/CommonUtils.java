package com.velronia.archive;

import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.circular.ProgressListener;
import com.velronia.common.util.logging.LogWriter;
import org.apache.commons.lang.StringEscapeUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public final class CommonUtils {

	// Common properties
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private static String lastDirectory = null;
    
    public static boolean appendToFile(File file, String text) {
        try {
            FileWriter         fileWriter = new FileWriter(file, true);
            PrintWriter        writer = new PrintWriter(new BufferedWriter(fileWriter));
            writer.write(text);
            writer.flush();
            writer.close();
            fileWriter.close();
            return true;
        } catch (IOException err) {
            LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", err.getMessage() );
            return false;
        }
    }
    
    /**
     * Displays a Yes/No dialog and returns true if the user picked Yes.
     */
    public static boolean showConfirm(Component parent, String text) {
    	int result = -1;
		if( ( result = JOptionPane.showConfirmDialog(parent, text, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ) == JOptionPane.YES_OPTION ) {
			return true;
		}	
		return false;    	
    }
    
	public static boolean showOptionDialog(Component parent, String title, String text, String[] options) {
		final JOptionPane optionPane = new JOptionPane(  text,  JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
		final JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setVisible(true);
		Object selectedValue = optionPane.getValue();
		if (selectedValue == null) {
			return false;
		}
		if( selectedValue.equals(options[0]) ) {
			return true;
		}
		return false;
	}	    
    
    public static File chooseFile(Component awtParent, String defaultFolder, String filter, boolean openFile, int selectionMode) {
		if( filter == null || filter.trim().length() == 0 ) {
			return CommonUtils.openFileChooser(awtParent, defaultFolder, null, openFile, selectionMode);
		}
		return CommonUtils.openFileChooser(awtParent, defaultFolder, new String[]{filter}, openFile, selectionMode);
    }
    
    
    private static File openFileChooser(Component awtParent, String defaultFolder, String[] filter, boolean openFile, int selectionMode) {
    	JFileChooser		fileChooser = new JFileChooser();
    	
    	if( openFile ) {
    		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
    		fileChooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));
    	} else {
    		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
    		fileChooser.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to save"));
    	}
    	

        switch( selectionMode ) {
			case 1:
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				break;
			case 2:
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				break;
			case 3:
				fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				break;				
        }

    	if( filter != null ) {
    		SuffixFileFilter fileFilter;
    		for( int i = 0; i < filter.length; i++ ) {
    			// each filter is given as "first|second"
    			StringTokenizer st = new StringTokenizer(filter[i], "|" );
    			// Each filter must contain the '|' separator, otherwise the second nextToken
    			// throws. setFileFilter keeps only the last filter as the active choice.
    			fileFilter = new SuffixFileFilter(st.nextToken(), st.nextToken());
    			fileChooser.setFileFilter(fileFilter);
    		}
    	}
        
    	// An empty default falls back to the path chosen last time in this JVM, then to the
    	// working directory.
    	if( defaultFolder == null || defaultFolder.trim().length() == 0 ) {
    		if( lastDirectory != null ) {
    			defaultFolder = lastDirectory;
    		} else {
    			defaultFolder = System.getProperty("user.dir");
    		}
    	}
        if (defaultFolder != null && defaultFolder.trim().length() > 0) {
        	fileChooser.setCurrentDirectory(new File(defaultFolder));
        }
    		
			
    	// showOpenDialog is used for both modes, but the dialog type and title set above remain in
    	// effect.
    	int returnValue = fileChooser.showOpenDialog(awtParent);
        // If the user has not selected any file, then quit without doing anything
        if ( returnValue == JFileChooser.APPROVE_OPTION ) {
        	// Remembers the selected path itself, which may be a file, as the start location for
        	// the next chooser.
        	lastDirectory = fileChooser.getSelectedFile().getPath();
        	return fileChooser.getSelectedFile();
        }
        return null;
    }	
	
	/**
	 * Removes minimumReduction characters from both ends of the value and undoes the mirroring,
	 * reversing what wrapWithNoise does.
	 */
	public static String trimAndMirror(String value, int minimumReduction) {
		// Takes minimumReduction characters off each end before unmirroring, so it only undoes
		// wrapWithNoise when called with the same numChars. A value shorter than twice
		// minimumReduction makes substring throw.
		String trimmed = value.substring(minimumReduction, value.length() - minimumReduction);
		return mirrorAlnum(trimmed);
	}	

    public static boolean deleteRecursively(File target) {
    	// A missing target returns false, and that also stops the deletion of sibling entries in
    	// the parent.
    	if( target.exists() == false ) {
    		return false;
    	}
        boolean result = true;
        int idx;

        if ((target != null) && target.isDirectory()) {
            String children[] = target.list();

            for (idx = 0; idx < children.length; idx++) {
                if ((result = deleteRecursively(new File(target, children[idx]))) == false) {
                    // Setting idx to the length ends the loop at the first child that cannot be
                    // deleted, and the directory itself is then left in place.
                    idx = children.length;
                }
            }
        }
        if (result == true) {
            result = target.delete();
        }
        return result;
    }

	/*
	 * Method to copy a directory. The directory can have subdirectories and the secs flag 
	 * indicates whether they should be copied or not.
	 * Existing files in the target are deleted and replaced.
	 * 
	 * @param		source		The source directory. This must be an existing directory.				
	 * @param		target		The directory that we want to copy to. It is created if missing and
	 * 							must be a directory and not a file; otherwise an error code is
	 * 							returned (see below)
	 * @param 		filter		Provide a filter if you want to copy files selectively. Pass null if you
	 * 							don't want to place any restriction.
	 * @param		secs		true - copy sub directories.
	 * 							false - do not copy files within subdirectory.
	 * @return 		A number indicating success or failure of the copy
	 * 							0 or greater: number of files copied at the top level.
	 *							-1 means the source directory could not be found.
	 * 							-2 means we could not create the target directory
	 * 							-3 means the target exists as a file and not a directory
	 * @throws 		IOException 		
	 */
	public static int copyDirectory(File source, final File target, FileFilter filter, boolean secs) throws IOException {
		File[] files;
		// -1 is the return value when the source directory is missing.
		int retval = -1;
	
		if (!source.exists() || !source.isDirectory()) {
			return retval;
		}
	
		if (!target.exists()) {
			if (!target.mkdirs()) {
				return -2;
			}
		}
	
		if (!target.isDirectory()) {
			return -3;
		}
	
		if( filter != null ) {
			// pick up only that that matches the filter specification
			files = source.listFiles(filter);
		} else {
			// pick up *all* files and directories from source directory
			files = source.listFiles();
		}
		retval = 0;
		
		for (int i = 0; i < files.length; i++) {
			if ( files[i].isDirectory() && secs == true) {
				// if this is a directory, recursively copy it
				copyDirectory(new File(source.getPath(), files[i].getName()), new File(target.getPath(), files[i].getName()), filter, secs);
			} else if (files[i].isFile()) {
				// if this item is a file, then copy it
				File	destFile;
				if( secs ) {
					destFile = new File(target.getPath(), files[i].getName() );
					if( destFile.getParentFile().exists() == false ) {
						destFile.getParentFile().mkdirs();
					}
				} else {
					// build destination file object, combining target and source file name
					destFile = new File( target.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + files[i].getName());
				}
				
				// Any existing target file is removed first, so the copy replaces it rather than
				// writing into it.
				if( destFile.exists() ) {
					destFile.delete();
				}
				
				CommonUtils.copyFile(files[i], destFile);
				retval++;
			}
		}

		return retval;
	}	

	public static boolean downloadToFile(File destFile, String url) {
		return downloadFile(destFile, url, null, null);
	}
	
	public static boolean downloadFile(File destFile, String url, StringBuffer operationStatus, ProgressListener downloadListener) {
		InputStream 			input;
		BufferedInputStream		in;
		FileOutputStream		fout; 
		BufferedOutputStream 	bout;
		
		int 					totalBytesDownloaded = 0;
		int						bytesRead, contentLengthInHeader;
		long					numIterations = 0;
		byte[] 					buffer = new byte[4096];
		
		try {
			HttpDownloader downloader = new HttpDownloader(1 * 60 * 1000);
			// the next statement connects to the URL
			downloader.open( url );	// will throw error code exception in case any error occurred
			
			// If not a proper HTTP code, then quit.
			int statusCode = downloader.getStatusCode();
			if( statusCode < 200 || statusCode >= 300 ) {
				if( operationStatus != null ) {
					operationStatus.append("Server returned a " + downloader.getStatusCode() + " code for response");
				}
				return false;
			}
				
			contentLengthInHeader = downloader.getContentLength();
			// A missing length (-1) becomes 0, which turns off the truncation check at the end.
			if( contentLengthInHeader < 0 ) {
				contentLengthInHeader = 0;
			}
			input = downloader.getInputStream();
			in = new BufferedInputStream(input);

			fout 	= new FileOutputStream(destFile);
			bout 	= new BufferedOutputStream(fout);
			while((bytesRead = in.read(buffer)) != -1) {
				totalBytesDownloaded += bytesRead;
				bout.write(buffer, 0, bytesRead);
				numIterations++;
				if( downloadListener != null ) {
					// The listener is called only every 15th read to keep callback traffic low;
					// the full 100% call follows the loop.
					if( numIterations % 15 == 0 ) {
						downloadListener.onProgress(contentLengthInHeader, totalBytesDownloaded);
					}
				}
			}
			LogWriter.log(LogWriter.DEBUG, "com.velronia.util.TGlob", "Total bytes download: " + totalBytesDownloaded );
			bout.flush();
			bout.close();
			fout.close();
			downloader.close();
			if( downloadListener != null ) {
				downloadListener.onProgress(totalBytesDownloaded, totalBytesDownloaded);	// 100% mark
			}
			
			// compare the content length in headers vs what we read from the content. If zero, that means 
			// no content length was specified in the header, in which case, we have nothing to compare, so
			// stop checking and allow the routine to return true.
			if( contentLengthInHeader != 0 ) {
				// Only a short body is treated as failure; more bytes than the header announced
				// are accepted.
				if( totalBytesDownloaded < contentLengthInHeader ) {				
					if( operationStatus != null ) {
						operationStatus.append("Download ended prematurely. Expected size: " + contentLengthInHeader + ", downloaded size: " + totalBytesDownloaded);
					}
					return false;
				}
			}
		} catch(VelroniaException ece) {
			LogWriter.log(LogWriter.WARN, "com.velronia.util.TGlob", "Could not download resource: " + destFile.getName() + ". Error detail: " + ece.getMessage());
			if( operationStatus != null ) {
				operationStatus.append("Error downloading " + destFile.getName() + ". Details: " + ece.getMessage() );
			}
			return false;
		} catch(IOException ioe) {
			LogWriter.log(LogWriter.WARN, "com.velronia.util.TGlob", "Could not download resource: " + destFile.getName() + ". Error detail: " + ioe.getMessage());
			if( operationStatus != null ) {
				operationStatus.append("Error downloading " + destFile.getName() + ". Details: " + ioe.getMessage() );
			}
			return false;
		} 
		return true;
	}	
	/*
	 * This method can wrap text with noise. The text is wrapped at both sides
	 * with random characters chosen from 0 to 9, a to z and A to Z, and the result is mirrored.
	 * 
	 * @param value - input text
	 * 
	 */
	public static String wrapWithNoise(String value, int numChars) {
		// The goal is to find the ascii values of characters to exclude. Characters 0 to 9 are
		// represented by values 48 to 57. A to Z are represented by 65 to 90 and a to z by 97 to 122.
		// So we exclude 58 to 64 and 91 to 96. Add remaining characters to an array...
		int loop, loop2 = 0;
		// Ten digits plus 26 upper-case and 26 lower-case letters fill exactly 62 slots, so
		// randomInRange(0, 61) below always hits a filled slot.
		char[] chars = new char[62];
		for(loop = (int)'0'; loop <= (int)'z'; loop++) {
			if( (loop >= (int)'0' && loop <= (int)'9' ) || (loop >= (int)'A' && loop <= (int)'Z' ) || (loop >= (int)'a' && loop <= (int)'z' ) ) {
				chars[loop2++] = (char)loop;
			}
		}
		// Sized for the value plus numChars noise characters on each side, for example 5 + (3 <<
		// 1) = 11.
		StringBuffer wrappedValue = new StringBuffer(value.length() + (numChars << 1));
		
		for( loop = 0; loop < numChars; loop++ ) {
			wrappedValue.append( chars[randomInRange(0, 61)]);
		}
		
		wrappedValue.append(value);
		
		for( loop = 0; loop < numChars; loop++ ) {
			wrappedValue.append( chars[randomInRange(0, 61)]);
		}
		
		// The noise is added before mirroring, so the noise characters get swapped too;
		// trimAndMirror only has to drop the same count from each end.
		return mirrorAlnum(wrappedValue.toString());
	}

	
	/**
	 * Swaps each letter or digit found in a fixed substitution table with its partner.
	 * Applying it twice gives back the original text.
	 * @param value
	 * @return
	 */
	private static String mirrorAlnum(String value) {
		// Every entry pairs one character with another, and the loop checks both columns, so
		// applying the swap twice gives back the input. Characters that appear in no pair, such as
		// punctuation, pass through unchanged.
		char[][] mirror = {{'1','V'},{'2','W'},{'3','X'},{'4','Y'},{'5','Z'},{'6','z'},{'7','y'},{'8','x'},{'9','w'},{'0','v'}
			,{'A','u'},{'B','t'},{'C','s'},{'D','r'},{'E','q'},{'F','p'},{'G','o'},{'H','n'},{'I','m'},{'J','l'},{'K','k'}
			,{'L','j'},{'M','i'},{'N','h'},{'O','g'},{'P','f'},{'Q','e'},{'R','d'},{'S','c'},{'T','b'},{'U','a'}};
		
		char[] chars = value.toCharArray();
		
		// replace characters with their mirrors...
		for( int loop = 0; loop < value.length(); loop++ ) {
			// The break after each swap matters: without it, a swapped character could be matched
			// again further down the table and swapped back.
			for( int ix = 0; ix < mirror.length; ix++ ) {			
				if( chars[loop] == mirror[ix][0] ) {
					chars[loop] = mirror[ix][1]; 
					break;
				}
				if( chars[loop] == mirror[ix][1] ) {
					chars[loop] = mirror[ix][0];
					break;
				}
			}
		}
		return String.copyValueOf(chars);
	}
	
	public static int parseInt(String input) throws VelroniaException {
		if( input == null ) {
			throw new VelroniaException("Input is null");
		}
		String max = "" + Integer.MAX_VALUE;
		int maxLength = max.length();
		
		StringBuffer sb = new StringBuffer(20); 
		for( int loop = 0; loop < input.length(); loop++ ) {
			// A minus sign is accepted only as the very first character. Parsing stops at the
			// first character that is not a digit, so "12abc" gives 12.
			if( loop == 0 && sb.length() == 0 && input.charAt(loop) == '-' ) {
				sb.append('-');
			} else if( Character.isDigit(input.charAt(loop)) ) {
				// At most as many characters as Integer.MAX_VALUE has digits (10) are kept. A
				// leading '-' counts toward that limit, so "-1234567890" is cut to "-123456789". A
				// kept value that still overflows, such as "9999999999", makes Integer.parseInt
				// throw, and that is reported as an VelroniaException.
				if( sb.length() < maxLength ) {
					sb.append(input.charAt(loop));
				} else {
					break;
				}
			} else {
				break;
			}
		}
		try {
			// Input with no leading digits leaves sb as "" or "-", which Integer.parseInt rejects.
			return Integer.parseInt( sb.toString() );
		} catch(NumberFormatException nfe) {
			throw new VelroniaException("Input (" + input + ") Does not contain a valid integer. ", nfe);
		}
	}

	public static long parseLong(String input) throws VelroniaException {
        if (input == null) {
            throw new VelroniaException("Input is null");
        }
        String max = "" + Long.MAX_VALUE;
        int maxLength = max.length();

        StringBuffer sb = new StringBuffer(20);
        for (int loop = 0; loop < input.length(); loop++) {
            if (loop == 0 && sb.length() == 0 && input.charAt(loop) == '-') {
                sb.append('-');
            } else if (Character.isDigit(input.charAt(loop))) {
                // Same limit as parseInt, using the 19 digits of Long.MAX_VALUE.
                if (sb.length() < maxLength) {
                    sb.append(input.charAt(loop));
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        try {
            return Long.parseLong(sb.toString());
        } catch (NumberFormatException nfe) {
            throw new VelroniaException("Input (" + input + ") Does not contain a valid integer. ", nfe);
        }
	}	

    /**
     * Returns true is the specified directory path is one of the root folders.
     * In Windows, the root folders include values like c:\
     * In Unix, the root folder is /
     * @param dir
     * @return
     */
    public static boolean isRootDirectory(File dir) {
        if( dir == null ) {
            return false;
        }
        File[] existingRoots = File.listRoots();
        if( existingRoots == null ) {
            return false;
        }
        for(int i = 0; i < existingRoots.length; i++ ) {
            if( dir.equals(existingRoots[i]) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the input is a valid integer. otherwise a false is returned.
     * @param input
     * @return
     */
    public static boolean isInteger(String input) {
        if( input == null ) {
            return false;
        }
        try {
            // Ten characters is the length of Integer.MAX_VALUE, which rules out longer input
            // before parsing. Values that are ten characters long but out of range, such as
            // "9999999999", are still rejected by parseInt below.
            if( input.length() > 10 ) {
                return false;
            }
            char[] chars = input.toCharArray();
            for( int loop = 0; loop < chars.length; loop++ ) {
                // A lone "-" passes the character check but then fails parseInt, so false is
                // returned.
                if( loop == 0 && chars[loop] == '-' ) {
                    // allow first character to be a negative sign
                } else if( Character.isDigit(chars[loop]) == false ) {
                    return false;
                }
            }
            Integer.parseInt(input);    // this should pass. Otherwise an exception will trigger returning a false
            return true;
        } catch(NumberFormatException nfe) {
        }
        return false;
    }

    public static boolean isIpAddress(String input) {
        if( input == null || input.trim().length() == 0 ) {
            return false;
        }
        String ipv4Pattern = "[0-2]?[0-9]?[0-9](\\.[0-2]?[0-9]?[0-9]){3}";
        if( input.matches(ipv4Pattern) ) {
            return true;
        }
        return false;
    }

    /**
     * Takes a String and appends padding characters on the right until it is len characters long.
     * For example padRight("hello", 7, '*') results in "hello**".
     * @param value
     * @param len
     * @param padChar
     * @return
     */
    public static String padRight( String value, int len, char padChar ) {
        if( value == null ) { 
            value = "";
        }
        if( value.length() >= len ) {
            return value;
        }
        char[] buffer = new char[len];
        int valueIndex = 0;
        for( int i = 0; i < len; i++ ) {
            if( i < value.length() ) {
                buffer[i] = value.charAt(valueIndex);
                valueIndex++;
            } else {
                buffer[i] = padChar;
            }
        }
        return new String(buffer);
    }

    /**
     * Takes a String and prepends padding characters on the left until it is len characters long.
     * For example padLeft("hello", 7, '*') results in "**hello".
     * @param value
     * @param len
     * @param padChar
     * @return
     */
    public static String padLeft( String value, int len, char padChar ) {
    	if( value == null ) {
    		value = "";
    	}
    	if( value.length() >= len ) {
    		return value;
    	}
        char[] buffer = new char[len];
        int valueIndex = 0;
        for( int i = 0; i < len; i++ ) {
            if( i < len - value.length() ) {
            	// first place pad characters to position them to the right, value will be added after that				
                buffer[i] = padChar;
            } else {
                buffer[i] = value.charAt(valueIndex);
                valueIndex++;
            }
        }
        return new String(buffer);
    }
    
	public static String prompt(String message, String defaultReturn) {
		// show a prompt
		if (defaultReturn.length() > 0) {
			System.out.print(message + " [" + defaultReturn + "]");
		} else {
			System.out.print(message + " ");
		}

		// read user input
		String answer = CommonUtils.readConsoleLine().trim();
		if (answer.length() == 0) {
			answer = defaultReturn;
		}
		return answer;
	}

    private static String readConsoleLine() {
        String answer = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            // == compares references, so a typed ".." is never equal to the literal here and the
            // line is returned as read. At end of input readLine gives null, and prompt's trim
            // then throws.
            if ( ( answer = in.readLine()) == ( ".." ) ) {
                answer = "";
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return answer;
    }
    
    public static String formatNumber(long number) {
        NumberFormat numFormat = NumberFormat.getInstance();
        return numFormat.format(number);
    }
	
	/**
	 * Formats a byte count to a text. 
	 * @param value number of bytes
	 * @return the formatted text
	 */
	public static String formatByteSize(long value) {
		DecimalFormat formatter = new DecimalFormat("0.##");
		formatter.setMaximumFractionDigits(2);
		
		// Size thresholds are decimal (1000) while the divisors are binary (1024), so 1000 bytes
		// shows as "0.98 KB" and 999999 bytes as "976.56 KB".
		if (value < 1000L) {
			return value + " bytes";
		} else if (value < 1000L * 1000L) {
			return formatter.format(value / 1024.0d) + " KB";
		} else if (value < 1000L * 1000L * 1000L) {
			return formatter.format(value / (1024.0d * 1024.0d)) + " MB";
		} else {
			return formatter.format(value / (1024.0d * 1024.0d * 1024.0d)) + " GB";
		}
	}
	
	public static String formatDuration( long duration ) {
		long	hh, mm, ss, mmss;
		StringBuffer 		sb = new StringBuffer(32);
		
		// Splits milliseconds into parts, for example 3723004 ms gives hh=1, mm=2, ss=3, mmss=4,
		// shown as "01:02 hrs."
		hh = (int)(duration / (60*60*1000L) );
		mm = (int)((duration - hh * (60*60*1000L) )  / (60*1000L));
		ss = (int)((duration - hh * (60*60*1000L) - mm * (60*1000L) ) / 1000L);
		mmss = (int)(duration - hh * (60*60*1000L) - mm * (60*1000L) - ss * 1000L);
		
        if( hh > 0 ) {
            sb.append(zeroPad(hh,2)).append(":").append(zeroPad(mm,2)).append(" hrs.");
        } else if( mm > 0 ){
            sb.append(zeroPad(mm,2)).append(":").append(zeroPad(ss,2)).append(" min.");
        } else if( ss > 0 ) {
            sb.append(zeroPad(ss,2)).append(".").append(zeroPad(mmss,3)).append(" sec.");
        } else {
            // Reached only when the duration is under one second. A negative duration also ends up
            // here and prints as-is.
            sb.append(duration).append(" ms.");
        }
		return sb.toString();
	}	
    
    /**
	 * Produces an integer between lbound and ubound. both bounds are inclusive.
	 * For example, randomInRange(1,3) and randomInRange(3,1) will return 1, 2, or 3
	 * @param lbound lower bound.
	 * @param ubound upper bound.
	 */
	public static int randomInRange(int lbound, int ubound) {
		if( lbound > ubound ) {
			// swap them
			int temp;
			temp = lbound;
			lbound = ubound;
			ubound = temp;
		}
		// Math.random() is below 1.0, so the result never passes ubound. For example (1, 3) gives
		// 1 + floor(r * 3), which is 1, 2 or 3.
		return lbound + (int)(Math.random() * (ubound - lbound + 1));		
	}

	/**
	 * Returns a randomly generated string of length 8. The string comprises of alphabets
	 * and numbers only. The length argument is not used.
	 * 
	 * @return a 8 character long string
	 */
	public static String randomString(int length) {
		// prep the array with alphabets and numbers
		char[] alnum = new char[62];
		StringBuffer sb = new StringBuffer(8);
		int index=0;
		// Skips the ASCII gaps ':'..'@' and '['..'`' between digits and letters, leaving exactly
		// 62 entries in alnum.
		for( int loop = (int)'0'; loop <= (int)'z'; loop++ ) {
			if( ( loop >= ':' && loop <= '@' ) || ( loop >= '[' && loop <= '`') ) {
				continue;
			}
			alnum[index++] = (char)loop;
		}
		
		// The length is fixed at 8, whatever length argument is passed.
		for(int loop = 0; loop < 8; loop++ ) {
			sb.append( alnum[randomInRange(0, alnum.length - 1)]);
		}
		return sb.toString();
	}
    
	/**
	 * Reads the contents of a file using the given charset. This handles multiple lines.
	 * Note that every line will end with a line separator value for this operating system.
	 * 
	 * @param myFile
	 * @return contents of the file as a String
	 * @throw IOException if the file is not found or cannot be opened for reading
	 */
	public static String readFileWithCharset(File myFile, String charsetName) throws IOException {
		String 		line;
		StringBuffer sb = new StringBuffer(2048);
		FileInputStream fin = new FileInputStream(myFile);
		InputStreamReader isr = new InputStreamReader(fin, charsetName);
		LineNumberReader in = new LineNumberReader(isr);
		
		while( ( line = in.readLine() ) != null ) {
			// Every line, including the last, ends with LINE_SEPARATOR, so the original line
			// endings are not preserved.
			sb.append(line).append(LINE_SEPARATOR);
		}
		
		isr.close();
		return sb.toString();
	}
    
	public static String readFile(File myFile) throws IOException { 
		String 		line;
		StringBuffer sb = new StringBuffer(2048);
		FileReader fin = new FileReader(myFile);
		BufferedReader in = new BufferedReader(fin);
		
		while( ( line = in.readLine() ) != null ) {								
			sb.append(line).append(LINE_SEPARATOR);
		}
		
		fin.close();
		return sb.toString();
	}
	
	/*
	 * Opens an input dialog and accepts input from the user.
	 * 
	 * @param	parent	Parent component. 
	 * @param	message	The prompt to be shown...
	 * @param	title	Title of message to be show...
	 */
	public static String showInputDialog(Component parent, String message, String title ) {
		return JOptionPane.showInputDialog(parent, message, title);
	}

	/**
	 * Returns the total memory size in MB
	 */
	public static String getTotalMemory() {
		// Divides by 1024000, which is neither 1000² nor 1024², so the MB figure is approximate.
		return Runtime.getRuntime().totalMemory() / 1024000 + " MB";
	}
    
	/**
	 * Returns the free memory size in MB
     */
	public static String getFreeMemory() {
		return Runtime.getRuntime().freeMemory() / 1024000 + " MB";
	}	

	public static String getMaxMemory() {		
		return Runtime.getRuntime().maxMemory() / 1024000 + " MB";
	}
	
	/**
	 * Shows a password dialog and returns a non-null value if the user has provided password and
	 * clicked on the OK button. The text won't be visible on the screen. 
	 * 
	 * @param parent	Parent component
	 * @param message	Label shown next to the password field
	 * @param title		Title of dialog
	 * @return A non-null value containing what was typed in by the user or null if the dialog
	 * 			was not confirmed.
	 */
	public static String showPasswordDialog( Component parent, String message, String title) {
		JLabel 			label = new JLabel(message);
		JPasswordField	field = new JPasswordField();
		JOptionPane 	optionPane = new JOptionPane(new Object[]{label,field},JOptionPane.QUESTION_MESSAGE,JOptionPane.OK_CANCEL_OPTION);
		
		JDialog dialog = optionPane.createDialog(parent, title);
		dialog.addComponentListener(new PasswordFieldShowListener(field));
		dialog.setVisible(true);
		Object selected = optionPane.getValue();
		// closing the dialog leaves no Integer value
		int value = selected instanceof Integer ? ((Integer)selected).intValue() : JOptionPane.CLOSED_OPTION;
		dialog.dispose();
		if( value == JOptionPane.OK_OPTION ) {
			char [] password1 = field.getPassword();
			return new String(password1);			
		} 
		return null;
	}
	
	/**
	 * Converts the stack trace of the given throwable to a String.
	 * @param err
	 * @return
	 */
	public static String stackTraceToString(Throwable err) {
		StringWriter 	sw;
		PrintWriter 	wr;
		String 			value;
		
		sw = new StringWriter();
		wr = new PrintWriter(sw);
		err.printStackTrace(wr);
		value = sw.toString();
		wr.close();		
		return value;
	}
	
	/**
	 * Sets/Reset wait cursor on a component
	 * @param component
	 * @param visible
	 */
	public static void setWaitCursor(Component component, boolean visible) {
		// show working cursor, assuming this process will take a while
		if (visible) {
			component.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else {
			component.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}	
	
	/**
	 * Starts a new thread running a ComponentRefreshTask for the given component.
	 * The task is always created with its flag set to true; the invalidate argument is not used.
	 * 
	 * @param comp the GUI component to refresh
	 */
	public static void runInBackground(Component comp, boolean invalidate) {
		// The task is always created with true, whatever the invalidate argument says.
		ComponentRefreshTask crt = new ComponentRefreshTask(comp, true);
		Thread t = new Thread(crt);
		t.start();
	}
	
	/**
	 * Writes an inputstream to a file, stopping once maxLimit bytes have been written. Any remaining
	 * data in the input stream is left unread.
	 * 
	 * @param file         The file to write to.
	 * @param maxLimit     Writing stops once this many bytes have been written.
	 * @param blob         The input stream that contains the input data.
	 * @return             boolean indicating success or failure.
	 */
	public static boolean writeLimitedStream(File file, long maxLimit, InputStream blob) {
		BufferedOutputStream output = null;
		long			     totalRead = 0;
		byte[] 			     buff;
		int				     bytesToCopy, byteCountInBuf;
		
		try {
			output = new BufferedOutputStream(new FileOutputStream(file));
			buff   = new byte[1024];
			bytesToCopy = (int)Math.min(1024, maxLimit);
			
			// bytesToCopy starts at no more than maxLimit and shrinks near the limit, so the file
			// holds at most maxLimit bytes.
			while ((byteCountInBuf = blob.read(buff, 0, bytesToCopy)) != -1) {
				totalRead += byteCountInBuf;
				output.write(buff, 0, byteCountInBuf);
				if( totalRead >= maxLimit ) {
					// Returning here leaves the rest of the stream unread. The finally block below
					// still closes the output.
					return true;
				} else if( totalRead + bytesToCopy > maxLimit ) {
					// Narrows the next read to exactly what remains, for example a limit of 2500
					// with 2048 read so far gives 452.
					bytesToCopy = (int)(maxLimit - totalRead);
				}
			}
			return true;
		} catch (Exception err) {
			LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", "Unable to read entire file from input stream. " + err.getMessage() );
			return false;
		} finally {
			try {
				if( output != null ) {
					output.close();
				}
			} catch (IOException err) {
				// Swallow error as not much can be done about it.
			}
		}
	}
	

	/**
	 * Reads an input stream fully and returns its lines joined with the line separator.
	 * @param inputStream The stream to be read.
	 * @return A String containing the data from the input stream.
	 * 
	 */
	public static String readStream(InputStream inputStream) {
		return readAllLines(inputStream, -1);
	}

	/**
	 * Reads an input stream and returns a String representation of the data. 
	 * If maxLimit is positive, reading stops once more than maxLimit characters were collected.
	 * @param input
	 * @param maxLimit
	 * @return the lines read, joined with the line separator
	 */
	private static String readAllLines(InputStream input, long maxLimit) {
		String 			line;
		BufferedReader 	in = new BufferedReader(new InputStreamReader(input));
		StringBuffer 	sb = new StringBuffer();
		boolean			firstLine = true;
		
		while (true) {
			try {
				if ((line = in.readLine()) == null) {
					break;
				}
			} catch (IOException e) {
				// stop reading and return what was read so far
				LogWriter.log(LogWriter.DEBUG, "com.velronia.util.TGlob", "Unable to convert input stream to String. " + e.getMessage());
				break;
			}
				if (firstLine == true) {
					sb.append(line);
					firstLine = false;
				} else {
					sb.append(CommonUtils.LINE_SEPARATOR).append(line);
				}
				// The limit is checked only after a whole line has been appended, so the result
				// can exceed maxLimit by up to one line.
				if( maxLimit > 0 && sb.length() > maxLimit ) {
					break;
				}
		}
		return sb.toString();
	}
	
    /**
     * Returns string representation of the input long converted to the specified width. If the width is greater
     * than the number of digits in the supplied long, the result is padded with zeros to the left of the string.
     * @param input1
     * @param width
     * @return
     */
    private static String zeroPad(long input1, int width) {
        // Narrowing to int is enough for the parts from formatDuration, since minutes, seconds and
        // millis are small.
        int input = (int) input1;
    	String os = Integer.toString(input);
        if( os.length() >= width ) {
            return os;
        }
        char[] result = new char[width];
        int strIndex = os.length();
        for( int loop = width - 1; loop >= 0; loop-- ) {
            if( strIndex > 0 ) {
                result[loop] = os.charAt(strIndex - 1);
                strIndex--;
            } else {
                result[loop] = '0';
            }
        }
        return new String(result);        
    }
    
    public static void copyFileToStream(File from, OutputStream to) throws IOException {
        InputStream input = new BufferedInputStream(new FileInputStream(from));
        byte[] buffer     = new byte[4096];
        int    count      = -1;

        while ((count = input.read(buffer)) > 0) {
            // Stops on a read of 0 or -1. The target stream is flushed but not closed; the caller
            // owns it.
            to.write(buffer, 0, count);
        }
        input.close();
        to.flush();
    }
    
    
	public static void copyFile(File source, File target) throws IOException {
		long size = source.length();
		FileChannel sourceChannel = new FileInputStream(source).getChannel();
		FileChannel targetChannel = new FileOutputStream(target).getChannel();
		// transferTo may move fewer bytes than requested, so repeat until done
		long position = 0L;
		// Copies exactly the size measured before opening. Data that grows the source afterwards
		// is not copied, and a zero transfer stops the loop so it cannot spin forever.
		while( position < size ) {
			long transferred = sourceChannel.transferTo(position, size - position, targetChannel);
			if( transferred <= 0 ) {
				break;
			}
			position += transferred;
		}
		sourceChannel.close();
		targetChannel.close();
	}

	public static boolean loadLines(Collection coll, File file) {
		String 	line;

		if (file.exists() == false) {
			return false;
		}
		
		try {
			FileReader 		fin = new FileReader(file);
			LineNumberReader lnr = new LineNumberReader(fin);
				while ( (line = lnr.readLine() ) != null) {
				String trimmed = line.trim();
				// skip blank lines and comments, but keep the line as it was read
				if (trimmed.length() > 0 && trimmed.startsWith("#") == false) {
					coll.add(line);
				}
			}
			fin.close();
			return true;
		} catch (FileNotFoundException fnf) {
			return false;
		} catch (IOException ex) {
			return false;
		}
	}
	
   /**
     * Returns the current date and time formatted by formatDateTime.
     * @return
     */
	public static String currentTimestamp() {
	    return formatDateTime(System.currentTimeMillis());
	}

	/**
     * Formats the supplied timeStamp with the default locale's short date and short time style.
     * @param timeStamp specifies the number of milli seconds since 1/1/1970.
     * @return returns the formatted date/time, or an empty string on error.
     */
    public static String formatDateTime(long timeStamp) {
        try {
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            return formatter.format(new Date(timeStamp));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return "";
    }	

	
    public static int copyFileBytes(File src, OutputStream output) throws IOException {
    	FileInputStream input = new FileInputStream(src);
        BufferedInputStream in = new BufferedInputStream(input);
        int 		count;
        byte[] 		buff = new byte[1024];
        int			totalCount = 0;
        
        while ((count = in.read(buff)) > 0) {
        	totalCount += count; 
        	output.write(buff, 0, count);
        	// A short read is taken as the end of the file, so the loop stops after the first read
        	// that returns fewer than 1024 bytes. That read's bytes are already written.
        	if( count < 1024 ) {
        		break;
        	}
        }
        input.close();
        return totalCount;
    }
    
    /**
     * Escapes the text for HTML and, if a charset is given, URL-encodes the result with it.
     * @param text
     * @return
     */
	public static String urlEncode(String text, String charset) {
		if( text == null ) {
			return "";
		}		
		String result;
		result = StringEscapeUtils.escapeHtml(text);
		if( charset != null ) {
			try {
				// When the charset is unsupported the error is logged and the escaped text
				// is returned without URL encoding.
				result = URLEncoder.encode(result, charset); 
			} catch( UnsupportedEncodingException usce ) {
				LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", usce.getMessage());
			}
		}
		return result;
	}

	/**
	 * Reverses the text and shifts each character from '1' to 'z' up one notch. The character
	 * U+00D0 becomes '1'; all other characters are kept as they are.
	 * @param msg
	 * @return
	 */
	public static String shiftCharsUp(String msg) {
		StringBuffer sb = new StringBuffer();
		
		// Walks the string backwards, so the output is also reversed.
		for( int loop = msg.length() - 1; loop >= 0; loop-- ) {
			// Character 208 is turned into '1' before the range test below. '0' itself is excluded
			// from the shift, while '1' to 'z' each move up by one ('z' becomes '{').
			if( msg.charAt(loop) == (char)208 ) {
				sb.append('1');
			} else if( msg.charAt(loop) >= '0' && msg.charAt(loop) <= 'z' && msg.charAt(loop) != '0' ) {
				sb.append( (char)( (int)msg.charAt(loop) + 1 ) );
			} else {
				sb.append(msg.charAt(loop));
			}
		}
		return sb.toString();
	}

	/**
	 * Moves a file from source to target. This method prefers a rename mechanism; if renaming fails,
	 * it waits one second and tries once more, then resorts to a copy and delete operation.
	 *
	 * @param	source	Full path to the source file to be moved.
	 * @param 	target	Full path to the destination file
	 * @return true if the file was moved. false otherwise.
     */
	public static boolean moveFile(File source, File target) {
		return moveFileWithRetry(source, target, 1000);
	}
	
	/**
	 * Implementation of moveFile. The retryCount argument is not used.
	 * @param source
	 * @param target
	 * @param retryCount
	 * @return
	 */
	private static boolean moveFileWithRetry(File source, File target, int retryCount) {
		// A same-path move is reported as success without touching the file system.
		if( source.equals(target) ) {
			return true; //assume move operation *was* accomplished
		}
		
		// first try a move
		if ( source.renameTo(target) == true) {
			return true;
		} else {
			// Wait for a second and retry...
			try { Thread.sleep(1000); } catch( java.lang.InterruptedException ex ){}
			if ( source.renameTo(target) == true) {
				return true;
			}
		}

		try {
			// rename seems to have failed, attempt a copy and delete instead.		
			// This is costly, as the file contents need to be copied
			CommonUtils.copyFile(source, target);
			// The delete result is not checked, so true can be returned while the source still
			// exists.
			source.delete();
			return true;
		} catch (IOException ex) {
			LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", "Unable to copy " + source + " to " + target + ". " + ex.getMessage() );
			return false;
		}
	}
	
    /**
     * Replaces all occurrences of searchString with replaceString in inputString
     * for example if inputString is "hello  world", then replaceAll( inputString, "  ", " ")
     * would give you "hello world" i.e. it would replace all occurrences of two spaces with
     * one. The input is returned unmodified if there are no occurrences.
     *
     * @param  inputBuffer   Input String
     * @param  searchString  The String to look for in inputString
     * @param  replaceString the replacement String to be used whenever the searchString is found
     * @return Modified String object with all occurrences of the search string replaced with replace string
     */
    public static String replaceAll( String inputBuffer, String searchString, String replaceString ) {

        return replaceAllRecursive(inputBuffer, searchString, replaceString, true);
    }
	
	/**
	 * Internal method that does the replacement for the replaceAll method
	 * 
	 * @param  inputBuffer   Input String
	 * @param  searchString  The String to look for in inputString
	 * @param  replaceString The replacement String to be used whenever the searchString is found
	 * @param  oneTime       not used
	 * @return Modified String object with all occurrences of the search string replaced with replace string
	 */
	public static String replaceAllRecursive( String inputBuffer, String searchString, String replaceString, boolean oneTime ) {
        int pos;
        
        // Occurrences are handled in a loop, so many matches do not deepen the stack. An empty
        // search string matches nothing and the input is returned unmodified.
        if( searchString.length() == 0 || ( pos = inputBuffer.indexOf(searchString) ) == -1 ) {
            return inputBuffer;
        }
        // format: Start of buffer .... search string ..... end of buffer
        StringBuffer sb = new StringBuffer(inputBuffer.length());
        int start = 0;
        while( pos != -1 ) {
            sb.append(inputBuffer.substring(start, pos)).append(replaceString);
            start = pos + searchString.length();
            pos = inputBuffer.indexOf(searchString, start);
        }
        sb.append(inputBuffer.substring(start));
        return sb.toString();
    }

    public static String expandTokens( String inputBuffer, Hashtable replacements, String tokenIdentifier ) {
        int                startPos, endPos;
        String             tokenName;
        String             tokenValue;

        while(true) {
            // find location of start token
            if( ( startPos = inputBuffer.indexOf(tokenIdentifier) ) == -1 ) {
                return inputBuffer;
            }
            // find location of end token. We are looking within buffer that follows starting index. 
            if( ( endPos = inputBuffer.indexOf(tokenIdentifier, startPos + tokenIdentifier.length()) ) == -1 ) {
                // no end token, so return with what value we have so far
                return inputBuffer;
            }
            
            // we have begin and end token. Get value and replace in string
            tokenName = inputBuffer.substring(startPos + tokenIdentifier.length(), endPos);
            
            // an unknown token stops the expansion
            if( (tokenValue = ( String ) replacements.get(tokenName)) == null ) {
                return inputBuffer;
            }
            
            // replace every occurrence of the token, including its identifiers, and repeat
            tokenName = tokenIdentifier + tokenName + tokenIdentifier;
            
            inputBuffer = replaceAllRecursive( inputBuffer, tokenName, tokenValue, true );
        }
    }
    
    public static Vector resultSetToVector(ResultSet res, int expectedRowSize) throws SQLException {
        if( res == null ) {
            LogWriter.log(LogWriter.DEBUG, "com.velronia.util.TGlob", "Inside resultSetToVector. The resultset is null" );
        }
        int cc = 0;
        
        try {
            // If res is null this throws and null is returned; the null check above only logs.
            cc = res.getMetaData().getColumnCount();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        Vector rv = new Vector(100);
        String[] row;
        
        // Now populate the vector with the rows. Each row is a String Array
        while( res.next() ) {
            // Each row is an array of cc Strings, and SQL NULL values arrive as Java null.
            row = new String[cc];
            for( int i = 1; i <= cc; i++ ) {
                row[i-1] = res.getString(i); // column i is stored at index i - 1
            }
            rv.addElement(row);
        }
        return rv;
    }

    public static boolean writeBytes(File file, byte[] content) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bos.write(content);
            bos.close();
            fos.close();
            return true;
        } catch (IOException err) {
            LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", err.getMessage(), err);
            return false;
        }
    }

	public static boolean writeBytesToPath(String filePath, byte[] content) {
		return writeBytes( new File(filePath), content );
	}

    public static boolean writeText(File file, String text) {
        return writeTextEncoded(file, text, null);
    }

    public static boolean writeTextEncoded(File file, String text, String encoding) {
        try {
            PrintWriter writer;
            if( encoding == null ) {
                writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            } else {
                // This constructor truncates the file and throws UnsupportedEncodingException, an
                // IOException, for unknown charset names.
                writer = new PrintWriter(file, encoding);
            }
            writer.write(text);
            writer.flush();
            writer.close();
            return true;
        } catch (IOException err) {
            LogWriter.log(LogWriter.ERROR, "com.velronia.util.TGlob", err.getMessage() );
            return false;
        }
    }
	public static void showError(Component parent, String message) {
	    JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	public static void showMessage(Component parent, String message) {
	    JOptionPane.showMessageDialog(parent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Converts a disk size strings like "1 MB", to a long e.g. 1048576;
	 * @param diskSize
	 * @return
	 */
	public static long parseDiskSize(String diskSize) {
		try {
			if( diskSize == null || diskSize.length() == 0 ) { 
				return -1;
			}
			
			// parseLong reads only the leading number, so "10 MB" yields 10 and the unit is found
			// by the checks below.
			long numericPortion = CommonUtils.parseLong(diskSize);
			
			// see if we can find the word kb
			if( diskSize.toLowerCase().indexOf("kb") > 0) {
				// Shifts are powers of 1024, for example 2 kb gives 2 << 10 = 2048.
				return numericPortion << 10; // multiply by 1024
			} 
			
			// see if we can find the word mb
			if( diskSize.toLowerCase().indexOf("mb") > 0) {
				return numericPortion << 20; // multiply by 1024 * 1024
			}
	
			// see if we can find the word gb
			if( diskSize.toLowerCase().indexOf("gb") > 0) {
				return numericPortion << 30; // multiply by 1024 * 1024 * 1024
			}
	
			// see if we can find the word tb
			if( diskSize.toLowerCase().indexOf("tb") > 0) {
				// A large numeric portion shifted by 40 bits can overflow a long without any error
				// being raised.
				return numericPortion << 40; // multiply by 1024 * 1024 * 1024 * 1024
			}
			return numericPortion;  
		} catch( VelroniaException ece ) {
			LogWriter.log(LogWriter.ERROR, "StrToDiskSize", "Error occurred in determining value for disk quota. " + diskSize);
			return -1;
		}
	}	

	public static InputStream toInputStream( String value ) {
		// Uses the platform default charset for the bytes.
		return new ByteArrayInputStream(value.getBytes());
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// woken early; the caller carries on
		}
	}

	public static String join(String[] values, String separator) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Splits a comma separated value into its trimmed, non-empty entries; null gives an empty list.
	 */
	public static java.util.List splitCommaList(String value) {
		java.util.List list = new java.util.ArrayList();
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				if (token.length() > 0) {
					list.add(token);
				}
			}
		}
		return list;
	}

	/**
	 * Formats the supplied timeStamp with the default locale's short date and short time style,
	 * which shows the time to the minute.
	 */
	public static String formatDateMinute(long timeStamp) {
		return formatDateTime(timeStamp);
	}

	public static String formatPercent(double value) {
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * @return the name of today's weekday, e.g. Monday
	 */
	public static String getDayName() {
		return new java.text.SimpleDateFormat("EEEE", java.util.Locale.ENGLISH).format(new Date());
	}

	public static boolean isLongString(String input) {
		try {
			Long.parseLong(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reads the serialized object held in the file, gzipped when compressed is set.
	 * @return the object, or null when the file does not hold a known class
	 */
	public static Object readObjectFromFile(boolean compressed, String fileName) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(fileName));
		if (compressed) {
			in = new java.util.zip.GZIPInputStream(in);
		}
		java.io.ObjectInputStream ois = new java.io.ObjectInputStream(in);
		try {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			return null;
		} finally {
			ois.close();
		}
	}

	/**
	 * Writes the object serialized to the file, gzipped when compressed is set.
	 */
	public static void writeObjectToFile(boolean compressed, Object value, String fileName) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
		if (compressed) {
			out = new java.util.zip.GZIPOutputStream(out);
		}
		java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
		try {
			oos.writeObject(value);
		} finally {
			oos.close();
		}
	}
}
