package com.velronia.syncrify.firstsync;

import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.TransferChunk;
import com.velronia.syncrify.cache.TransferJob;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is just a thread that calculates the MD5 signatures and
 * the checksum blocks for files in the background when sending a very
 * large file for first sync.
 * 
 */
final class SignatureTask implements Runnable {

	private SignatureRequestHandler owner;
	private final File file;
	private final TransferJob job;
	private final SignatureResponse response;
	private final TransferChunk blockWriter;
	
	SignatureTask(SignatureRequestHandler owner, File file, TransferJob job, SignatureResponse response, TransferChunk blockWriter) {
		
		this.owner = owner;
		this.file = file;
		this.job = job;
		this.response = response;
		this.blockWriter = blockWriter;
	}

	@Override
	public final void run() {

		File fResponse = null;
		
		try {
			fResponse = owner.createChecksumTempFile();
			FileOutputStream fos = new FileOutputStream (fResponse);
			try {
			BufferedOutputStream out = new BufferedOutputStream (fos);

			LoggingFW.log(10000, "FirstSyncRequestFromClient", "Calculating checksum blocks for " +file +" in "
					+fResponse.getAbsolutePath());

			// The same handler methods as the synchronous path are used, but the output is
			// directed to the temp file rather than to the client.
			owner.computeSignature(file, job, response);
			owner.sendSignatureBlocks(out, file, job, response, blockWriter);
			
			// done with the temp file stream; close it
			out.close ();	
			} finally {
				fos.close ();
			}
			LoggingFW.log(10000, "FirstSyncRequestFromClient", "Done calculating MD5 signature and checksum blocks. The response size is: " 
					+ FormatUtil.formatSize(fResponse.length()));

		} catch (IOException ioe) {

			// something has gone wrong, get rid of the temp file
			if (fResponse != null) {
				// On an I/O failure the partial temp file is removed, so a truncated file is never
				// left to be read.
				fResponse.delete ();
			}
			LoggingFW.log(40000, owner, "Unable to compute MD5 checksum blocks for " +file +". Removing the temp file."+ ioe.getMessage());
		}

		LoggingFW.log(10000, "FirstSyncRequestFromClient", "Done calculating MD5 and checksum blocks for " +file.getAbsolutePath());

		// Runs after both success and failure, and clears the complete flag that was set before
		// this task started.
		blockWriter.setComplete(false);
	}
}
