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
 * This class can be used to convert a log file to comma separated values (csv).
 */
public final class LogCsvExporter
{
    /**
     * Reads the logFile, converts it to CSV and writes it to outputFile.
     */
    public static void exportToCsv(File logFile, File outputFile) throws IOException
    {
        PrintWriter csvFile = null;
        try
        {
            // PrintWriter with a charset name throws UnsupportedEncodingException for unknown
            // names. UTF-8 is always supported on Java.
            csvFile = new PrintWriter(outputFile,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
           //Thrown when the named charset is not supported
           return;
        }

        // The input uses the same writeUTF record format that BackupLogBuilder reads. Lines that
        // fail to parse are left out of the CSV.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(logFile)));
        while (true)
        {
            String line;
            try
            {
                line = dis.readUTF();
            } catch (EOFException e)
            {
                break;
            }

            if (line == null) continue;
            LogEntry lob = new LogEntry();
            if (!lob.parse(line))
            {
                continue;
            }
            
            // Line item format
            // Operation Performed [1], size [2], File name [3] 
            String lineItem = "\"" + lob.getStatus() + "\",\""  + lob.getSize() + "\",\""  + lob.getFileName() + "\"";
            csvFile.println(lineItem);
        }
        
        dis.close();
        csvFile.close();
    }
}
