/*
 * Server-side handling of an rsync-style delta for one active file. readPayload finds the job's
 * active file by syncToken and rebuilds the new content into its tmp file by applying the client's
 * delta stream to the current base file. The result is accepted only when its MD5 equals the value
 * held as the active file's name. If the job keeps versions, patchFile writes a delta file before
 * swapping in the new content; otherwise the tmp file replaces the base directly, and
 * pruneOldVersions then trims the version entries. The client side only supplies options via
 * getExtraInfo; writePayload sends nothing.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.archive.HostInfo;
import com.velronia.logging.Logger2;
import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.backupsupport.ClientLogFiles;
import com.velronia.syncrify.backupsupport.FileSignatureCache;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.backupsupport.VersionFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * The client sends a delta to the server, which applies it to the server's
 * copy of the file.
 */
public final class DeltaFromClientMessage extends ProtocolMessage{
	
	/**
	 * Options text set by setPayload; getExtraInfo returns it only with fewer than two client
	 * threads, and "" when it is null.
	 */
	private String 			payloadText;

	public DeltaFromClientMessage( int jobNumberFromURL, long syncToken ){
		super( jobNumberFromURL, syncToken );
	}
	
	/**
	 * Builds block signatures of the received file and matches the existing file against them.
	 * writeDelta writes the result into the file returned by nextNumberedFile, which is given the
	 * existing file's date. The existing file is then deleted and the received file moved into its
	 * place. Returns true only when that move succeeds; a failed delete leaves both files in
	 * place, and an IOException is logged and gives false.
	 */
	private boolean patchFile( File existing, File received ){
		RsyncEngine 			rsyncEngine 	= new RsyncEngine();
		boolean					returnVal		= false;
		// The block size depends on both lengths, and the same value must be used for checksums,
		// matching and writing the delta.
		int 					blockSize		= RsyncEngine.computeBlockSize( received.length(), existing.length() );
		BlockSignature[]		blocks 			= null;
	 	Map						filterHash 		= null; 			// A hash table of weak checksums to enable easy lookups
		List					uniqueMatches	= null;
		
		try {
			blocks				= rsyncEngine.computeChecksums( received, blockSize );
			filterHash 			= rsyncEngine.indexByWeakChecksum( blocks );
			RsyncEngine.resetMatches(  filterHash );
			uniqueMatches		= RsyncEngine.flattenMatches( filterHash, ( byte ) 3 );
			rsyncEngine.findMatches( existing, filterHash, blockSize, null, blocks.length, false, true );
			File tmpFile = nextNumberedFile( existing,  blockSize);										
			rsyncEngine.writeDelta( existing, tmpFile, filterHash, uniqueMatches, blockSize, null );
			
			tmpFile.setLastModified( existing.lastModified() ); 	// The tmp file's date will be set to the original file's date
			
			// Called before the delete, while both the old and the new file still exist.
			trackFileChange( existing, received );
			/**
			 * Replace the existing file in the repository with the received file.
			 */
			boolean deleteSuccess = existing.delete();
			if( deleteSuccess ){
				if( ! CommonUtils.moveFile( received, existing ) ){
					Logger2.log( Logger2.ERROR, this, "Unable to rename " + received.getAbsolutePath() + " to " + existing.getAbsolutePath() + ". Patching did not occur while creating versions." );
				}else{
					returnVal = true;
				}	
			}else{
				Logger2.log( Logger2.ERROR, this, "Unable to delete older copy of " + existing + ". No patching occurred as a result of this error." );
			}
		} catch (IOException e) {
			Logger2.log( Logger2.ERROR, this, e.getMessage() );
		}
		return returnVal;
	}
	
	/**
	 * Deletes the client log entries found for the given location, keeping only
	 * the first numberOfVersions of them. Nothing is deleted if fewer entries exist.
	 */
	private static void pruneOldVersions( File backupSetLocation, int numberOfVersions ){
		ClientLogFiles		logFiles		= new ClientLogFiles();
		List<VersionFile> 	clientLogFiles	= logFiles.listClientLogs( backupSetLocation );
		// Returns early when there are fewer entries than the limit. For example, with five
		// entries and numberOfVersions 3, indices 3 and 4 are deleted; with exactly three the loop
		// does nothing, and with 0 every listed entry is deleted.
		if( clientLogFiles.size() < numberOfVersions ){
			return;
		}
		for( int i=numberOfVersions; i<clientLogFiles.size(); i++ ){
			File file = clientLogFiles.get( i ).versionFileFor( backupSetLocation );
			file.delete();
		}
	}
	
	@Override
	protected final String getExtraInfo(){
		
		int  level = ClientConfig.getInstance().getThreadCount();
		
		// With two or more client threads the thread name is sent as options instead of the payload text.
		if( level >= 2 ){
			return Thread.currentThread().getName();
		}else{
			if( payloadText == null ){
				return "";
			}else{
				return payloadText;
			}
		}
	}

	@Override
	public final int getOperationCode(){
		return 6;
	}
	
