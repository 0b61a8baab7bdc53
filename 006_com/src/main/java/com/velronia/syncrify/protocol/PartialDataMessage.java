/*
 * Moves one chunk of a file per message. writePayload sends only a five-int header, and
 * readPayload reads that header and then the chunk bytes that follow it. Those bytes are appended
 * to the active file's chunk file for this syncToken and protocol number. When compressedLength is
 * positive, the bytes are a zip whose "PDChunk.dat" entry is extracted through two temp files
 * before appending. countChunks uses the shared static chunkSize to work out how many chunks a
 * file length needs.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.HostInfo;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.client.ClientConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives one chunk of a file from the client, optionally zipped, and appends
 * it to the chunk file on the server.
 */
public final class PartialDataMessage extends ProtocolMessage{

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes; countChunks reads it, so changing it changes the count
	 * for every caller.
	 */
	public static int 			chunkSize		= 5 * 1024 * 1024; 	// Being a static variable the value will be shared by all instances. 
	private int					protocolNumber;
	private int					totalChunks;
	private int					chunkIndex;
	private int					chunkLength;
	private int					compressedLength;
	private String				payloadText; 			
	
	public PartialDataMessage( int jobNumberFromURL, long syncToken ){
		super( jobNumberFromURL, syncToken );
	}

