package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class creates a file of arbitrary size. The output file will have random
 * characters. No effort is made to ensure that characters are human readable.
 * 
 * The parameters for this program must be specified.
 */
public class ArbitraryFile {
	/***
	* Usage: ArbitraryFile -f fileName -s size
	* 
	* The size is specified in MB.
	*/
	public static void main(String[] args) {
		String file = null, fileSize = null;
		double size = -1;
		int len = args.length;
		// A flag given last with no value after it is ignored. A repeated flag keeps its last
		// value.
		for (int i = 0; i < len; i++) {
			if (args[i].equalsIgnoreCase("-f")) {
				if ((i + 1) < len) {
					file = args[i + 1];
					i++;
				}
			} else if (args[i].equalsIgnoreCase("-s")) {
				if ((i + 1) < len) {
					fileSize = args[i + 1];
					i++;
					try {
						size = Double.parseDouble(fileSize);
					} catch (NumberFormatException e) {
						System.err.println("File size is invalid. " + e.getMessage());
						return;
					}
				}
			}
		}

		// -1 means no size was given, so an explicit "-s -1" is also treated as missing.
		if (file == null || size == -1) {
			displayUsage();
			return;
		}
		try {
			createFile(file, size);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	public static void createFile(String file, double size) throws IOException {

		FileOutputStream fOutput = new FileOutputStream(new File(file));
		BufferedOutputStream output = new BufferedOutputStream(fOutput);
		long oneMeg = 1048576, c=0;
		// Size is in MB and may be fractional, e.g. 0.5 gives 524288 bytes. The cast truncates
		// toward zero.
		long longSize = (long)(size * oneMeg);
		System.out.println("Creating " + file + ", " + longSize + " bytes long.");
		int oneByte;
		long millis = System.currentTimeMillis();
		while  (c < longSize) {
			// Every byte is in 1..250, so 0 and 251..255 never appear.
			oneByte = getARandomInt(1, 250);
			output.write(oneByte);
			// A dot marks each 1 MB boundary, and every 100 MB also ends the line.
			if (c > 0 && c % oneMeg == 0) 
				System.out.print(".");
			if (c > 0 && c % (oneMeg * 100) == 0) 
				System.out.println(".");
			c++;
		}
		
		// Closing flushes the buffered bytes to the file.
		output.close();
		millis = System.currentTimeMillis() - millis;
		System.out.println("");
		System.out.println("File created in " + millis + " ms.");
	}

	/**
	 * Returns a random integer between lowValue and highValue
	 */
	private static int getARandomInt(int lowValue, int highValue) {
		// Switch the values if necessary
		if (lowValue > highValue) {
			int temp = lowValue;
			lowValue = highValue;
			highValue = temp;
		}

		// Return an int between lowValue and highValue
		int randomVal = (int) (Math.random() * (highValue - lowValue + 1)) + lowValue;
		return randomVal;
	}
	
	private static void displayUsage() {
		System.out.println("ArbitraryFile -f fileName -s size" + "\r\n\tThe size is specified in MB. Specify a value in decimals for a smaller size");
	}
}
