/*
 * Pushes a local folder tree to a backup server over HTTP. syncDirectory walks sub-folders
 * depth-first, gets each folder's entry list from the server via fetchRemoteListing, and queues
 * each listed regular file as a DrSyncTask. The Threader pool calls back into handle, which runs
 * uploadFile, or the task runs inline if the pool could not be built. uploadFile streams the file
 * in chunks through sendBlock and retries failed blocks. deleteRemote removes one path on the
 * server. Every request goes to the URL produced by buildBrUrl.
 */
package com.velronia.syncrify.dr;

import com.velronia.commons.b.RequestHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.IndexedTask;
import com.velronia.commons.util.Threader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.common.VersionProbe;
import com.velronia.syncrify.protocol.DRDeleteRequest;
import com.velronia.syncrify.protocol.DRDirSyncRequest;
import com.velronia.syncrify.protocol.DRDirSyncResponse;
import com.velronia.syncrify.protocol.DrFileCopyRequest;
import com.velronia.syncrify.protocol.ErrorResponse;
import com.velronia.syncrify.protocol.FileEntry;
import com.velronia.syncrify.protocol.PartialDataRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;

//==========================================================
public final class DrRunner implements RequestHandler {
//==========================================================

	private Threader workerPool;

//----------------------------------------------------------
	public DrRunner(final int totalThreads) {
//----------------------------------------------------------

		try {
			// Passing this as handler makes pool threads call handle. If construction fails,
			// workerPool stays null and syncDirectory uploads on the calling thread.
			workerPool = new Threader(this, totalThreads);
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to use threads in DRRunner");
			workerPool = null;
		}
	}

//----------------------------------------------------------
	private List fetchRemoteListing(final File localDir, final String rootPath) throws VelroniaException {
//----------------------------------------------------------
			
		if (!localDir.exists()) {
			LoggingFW.log(LoggingFW.ERROR, this, "Local folder does not exist. " + localDir);
			return null;
		}
		if (!localDir.isDirectory()) {
			LoggingFW.log(LoggingFW.ERROR, this, localDir + " is NOT a folder. Cannot compare.");
			return null;
		}

		final DRDirSyncRequest syncRequest = new DRDirSyncRequest(0, 0L);
		OutputStream os = null;
		
		try {
			final String brUrl = buildBrUrl(rootPath);

			final URLConnection urlConnection = new VersionProbe().openConnectionWithRetry(brUrl, 1, 60000);
			os = urlConnection.getOutputStream();
			
			syncRequest.setPath(localDir.getPath());
			syncRequest.markDeleteMode(3);
			syncRequest.setClientVersion(VersionManager.getInstance().getBuildNumber());
			syncRequest.send(os);
			
			final InputStream is = urlConnection.getInputStream();

			ProtocolMessage responseHeader = null;
			responseHeader = ProtocolMessage.readMessage(is, (String)null);
			// Operation code 1 is an error reply. Only status 3 throws; it raises code 100, which
			// escapes syncDirectory and aborts the walk. Other errors fall through to return null.
			if (responseHeader.getOperationCode() == 1) {
				final ErrorResponse er = (ErrorResponse)responseHeader;
				LoggingFW.log(LoggingFW.ERROR, this, er.getMessage());
				if (er.getStatus() == 3) {
					throw new VelroniaException("Target server is not a DR slave", 100);
				}
				
			} else if (responseHeader.getOperationCode() == 31) {
				final DRDirSyncResponse resp = (DRDirSyncResponse) responseHeader;
				// An invalid listing falls back to the entries held by the request itself.
				if (resp.isValid()) {
					return resp.getEntries();
				} else {
					return syncRequest.getEntries();
				}
				
			} else {
				LoggingFW.log(LoggingFW.ERROR, "DRRunner", "Invalid response received from backup server");					
			}
			
			is.close();
			os.close();
			
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "DRRunner", e.getMessage());
		}
		
		// Null means no listing, which syncDirectory counts as -1 for this folder.
		return null;
	}
	
