/*
 * Converts a file of length-prefixed strings, in the DataInputStream.readUTF format, into a UTF-8
 * CSV file. It writes one quoted status, bytes and label row for each line that ReportLine can
 * parse.
 */
package com.velronia.syncrify.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public final class CsvConverter {
	public static void convert( final File in , final File out ) throws IOException{
		PrintWriter writer = null;
		try {
			// If UTF-8 is rejected, the method returns before opening the input.
			writer = new PrintWriter( out, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			// This shouldn't ever happen
			return;
		}
		
		DataInputStream dis = null;    	
    	dis = new DataInputStream( new BufferedInputStream( new FileInputStream( in )));

    	// The loop ends only at end of file, and a line that parseLine rejects is skipped without
    	// a row.
    	while( true){
    		String oneline = null;
    		try{
    			oneline = dis.readUTF();
    		}catch( EOFException eofe){
    			break;
    		}
    		if( oneline != null ){
    			final ReportLine reportLine = new ReportLine();
    			if( reportLine.parseLine( oneline )){
    				writer.println( "\"" + reportLine.getStatus() + "\",\"" + reportLine.getBytes() + "\",\"" + reportLine.getLabel() + "\"");
    			}
    		}
    	}
    	dis.close();
    	writer.close();		
	}
}
