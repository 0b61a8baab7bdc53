/*
 * Computes the server file's MD5 comparison and its rsync checksum blocks on a separate thread,
 * writing them to a temporary checksum file instead of the client's stream. It calls verifyFileMd5
 * before writeChecksumBlocks, because the state set by the first call decides whether the second
 * writes blocks. The file path comes from getChecksumFile, and the request, job, response and
 * ChunkTransfer are the ones handle built before starting the thread.
 */
package com.velronia.syncrify.transfer;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Performs the MD5 and checksum block calculations asynchronously, writing the response to a 
 * checksum file. 
 */
final class AsyncChecksumTask implements Runnable {

	private FirstSyncRequest actualRequest;
	private final File fileOnServer;
	private final Job job;
	private final SyncResponse response;
	private final ChunkTransfer fsd;

	AsyncChecksumTask( FirstSyncRequest ar, File fs, Job j, SyncResponse sr, ChunkTransfer fs2) {
		actualRequest = ar;
		fileOnServer = fs;
		job = j;
		response = sr;
		fsd = fs2;
	}
	
	public final void run() {
		
		File checksumFile= null;

		try {
			checksumFile = actualRequest.getChecksumFile();
			FileOutputStream os = new FileOutputStream ( checksumFile);
			BufferedOutputStream bos = new BufferedOutputStream( os);
			
			LoggingFW.log( 10000, actualRequest, "Calculating checksum blocks for " + fileOnServer + " in " + checksumFile.getAbsolutePath() );
			
			actualRequest.verifyFileMd5(fileOnServer, job, response);
			actualRequest.writeChecksumBlocks(bos, fileOnServer, job, response, fsd);
			bos.close();
			LoggingFW.log( 10000, actualRequest, "Done calculating MD5 signature and checksum blocks. The response size is: " + GenericUtils.formatSize( checksumFile.length()));
		} catch ( IOException ie) {
			// A partial checksum file is removed on failure.
			if ( checksumFile != null ) checksumFile.delete();
			LoggingFW.log( 40000, actualRequest, ie.getMessage() );
		}
		
		LoggingFW.log( 10000, actualRequest, "Done calculating MD5 and checksum blocks for " + fileOnServer.getAbsolutePath() );
		// handle set this flag to true before starting the thread, and it is reset here on both
		// the success and the IOException path.
		fsd.setFinished( false);

		
	}
}