//----------------------------------------------------------
	private long sendBlock(	final File 					localFile, 
							final String 				brURL, 
							final RandomAccessFile 		raf, 
							final int 					totalBytesToBeRead, 
							final int 					chunkIndex, 
							final int 					totalChunks, 
							final int 					syncChangeMask ) {
//----------------------------------------------------------
		final DrFileCopyRequest fileUploadRequest = new DrFileCopyRequest(0);
		OutputStream os = null;
		InputStream is	= null;
		long bytesWritten = 0;

		try {
			final String vBrUrl = buildBrUrl(brURL);
			
			final URLConnection urlConnection = new VersionProbe().openConnectionWithRetry(vBrUrl,
					1, 60000);

			// The chunk number on the wire is 1-based, while the caller's loop index starts at 0.
			fileUploadRequest.setCurrentChunk(chunkIndex + 1);
			fileUploadRequest.setExpectedSize(totalBytesToBeRead);
			fileUploadRequest.setTotalChunks(totalChunks);
			fileUploadRequest.setClientVersion(VersionManager.getInstance().getBuildNumber());
			
			fileUploadRequest.setFilePath(localFile.getPath());
			fileUploadRequest.setFileSize(localFile.length());
			fileUploadRequest.setLastModified(localFile.lastModified());
			fileUploadRequest.setOptions(syncChangeMask);
			
			////////////
			os = urlConnection.getOutputStream();
			fileUploadRequest.send(os);
			
			//////////// 
			// now copy the block in 4k pieces
			long totalReadSoFar = 0;							// lagging count
			final byte[] buffer = new byte[4 * 1024];

			int bytesToBeReadNow = 0;
			int bytesReadNow = 0;
			
			while (true) {
				// Example for a 10000-byte block: the loop reads 4096, then 4096, then 1808
				// (because 8192+4096 is not below 10000), then computes 0 and stops. A 0-byte
				// block sends only the request header.
				if (totalReadSoFar + buffer.length < totalBytesToBeRead) {
					bytesToBeReadNow = buffer.length;
				} else {
					bytesToBeReadNow = (int) (totalBytesToBeRead - totalReadSoFar);	// If the difference gets eventually down to something less than 4k, then use that
				}

				if (bytesToBeReadNow == 0) {
					break;
				} else if (bytesToBeReadNow < 0) {
					LoggingFW.log(LoggingFW.WARN, "ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = , read so far = " + totalReadSoFar + ", byte left to be read = " + bytesToBeReadNow);
				}

				// Reads from the file's current pointer, so consecutive calls continue where the
				// previous block ended. This is why uploadFile records the pointer before each
				// call.
				bytesReadNow = raf.read(buffer, 0, bytesToBeReadNow);
				// End of file stops the copy early. The shortfall is logged below, and only the
				// bytes actually read are reported.
				if (bytesReadNow == -1) {
					break;
				}
				os.write(buffer, 0, bytesReadNow);
				totalReadSoFar += bytesReadNow;
			}
			
			if (totalReadSoFar != totalBytesToBeRead) {
				LoggingFW.log(LoggingFW.WARN, "ProtocolHeader", "Unable to read entire block of data. Wanted to read " + totalBytesToBeRead + ", actually read " + totalReadSoFar);
			}

			//////////////////
			//

			is = urlConnection.getInputStream();
			try {
				// Read the response
				final ProtocolMessage responseHeader = readReply(is);
				// Results are -2 for an error reply, the streamed count for code 5, and 0 for any
				// other code or an unreadable reply.
				if (responseHeader.getOperationCode() == 1) {
					final ErrorResponse er = (ErrorResponse)responseHeader;
					er.getMessage();
					bytesWritten = -2;
				} else if (responseHeader.getOperationCode() == 5) { // DR-filecopy-response received
					// This can be less than requested if the file ended early; uploadFile counts
					// it as success all the same.
					bytesWritten = totalReadSoFar;
				} else {
					bytesWritten = 0;
					LoggingFW.log(LoggingFW.ERROR, "DRRunner", "Invalid response received from backup server");					
				}
			} catch (VelroniaException e) {
				LoggingFW.log(LoggingFW.ERROR, "DRRunner", e.getMessage(), e);
			}
			
			is.close();
			os.close();
			
			return bytesWritten;

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "DRRunner", e.getMessage());
			// -1 marks a transport failure. uploadFile retries every value below 1.
			return -1;
		}		
	}

