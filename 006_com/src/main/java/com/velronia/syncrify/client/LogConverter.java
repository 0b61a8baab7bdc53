package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Utility class to convert the log file into other formats. Currently only
 * converts to a CSV file. 
 */
public final class LogConverter {
	/**
	 * Reads the input file and forms a CSV formatted log file into the supplied
	 * output file. 
	 * @param input Disk log file. 
	 * @param output Path of the output file. 
	 * @throws IOException if there is an IO issue reading the input file or creating the csv file.
	 */
	public static void convertToCsv(File input, File output) throws IOException {
		PrintWriter printWriter = null;
		try {
			// If UTF-8 is unsupported, nothing is written and the input file is never opened.
			printWriter = new PrintWriter(output, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			return;
		}

		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(input)));
		while (true) {
			String ents = null;
			try {
				// Reads the writeUTF records from ReportLine.writeTo; end of file is detected
				// through EOFException.
				ents = dis.readUTF();
			} catch (EOFException e) {
				break;
			}

			if (ents == null) {
				continue;
			}
			ReportLine line = new ReportLine();
			// Records with fewer than three fields are skipped. Quotes inside a path are not
			// escaped, so such a path yields a malformed CSV field.
			if (line.parseLine(ents)) {
				// Column order is Status,Size,Path, unlike the Size|Status|Path order on disk.
				printWriter.println("\"" + line.getStatus() + "\",\"" + line.getSize() + "\",\"" + line.getPath() + "\"");
			}
		}
		
		// Streams are closed only when the loop ends normally; an IOException from readUTF leaves
		// them open.
		dis.close();
		printWriter.close();
	}
}