	@Override
	protected final void readPayload( InputStream inputStream ) throws VelroniaException, IOException{

		// Field 0 of the request, defaulting to "T0", and the syncToken select the active file;
		// the job must exist first.
		checkJobExists();
	 	HostInfo 			activeFile = JobRegistry.getInstance().getActiveFile( jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		
		// With no active file only a warning is logged and no delta bytes are consumed.
		if( activeFile != null ){
				Logger2.log( Logger2.DEBUG, "DeltaFromClientToServer", "Merging server file in single attempt." );
				
				JobStatistics s = JobRegistry.getInstance().getJob( jobNumber );
				if( s != null ){
					s.setStatus( "Receiving delta blocks for " + activeFile.getBaseFile().getAbsolutePath() );
				}
				File            	tmpFile 				= activeFile.getTmpFile( syncToken ); // tmpFile receives the delta from the client
				// Disk space is checked for the tmp file before anything is written to it.
				checkDiskSpace( tmpFile, true );
				FileOutputStream	fileOutputStream		= null;
				BufferedOutputStream bufferedOutputStream	= null;
				// The base file is opened read-only; applyDelta reads the old content from it
				// while writing the rebuilt file to the buffered tmp stream.
				RandomAccessFile 	raf					= new RandomAccessFile( activeFile.getBaseFile(), "r" );
				
				fileOutputStream	= new FileOutputStream( tmpFile );
				bufferedOutputStream= new BufferedOutputStream( fileOutputStream );
				
				RsyncEngine rsyncEngine = new RsyncEngine();
				
				// The client's modification date precedes the delta bytes on the stream, so it
				// must be read first.
				long lastModified = readLong( inputStream ); // This is the last modified date that the client has set on the file
				// applyDelta returns the number of bytes it received, which is added to the job's
				// received-byte total.
				long tmpBytesReceived = rsyncEngine.applyDelta( activeFile.getCount(), inputStream, raf, bufferedOutputStream, null );
				JobRegistry.getInstance().addReceivedBytes( jobNumber, tmpBytesReceived );
				
				activeFile.setFilters( ( BlockSignature[ ] ) null );
				// All three streams are closed before hashing, so the buffered tail of the rebuilt
				// file is on disk when its MD5 is computed.
				raf.close();
				bufferedOutputStream.close();
				fileOutputStream.close();

				String tmpFileMd5 = DigestUtils.computeMd5( tmpFile );
				if( tmpFileMd5.equals( activeFile.getName() ) ){
					// A positive versionsToKeep takes the patching path. After either path the
					// value is fetched again for pruning, so with 0 every listed version entry is
					// removed.
					int save = JobRegistry.getInstance().getVersionsToKeep( jobNumber );
					if( save > 0 ){
						/**
						 * Versions are kept, so the tmp file is used to patch the original file.
						 */
						if( patchFile( activeFile.getBaseFile(), tmpFile ) ){
						// The date and the cached signature are updated only when patchFile
						// reports that the new content is in place.
						activeFile.getBaseFile().setLastModified( adjustByTimeZoneOffset( lastModified, 1 ) );
						
						FileSignatureCache cache	= new FileSignatureCache();
						cache.storeSignature( activeFile.getBaseFile(), tmpFileMd5 );
						}
					}else{
						/**
						 * The tmp file will overwrite the existing file.
						 */
						trackFileChange( activeFile.getBaseFile(), tmpFile );
						// The base is deleted before the move, so the tmp file takes its path; if
						// the delete fails the tmp file is left where it is.
						boolean deleteSuccess = activeFile.getBaseFile().delete();
						if( deleteSuccess ){
							if( ! CommonUtils.moveFile( tmpFile, activeFile.getBaseFile() ) ){
								Logger2.log( Logger2.ERROR, this, "Unable to rename " + tmpFile.getAbsolutePath() + " to " + activeFile.getBaseFile() + ". Patching did not occur." );
							}else{
								activeFile.getBaseFile().setLastModified( adjustByTimeZoneOffset( lastModified, 1 ) );
								FileSignatureCache cache	= new FileSignatureCache();
								cache.storeSignature( activeFile.getBaseFile(), tmpFileMd5 );
							}
						}else{
							Logger2.log( Logger2.ERROR, this, "Unable to " + activeFile.getBaseFile().getAbsolutePath() + ". No patching occurred as a result of this error." );
						}
					}
					/**
					 * Prune entries beyond the number of versions to keep.
					 */
					pruneOldVersions( activeFile.getBaseFile(), JobRegistry.getInstance().getVersionsToKeep( jobNumber ) );
				}else{
					// On a mismatch both the base and the tmp file are deleted, so neither the old
					// nor the rebuilt content remains on the server.
					Logger2.log( Logger2.ERROR, this, "MD5 signature for client's file " + activeFile.getBaseFile().getAbsolutePath() + " (" + activeFile.getName() + ") does not match with the new temporary file (" + tmpFileMd5 + "). Will delete the file on the server, which will copy the entire file again." );
					activeFile.getBaseFile().delete();
					tmpFile.delete();
				}
		}else{
			Logger2.log( Logger2.WARN, this, "Unable to find an activeFile for syncToken " + syncToken );
		}
	}
	
	@Override
	protected final void setPayload( String options ){
		this.payloadText = options;
	}
	
	@Override
	protected final void writePayload( OutputStream outputStream ) {
	}
	
}
