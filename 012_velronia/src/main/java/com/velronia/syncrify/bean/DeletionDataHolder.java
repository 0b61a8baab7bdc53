/*
 * Holds one deleted file or folder kept for a set number of days. Records round-trip as a line
 * "insertionDate|days|lastModified|path", written by writeToStream and parsed by readFromLine.
 * fileSize is not part of that line and must be set separately; a negative size marks a directory,
 * and its magnitude is the size.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FormatUtil;
import util.Tokenizer;

import java.io.PrintWriter;

/**
 * This class hold information of a deleted file or path, recorded for deletion retention.
 */
public class DeletionDataHolder {
	private String 	absolutePath;
	private long 	fileSize;
	private long 	insertionDate;
	private long 	lastModified;
	private int 	numberOfDaysToRetain;

	public DeletionDataHolder() { }
	
	/**
	 * insertionDate is stamped with the current clock; the path is kept as given.
	 */
	public DeletionDataHolder( int days, long lm, String absolutePath ) {
		insertionDate 		= System.currentTimeMillis();
		numberOfDaysToRetain= days;
		lastModified 		= lm;
		this.absolutePath	= absolutePath;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}
	
	/**
	 * Return for disply purpose. StartAtMarker determines where exactly to trim.
	 */
	public String getAbsolutePathTrimed( String startAtMarker ) {
		if ( absolutePath == null ) {
			return null;
		}
		// Skips the marker plus one following character. For "/data/repo/user/a.txt" and marker
		// "repo", pos is 6 and substring(11) gives "user/a.txt". A marker at position 0 or absent,
		// or with nothing after it, returns the full path.
		int pos = absolutePath.indexOf( startAtMarker );
		if ( pos > 0 && absolutePath.length() > pos + startAtMarker.length() + 1 ) {
			return absolutePath.substring( pos + startAtMarker.length() + 1 );
		}
		return absolutePath;
	}
	
	public String getDeletionDateAsString() {
		// The 24L keeps the arithmetic in long: 30 days adds 2,592,000,000 ms, which is beyond int
		// range.
		return FormatUtil.formatDateTime( insertionDate + ( numberOfDaysToRetain * 24L * 60 * 60 * 1000 ));
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public String getFileSizeAsString() {
		if ( fileSize < 0 ) {
			// The sign is dropped before formatting, and a bold Directory label is appended.
			return FormatUtil.formatSize( -fileSize ) + " (" + FormatUtil.formatSizeInBytes( -fileSize ) + ") <b>Directory</b>";
		}
		return FormatUtil.formatSize( fileSize ) + " (" + FormatUtil.formatSizeInBytes( fileSize ) + ")";
	}
	
	public long getInsertionDate() {
		return insertionDate;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public int getNumberOfDaysToRetain() {
		return numberOfDaysToRetain;
	}

	public String getUniqueIdentifier() {
		if ( absolutePath == null ) {
			return "";
		}
		// The key joins the hex MD5 of the path and String.hashCode with "_"; a null path yields
		// "".
		return FileCipher.toHex( FileCipher.md5BytesOf( absolutePath.toString() )) + "_" + absolutePath.hashCode();
	}
	
	/**
	 * We encode this in fileSize since fileSize is negative for directories
	 */
	public boolean isDirectory() {
		if ( fileSize < 0 ) {
			return true;
		}
		return false;
	}
	
	public void readFromLine( String line ) throws InvalidInputException {
		Tokenizer tk = new Tokenizer( line, "|" );
		// Fewer than four '|'-separated tokens is rejected. A bad number becomes
		// InvalidInputException quoting the line, and any fields parsed before it stay changed.
		if ( tk.countTokens() < 4 ) {
			throw new InvalidInputException( "Number of tokens are not enough in DeletionFileList." );
		}
		try {
			insertionDate 		= Long.parseLong( tk.getToken(0) );
			numberOfDaysToRetain= Integer.parseInt( tk.getToken(1) );
			lastModified 		= Long.parseLong( tk.getToken(2) );
			absolutePath		= tk.getRemainder(2);
		} catch ( NumberFormatException e ) {
			throw new InvalidInputException( "Line: " + line + " is not in expected format.");
		}
	}
	
	public void setAbsolutePath( String path ) {
		absolutePath = path;
	}
	
	public void setFileSize( long size ) {
		fileSize = size;
	}
	
	public void setInsertionDate(long insertionDate) {
		this.insertionDate = insertionDate;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setNumberOfDaysToRetain(int numberOfDaysToRetain) {
		this.numberOfDaysToRetain = numberOfDaysToRetain;
	}
	
	/**
	 * The field order must match readFromLine; fileSize is not written.
	 */
	public void writeToStream( PrintWriter pw ) {
		StringBuilder sb = new StringBuilder();
		sb.append( insertionDate );
		sb.append( "|"); 
		sb.append( numberOfDaysToRetain ); 
		sb.append( "|");
		sb.append( lastModified );
		sb.append( "|");
		sb.append( absolutePath );
		pw.println( sb.toString() );
	}
}
