/*
 * Replaces a server file with bytes sent by the client. writePayload sends the size followed by
 * the full contents of targetFile. readPayload reads the size, deletes any existing active file,
 * and writes up to that many bytes into a new file. After the copy it reports the size change and
 * the received byte count to JobRegistry; a stream that ends early leaves a shorter file and
 * raises no exception. The size given to setExpectedSize must equal the number of bytes in
 * targetFile, since the reader stops after exactly expectedSize bytes.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.HostInfo;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;
import com.velronia.syncrify.client.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileReplaceRequest extends ProtocolMessage {

	private long expectedSize;
	private long bytesReceived;
	
	/** This is the file as found on the client */
	private File targetFile;
	private String threadName;

	public FileReplaceRequest(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);  
	}

	/**
	 * With two or more client threads the current thread's name is used; otherwise it is the name
	 * passed to setPayload, or an empty string when none was set.
	 */
	@Override
	protected final String getExtraInfo() {

		if (ClientConfig.getInstance().getThreadCount()>= 2) {
			return Thread.currentThread().getName();
		}
		
		return (threadName == null) ? "" : threadName;
	}
	
	@Override
	public final int getOperationCode() {
		return 4;
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {

		FileOutputStream fos;
		BufferedOutputStream bos;
		
		this.expectedSize = readLong(in); 
		HostInfo activeFile = JobRegistry.getInstance().getActiveFile(jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		
		JobStatistics jobStatistics = JobRegistry.getInstance().getJob(jobNumber);
		
		if (activeFile != null) {
			activeFile.ensureParentDir();
			// Removing the old file first makes the length read below 0 when the delete succeeds;
			// the result of delete is not checked, and the non-append stream opened below
			// truncates the file in any case.
			if (activeFile.getBaseFile().exists()) {
				Logger2.log(Logger2.WARN, this, activeFile.getBaseFile() + " exists. Will delete it.");
				activeFile.getBaseFile().delete();
			}
			
			checkDiskSpace(activeFile.getBaseFile(), true);
			// e.g. after a successful delete and 500 received bytes this gives recordSizeChange(0,
			// 500).
			long fileLengthPrior = activeFile.getBaseFile().length();
			fos = new FileOutputStream(activeFile.getBaseFile());
		
			bos = new BufferedOutputStream(fos);
			bytesReceived = 0;
			long i;
			long lastUpdated = System.currentTimeMillis();
		
			// Byte-by-byte copy bounded by expectedSize; end of stream stops it early and
			// bytesReceived then stays below expectedSize.
			for (i = 0; i < expectedSize; i++)
			{
				int c = in.read();
			    if (c == -1) {
			    	Logger2.log(Logger2.WARN, this, "Input stream from the client ended prematurely...");
			    	break;
			    }
				bos.write(c);				
				bytesReceived++;
				
				if (jobStatistics != null) {
				}
			}
		
		    // Closing the buffered stream flushes it, which has to happen before the file length
		    // is read on the next step.
		    bos.close();
		    fos.close();

		    recordSizeChange(fileLengthPrior, activeFile.getBaseFile().length());	    
		    
		    activeFile.getBaseFile().setLastModified(activeFile.getLength());

			// Counts the bytes actually received, not the announced size.
			JobRegistry.getInstance().addReceivedBytes(this.jobNumber, this.bytesReceived);
			
			if (bytesReceived == expectedSize) {
				new StringBuilder(String.valueOf(expectedSize)).append(" bytes were successfully transferred").toString();
			} else {
				new StringBuilder("File was sent partially. Expected size in bytes: ").append(expectedSize).append(", actual size in bytes: ").append(bytesReceived).toString();
			}
		} else {
			Logger2.log(Logger2.WARN, this, "Unable to find an activeFile for syncToken " + syncToken);				
		}	    
	}

	/**
	 * Must be set before writePayload, which opens this file for reading.
	 */
	public final void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}

	public final void setExpectedSize(long size) {
		expectedSize = size;
	}
	
	@Override
	protected final void setPayload(String options) {
		this.threadName = options;
		
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		writeLong(out, this.expectedSize);
		// Copies the file in 1024-byte chunks until end of file, directly after the size.
		FileInputStream fis = new FileInputStream(targetFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		byte[] buffer = new byte[1024];
		int bytesReads;
		while ((bytesReads = bis.read(buffer)) != -1) {
			out.write(buffer, 0, bytesReads);
		}
		bis.close();
		fis.close();
	}
	
}
