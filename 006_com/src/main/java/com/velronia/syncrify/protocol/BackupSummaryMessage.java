/*
 * Carries the end-of-backup summary from client to server. On the client, setters fill the totals
 * and the summary zip, and writePayload sends the totals, the error count and a length-prefixed
 * copy of the zip. On the server, readPayload reads them back in that order and stores the zip in
 * a temp file, but only when the length is positive and below 50 MiB. The zip is extracted next to
 * the temp file only if entriesStayInside accepts every entry. processSummaryFiles then hands each
 * extracted file to ClientBackupLogger and deletes it, and the temp zip itself is deleted
 * afterwards.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.syncrify.backupsupport.ClientBackupLogger;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Transfers a zipped backup summary from the client. The server unzips it next
 * to the temporary zip file and archives each extracted file.
 */
public class BackupSummaryMessage extends ProtocolMessage{

	/**
	 * Totals and error count as set on the client or read on the server; errorCount is -1 when the
	 * client version is below 626.
	 */
	private long				totalBytes;
	private long				fileCount;
	private int 				errorCount;
	private File 				summaryFile;
	
	public BackupSummaryMessage( int jobNumberFromURL, long syncToken ){
		super( jobNumberFromURL, syncToken );
	}
	
	@Override
	protected final String getExtraInfo(){
		return "";
	}
	
	@Override
	public int getOperationCode(){
		return 25;
	}

	/**
	 * Resolves each entry name under dir and canonicalizes it, so "../" segments are removed
	 * before the prefix test. For example, with dir /tmp the entry "../etc/a" becomes /etc/a,
	 * which does not start with "/tmp/", so the method returns false. Adding the separator to the
	 * base keeps /tmp2/x from passing as inside /tmp. The ZipFile is closed in the finally block
	 * even on an early false.
	 */
	private static boolean entriesStayInside( File zip, File dir ) throws IOException{
		String dirPath	= dir.getCanonicalPath();
		String base		= dirPath.endsWith( File.separator ) ? dirPath : dirPath + File.separator;
		ZipFile zipFile	= new ZipFile( zip );
		try{
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while( entries.hasMoreElements() ){
				String target = new File( dir, entries.nextElement().getName() ).getCanonicalPath();
				if( ! target.startsWith( base ) && ! target.equals( dirPath ) ){
					return false;
				}
			}
		}finally{
			zipFile.close();
		}
		return true;
	}

	/**
	 * Returns without archiving or deleting anything when the job is unknown. A count other than
	 * one is only logged; every listed file is still archived with the current time and then
	 * deleted.
	 */
	protected void processSummaryFiles( List<String> unzippedFiles ){
		JobStatistics s = JobRegistry.getInstance().getJob( jobNumber );
		if( s == null ){
			return;
		}
		if( unzippedFiles.size() != 1 ){
			Logger2.log( Logger2.WARN, this, "Summary file is not one. Total files: " + unzippedFiles.size() );
		}
		
		for( int i=0; i<unzippedFiles.size(); i++ ){
			File file = new File( unzippedFiles.get( i ) );
			ClientBackupLogger.getInstance().archiveLog( file, null, null, System.currentTimeMillis() );
			file.delete();
		}
	}
	