//----------------------------------------------------------
	public final boolean uploadFile( final File localFile, final String brURL, final int mode) {
//----------------------------------------------------------

		if (!localFile.exists()) {
			return false;
		}
		
		boolean success = true;
		RandomAccessFile raf = null;
		// Registers the transfer for progress reporting. The finally block always removes it,
		// including on early break or exception.
		DrMonitorEntry dme = DrMonitor.getInstance().addFile(localFile);
		
		try {
			raf = new RandomAccessFile(localFile, "r");
			long totalCopied = 0;
			int totalCycles = 0;
			int consecutiveFailures = 0;

		//////////// A 0 length file is sent as a single empty block
		///////////////////////////////////////////////////////////////////
			
			if (localFile.length() == 0) {
				LoggingFW.log(LoggingFW.DEBUG, "DRRunner", "Copying a 0 length file: " + localFile);
				// A 0-length file gets one block with zero total chunks and its result ignored.
				// totalCycles stays 0, so the loop below is skipped and the method reports
				// success.
				sendBlock(localFile, brURL, raf, 0, totalCycles, 0, mode);

			} else {
			
				////////////
				// The file is NOT 0 length, so we have to copy it block by block
				////////////////////////////////////////////////////////////////////////////////	
				// Calculate the number of rounds we need to go.
				new PartialDataRequest(0, 0L);
				// Each chunk except the last is maxChunkSize bytes, matching the sizes chosen in
				// the loop.
				totalCycles = PartialDataRequest.calculateChunks(localFile.length());	
			}
		
		for (int i = 0; i < totalCycles; i++) {
			
			// Calculate how many bytes to be read in this cycle
			//////////////////////////////////////////////////////
			int totalBytesToBeReadNow = 0;
			
			if (i == totalCycles - 1) {
				// The last block takes whatever is left. This depends on totalCopied having
				// advanced by exactly maxChunkSize on every earlier cycle.
				totalBytesToBeReadNow = (int) (localFile.length() - totalCopied);		// For last block, copy just the remaining
			} else {
				totalBytesToBeReadNow = PartialDataRequest.maxChunkSize;
			}
			
			////////////////
			// Maintain the track of file pointer in the beginning so if the copy of this block fails, we can get back pointer to same location and re-try                  
			long preBlockPointer = raf.getFilePointer();
			// Returns a positive byte count, or a value of 0 or below on failure (-1 transport, -2
			// error reply, 0 other).
			long copiedByteThisCycle = sendBlock(localFile, brURL, raf, totalBytesToBeReadNow, i, totalCycles, mode);
			
			////////////////////////////
			// Decisioning Engine
			////////////////////////////			
			// - The total bytes transferred were > 0: add them to the total and reset the failure count.
			// - 0, -1 or -2 means the block failed. After 5 consecutive failures the whole process is dropped,
			//   otherwise the file pointer is rolled back and the same block is sent again.
			//
			if (copiedByteThisCycle > 0) {
				totalCopied += copiedByteThisCycle;
				consecutiveFailures = 0;				

			} else {
				
				// The counter reaches 5 only after five retries, so one block is sent at most six
				// times before the upload is abandoned.
				if (consecutiveFailures >= 5) {
					// Drop the whole process, exit the loop
					success = false;
					LoggingFW.log(LoggingFW.WARN, this, "Unable to copy " + localFile + ". Made " + 5 + " attempts without success.");
					break;
				} else {
					// Roll back the file pointer.
					raf.seek(preBlockPointer);
					// Together with the seek, this resends the same block from the same file
					// offset.
					--i;	// Cancel the increment happening for for-loop so we can re-run this block
					++consecutiveFailures;
				}
			}
			// Progress updates after every attempt; a failed attempt leaves the figure unchanged.
			dme.setTransferredBytes(totalCopied);
		}

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, "DRRunner", e.getMessage(), e);
			success = false;
		} catch (Throwable th) {
			// Also catches runtime errors, such as class casts on replies, so a failed upload
			// yields false instead of escaping to the pool thread.
			LoggingFW.log(LoggingFW.ERROR, "DRRunner", "Caught an unexpected error in DRRunner: " + th.getMessage(), th);
			success = false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException ex) {
					// Supress this
				}
			}
			DrMonitor.getInstance().removeFile(dme);
		}
		
		return success;
	}

//----------------------------------------------------------
	public final boolean deleteRemote(final String brURL, final File localFile) {
//----------------------------------------------------------
		InputStream is = null;
		
		try {
			final String vBrUrl = buildBrUrl(brURL);
			final URLConnection urlConnection = new VersionProbe().openConnectionWithRetry( vBrUrl, 
												1, 
												3600000);
			
			final DRDeleteRequest dr = new DRDeleteRequest(0, 0L);
			dr.setTargetPath(localFile.getPath());
			// The delete kind comes from the local File, so a path already gone locally is sent as
			// mode 1.
			dr.setMode(localFile.isDirectory() ? 2 : 1);
			
			dr.send(urlConnection.getOutputStream());
			
			is = urlConnection.getInputStream();

			// Read the message coming back from remote server
			try {
				final ProtocolMessage ph = readReply(is);
				if (ph.getOperationCode() == 1) {
					final ErrorResponse er = (ErrorResponse)ph;
					LoggingFW.log(LoggingFW.ERROR, this, er.getMessage());
					return false;
				} else if (ph.getOperationCode() == 5) {
					// Expected
					return true;
				} else {
					LoggingFW.log(LoggingFW.ERROR, "DRRunner", "Invalid response received from backup server during DR-delete");					
				}
			} catch (VelroniaException e) {
				LoggingFW.log(LoggingFW.ERROR, "DRRunner", e.getMessage(), e);
			}
			// An unexpected code or an unreadable reply still returns true. Only an error reply or
			// an I/O failure gives false.
			return true;
		} catch (IOException ioe) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to delete " + localFile.getAbsolutePath() + " during DR operation. Error: " + ioe.getMessage());
		}
		return false;
	}
	
