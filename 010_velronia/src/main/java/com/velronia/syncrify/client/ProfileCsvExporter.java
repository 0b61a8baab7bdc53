/*
 * Converts a binary log of strings written with DataOutputStream.writeUTF into UTF-8 CSV rows of
 * quoted status, size and file name, one row per entry that LogEntry.parse accepts; reading stops
 * at the first EOFException.
 */
package com.velronia.syncrify.client;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public final class ProfileCsvExporter {
	
	public static void exportToCsv(File sourceLogFile, File outputFile) throws IOException {
			
		PrintWriter pw;		
		try {
			pw = new PrintWriter(outputFile, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Without UTF-8 support the method returns quietly and writes nothing.
			return;
		}
				
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(sourceLogFile)));
		String aLine;
				
		while (true) {
		
			try {
				aLine = dis.readUTF();
			} catch (EOFException e) {
				break;
			}
			
			if (aLine == null) continue;
			
			LogEntry entry = new LogEntry();
			if (entry.parse(aLine)) {
				pw.println("\"" + entry.getStatus() + "\"," + "\"" + entry.getSize() + "\"," + "\"" + 
							entry.getFileName() + "\"");				
			}
						 
		}
		
		dis.close();		
		pw.close();
		
	}
	
	
}