	@Override
	protected final String getExtraInfo(){
		
		int  level = ClientConfig.getInstance().getThreadCount();
		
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

	/**
	 * Returns the number of chunks of chunkSize needed for the given length.
	 */
	public static int countChunks( long fileLength ){
		// Rounds up: 12 MiB gives 2 full chunks plus a remainder, so 3; exactly 10 MiB gives 2; a
		// length of 0 gives 0.
		if( fileLength % PartialDataMessage.chunkSize == 0 ){
			return ( int ) ( fileLength / PartialDataMessage.chunkSize );
		}else{
			return ( int ) ( fileLength / PartialDataMessage.chunkSize ) + 1;
		}
	}
	
	@Override
	public final int getOperationCode(){
		return 8;
	}
	
	@Override
	protected final void readPayload( InputStream inputStream ) throws VelroniaException, IOException{
		
		// Fields are read in the same order writePayload writes them.
		protocolNumber		= readInt( inputStream );
		totalChunks			= readInt( inputStream );
		chunkIndex			= readInt( inputStream );
		chunkLength			= readInt( inputStream );
		compressedLength	= readInt( inputStream );
		HostInfo 		activeFile 		= null;
		
		try{
			// A RuntimeException from the lookup is logged with the protocol and job numbers and
			// then rethrown, so the chunk bytes are not consumed.
			activeFile = JobRegistry.getInstance().getActiveFile( jobNumber, getFieldOrDefault(0, "T0"), syncToken, true);
		}catch( RuntimeException rte ){
			Logger2.log( Logger2.ERROR, this, "Actual protocol number: " + protocolNumber + ", Job number: " + jobNumber );
			throw rte;
		}
		
		File            	tmpFile 				= null;
		long				start					= System.currentTimeMillis();
		
		if( activeFile != null ){
			JobRegistry.getInstance().getJob( jobNumber );
			FileOutputStream	fileOutputStream		= null;
			BufferedOutputStream bufferedOutputStream	= null;
			long 				mergedData				= 0;
			
			// The parent directory is created and disk space checked before the chunk file is
			// opened.
			activeFile.ensureParentDir();
			checkDiskSpace( activeFile.getBaseFile(), true );
			
			tmpFile 			= activeFile.getChunkFile( syncToken, protocolNumber ); // tmpFile receives the chunk from the client
			
			// Append to the data already in the chunk file
			fileOutputStream	= new FileOutputStream( tmpFile, true );
			bufferedOutputStream= new BufferedOutputStream( fileOutputStream );
			try{

			// When compressedLength is positive the chunk arrives zipped; it is stored uncompressed
			if( compressedLength > 0 ){
				// The compressed bytes go to their own temp file first, and extraction then reads
				// from that file.
				File compressedFile		= File.createTempFile( "syncr", null );
				FileOutputStream tmpFileOutputStream		= new FileOutputStream( compressedFile );
				BufferedOutputStream tmpBufferedOutputStream	= new BufferedOutputStream( tmpFileOutputStream );
				
				File uncompressedFile	= null;
				FileInputStream tmpFileInputStream			= null;
				BufferedInputStream tmpInputStream			= null;
				FileOutputStream fos							= null;
				BufferedOutputStream bos						= null;
				try{
					copyStream( inputStream, tmpBufferedOutputStream, compressedLength, 0 );
				}catch( Exception e ){
					// A read failure is logged, not thrown, and extraction is still attempted on
					// whatever was copied.
					Logger2.log( Logger2.ERROR, this, "Unable to read entire zipped data from client. " + e.getMessage() );
				}
				
				tmpBufferedOutputStream.close();
				tmpFileOutputStream.close();
				
				// Now unzip into an actual file
				uncompressedFile 			= File.createTempFile( "syncru", null );
				tmpFileInputStream			= new FileInputStream( compressedFile );
				tmpInputStream 				= new BufferedInputStream( tmpFileInputStream );
				fos 						= new FileOutputStream( uncompressedFile );
				bos 						= new BufferedOutputStream( fos );
				// Only the entry named "PDChunk.dat" is extracted into the uncompressed temp file.
				ZipArchiver.extractEntry( tmpInputStream, bos, "PDChunk.dat" );
				// These streams are closed before the copy so the extracted bytes are flushed to
				// disk first.
				bos.close();
				fos.close();
				tmpInputStream.close();
				tmpFileInputStream.close();
				
				CommonUtils.copyFileToStream( uncompressedFile, bufferedOutputStream );

				// The uncompressed size is what gets compared with chunkLength, so chunkLength
				// counts uncompressed bytes.
				mergedData	= uncompressedFile.length();
				if( ! compressedFile.delete() ){
					Logger2.log( Logger2.WARN, this, "Unable to delete temporary file. " + compressedFile.getName() );
				}
				if( ! uncompressedFile.delete() ){
					Logger2.log( Logger2.WARN, this, "Unable to delete temporary file. " + uncompressedFile.getName() );
				}
			}else{
				try{
					// If copyStream throws, mergedData stays 0 and the length check below reports
					// the short chunk.
					mergedData = copyStream( inputStream, bufferedOutputStream, chunkLength, 0 );
				}catch( Exception e ){
					Logger2.log( Logger2.ERROR, this, "Unable to read entire data from client. " + e.getMessage() );
				}
				
			}
			
			}finally{
			// The chunk file's streams are closed even when an exception leaves the try block.
			bufferedOutputStream.close();
			fileOutputStream.close();
			}

			if( protocolNumber == 4 ){
				// For protocol 4 the chunk file's modification time is set to 0 after every chunk.
				activeFile.getChunkFile( syncToken, protocolNumber ).setLastModified( 0 );
			}
			
			// A length mismatch is only logged; the bytes already appended stay in the chunk file.
			if( mergedData != chunkLength ){
				Logger2.log( Logger2.ERROR, this, "Unable to fetch the entire chunk from the client." );
			}
		}else{
			Logger2.log( Logger2.WARN, this, "Unable to find an activeFile for syncToken " + syncToken );
		}
		
		Logger2.log( Logger2.DEBUG, "PartialData", "Processed one chunk in " + CommonUtils.formatDuration( System.currentTimeMillis() - start ) + " Actual protocol #: " + protocolNumber + ", chunk " + chunkIndex + " of " + totalChunks );
	}

	public final void setProtocolNumber( int protocolNumber ){
		this.protocolNumber = protocolNumber;
	}
	
	public final void setCompressedLength( int compressedLength ){
		this.compressedLength = compressedLength;
	}
	
	public final void setChunkIndex( int chunkIndex ){
		this.chunkIndex = chunkIndex;
	}

	public final void setChunkLength( int chunkLength ){
		this.chunkLength = chunkLength;
	}

	@Override
	protected final void setPayload( String options ){
		this.payloadText = options;
	}
	
	public final void setTotalChunks( int totalChunks ){
		this.totalChunks = totalChunks;
	}
	
	@Override
	protected final void writePayload( OutputStream outputStream ) throws IOException{
		writeInt( outputStream, protocolNumber );
		writeInt( outputStream, totalChunks );
		writeInt( outputStream, chunkIndex );
		writeInt( outputStream, chunkLength );
		writeInt( outputStream, compressedLength );
	}
	
}