	@Override
	protected void readPayload( InputStream inputStream ) throws VelroniaException, IOException{
		// Read order must match writePayload: total bytes, file count, error count (from version
		// 626), summary length, then the summary bytes.
		this.totalBytes	= readLong( inputStream );
		this.fileCount 		= readLong( inputStream );
		if( clientVersion >= 626 ) {
			this.errorCount			= readInt( inputStream );
		}else{
			this.errorCount = -1;
		}

		Logger2.log( Logger2.DEBUG, "BackupSummaryRequest", "Total errors on client: " + errorCount );
		
		long length				= readLong( inputStream );
		Logger2.log( Logger2.DEBUG, "BackupSummaryRequest", "Length of summary file: " + length );
		
		JobStatistics s = JobRegistry.getInstance().getJob( jobNumber );
		// The operation-code test lets a subclass that overrides getOperationCode skip this
		// warning; here it is always 25. A missing job only logs, and reading continues.
		if( s == null && this.getOperationCode() == 25 ){
			Logger2.log( Logger2.WARN, this, "Unable to locate job: " + jobNumber );
		}
		
		FileOutputStream 					fileOutputStream 	= null;
		BufferedOutputStream 				outputStream 		= null;
		
		// A length of zero or less means no summary bytes follow, so no temp file is created.
		if( length > 0 ){
			this.summaryFile 	= File.createTempFile("rsum", ".zip" );
			// 50 * 1024 * 1024 = 52,428,800 bytes.
			final int			maxSize				= (int)( (long)( 50 * 1024 * 1024 ));	// Larger summaries are not read
			fileOutputStream 	= new FileOutputStream( summaryFile );
			outputStream 		= new BufferedOutputStream( fileOutputStream );
			
			// Strictly less than, so a summary of exactly 52,428,800 bytes is not copied or
			// extracted.
			if( length < maxSize ){
				copyStream( inputStream, outputStream, (int) length, 0 );
				
				// Both streams are closed before the zip is opened, so the buffered bytes reach
				// the file first.
				outputStream.close();
				fileOutputStream.close();
			
				// The temp zip's parent, the default temp directory, is both the directory checked
				// and the extraction target.
				if( entriesStayInside( summaryFile, summaryFile.getParentFile() ) ){
					List<String> unzippedFiles	= new ArrayList<String>();
					ZipArchiver.unzip( summaryFile.getAbsolutePath(), summaryFile.getParentFile().getAbsolutePath() + CommonUtils.FILE_SEPARATOR, null, unzippedFiles );
					processSummaryFiles( unzippedFiles );
				}else{
					Logger2.log( Logger2.ERROR, this, "Summary file contains entries outside of " + summaryFile.getParentFile().getAbsolutePath() + ". It will not be extracted." );
				}
			}
			// The temp zip is deleted whether or not it was extracted.
			summaryFile.delete();
		}else{
			Logger2.log( Logger2.DEBUG, "BackupSummaryRequest", "Size of summary file is 0" );
		}
	}
	
	@Override
	protected final void setPayload( String options ){
	}
	
	public final void setTotalBytes( long totalBytes ){
		this.totalBytes = totalBytes;
	}
	
	public final void setFileCount( long fileCount ){
		this.fileCount = fileCount;
	}
	
	public final void setSummaryFile( File summaryFile ){
		this.summaryFile = summaryFile;
	}
	
	@Override 
	protected void writePayload( OutputStream outputStream ) throws IOException{
		
		writeLong( outputStream, totalBytes );
		writeLong( outputStream, fileCount );
		// The error count is always written; readPayload reads it only for version 626 or higher.
		writeInt( outputStream, errorCount );
		
		// A summary is sent only when files were counted and a file is set; otherwise length 0 is
		// written, which readPayload treats as no summary.
		if( fileCount != 0 && summaryFile != null ){
			if( ! summaryFile.exists() ){
				writeLong( outputStream, 0 );
				Logger2.log( Logger2.ERROR, this, "Summary file " + summaryFile.getAbsolutePath() + " is not found. Won't be sent to the server." );
				return;
			}
			// The length is written first so the reader knows how many bytes to copy; a failure
			// during the copy is logged, not thrown.
			writeLong( outputStream, summaryFile.length() );
			try {
				Logger2.log( Logger2.DEBUG, "BackupSummaryRequest", "Length of summary file: " + summaryFile.length() + " bytes." );
				CommonUtils.copyFileBytes( summaryFile, outputStream );
			} catch (IOException e) {
				Logger2.log( Logger2.ERROR, this, "Unable to write entire summary file. " + e.getMessage() );
			}
		}else{
			writeLong( outputStream, 0 );
		}
	}

	public final void setErrorCount( int errorCount ){
		this.errorCount = errorCount;
	}
	
}