//----------------------------------------------------------
	/**
	 * Reads the reply of the backup server. A reply that can't be parsed comes as a
	 * VelroniaException, which readMessage throws without declaring it.
	 */
	private static ProtocolMessage readReply(final InputStream is) throws VelroniaException {
		return ProtocolMessage.readMessage(is, (String)null);
	}

	/**
	 * Compares normalized absolute paths element by element. "/a/bc" is not inside "/a/b", "../c"
	 * is rejected, and an entry that normalizes to the folder itself is also rejected. An
	 * unparseable path counts as outside.
	 */
	private static boolean isInsideFolder(final File folder, final File child) {
//----------------------------------------------------------
		try {
			final Path base = folder.toPath().toAbsolutePath().normalize();
			final Path target = child.toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

//----------------------------------------------------------
	private static String buildBrUrl(final String brURL) {
//----------------------------------------------------------
		if (brURL.endsWith("/")) {
			return brURL + "app?operation=br";
		} else {
			return brURL + "/app?operation=br";
		}
	}
	
//----------------------------------------------------------
	@Override
	public final void handle(final IndexedTask it) {
//----------------------------------------------------------

		final DrSyncTask task 	= (DrSyncTask)it;
		// The task's root path is the server base URL, which uploadFile passes on to buildBrUrl.
		final File f 			= task.getFile(); 
		final String rootPath	= task.getRootPath();
		
		// Always uses mode 0, and the upload result is dropped, so a failed file is visible only
		// in the log.
		uploadFile(f, rootPath, 0);
	}

//----------------------------------------------------------
	public final int syncDirectory( final File localDir, 
									final String rootPath, 
									final int deepLevel) throws VelroniaException {
//----------------------------------------------------------

		if (!localDir.exists()) {
			return 0;
		}

		if (!localDir.isDirectory()) {
			return 0;
		}
		
		// listFiles returns null when the folder cannot be read, and the check below turns that
		// into 0.
		final File[] childrenDir = localDir.listFiles(); 
		
		if (childrenDir == null) {
			return 0;
		}

		int total = 0;
		
		//////////// Sub-folders are handled first; each level posts its files to the
		// threader and waits for them to complete before returning.
		
		///////////////////////////////////
		// If we have sub-folders, let's work on them
		for (int i = 0; i < childrenDir.length; i++) {
			if (childrenDir[i].isDirectory()) {
				// Sub-folders are synced fully, including their waits, before this folder's own
				// listing is requested.
				total +=  syncDirectory(childrenDir[i], rootPath, deepLevel + 1);
			}
		}
		
		// A VelroniaException here propagates, ending the walk for all remaining folders.
		final List sourceEntries = fetchRemoteListing(localDir, rootPath);
		
		// Stays -1 when no listing came back, so a folder with two sub-folder results of 2 and 1
		// returns 2.
		int queuedTasks = -1;

		//////////////////
		// Validate - we should have a valid list of entries
		if (sourceEntries != null) {
		
			queuedTasks = 0;
			
			for (int i = 0; i < sourceEntries.size(); i++) {
				// Server entries are resolved relative to the local folder and checked to be
				// inside it before any upload.
				final File childFile = new File(localDir, ((FileEntry)sourceEntries.get(i)).getPath());

				if (!isInsideFolder(localDir, childFile)) {
					LoggingFW.log(LoggingFW.WARN, this, "Ignoring entry outside of " + localDir + ": " + childFile);

				} else if (!childFile.exists()) {
					LoggingFW.log(LoggingFW.ERROR, this, "An expected file/folder on master does not exist: " + childFile);
					
				} else if (childFile.isDirectory()) {
					// Silent ignore this one
					
				} else if (childFile.isFile()) {
					
					final DrSyncTask task = new DrSyncTask(this);
					task.setFile(childFile);
					task.setRootPath(rootPath);
					
					// If thread-master could not be created
					if (workerPool == null) {
						handle(task);
					} else {
						workerPool.execute(task);
					}
					// Counts files handed off, not files uploaded successfully.
					queuedTasks++;
					
				} else {
					LoggingFW.log(LoggingFW.WARN, this, childFile + " is neither a file or a folder. Cannot synchronize.");
				}
			}
		}
		total = total + queuedTasks;
		if (workerPool != null) {
			// Blocks until queued tasks finish, so each level returns only after its uploads are
			// done.
			workerPool.waitForCompletion(432000000L);
		}
		return total;
	}
}
