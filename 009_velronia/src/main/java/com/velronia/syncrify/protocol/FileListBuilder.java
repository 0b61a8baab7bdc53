/*
 * Runs InitialFolderRequest.processFolderRequest on a separate thread, writing the whole response
 * into outputFile instead of the client stream. InitialFolderRequest.process starts it after it
 * has already answered the client with an asynchronous polling reply. The job's scanning flag is
 * set to true only after the response is written and the file closed; if an exception occurs it is
 * just logged and the flag stays false.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobDataHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Builds the server's file list response for a 'big' folder in a separate thread and writes it to a file.
 */
final class FileListBuilder implements Runnable {
	private InitialFolderRequest owner;
	private final File outputFile ;
	private final JobDataHolder job;
	private final FileHolderList fileHolderList;
	
	
	FileListBuilder (InitialFolderRequest parent, File out, JobDataHolder job, FileHolderList fileHolderList) {
		this.owner = parent;
		this.outputFile = out;
		this.job = job;
		this.fileHolderList = fileHolderList;
	}

	public final void run() {
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream((this.outputFile)));
			owner.processFolderRequest(out, job, fileHolderList);
			out.close();
			job.setScanning(true);
		} catch (Exception e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Error occurred while building file list on server. " + e.getMessage());
		}
		
	}

}
