package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.exceptions.ArchiveException;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TokenList;

/**
 * Modified time, size and path of a file, parsed from a status line.
 */

public class FileStatus {

	private String path;
	private long modifiedTime;
	private long size;

	public FileStatus() {}
	
	public FileStatus( String line ) throws ArchiveException {
		parseLine( line );
	}
	
	
	public final String getPath() { return path; }

	public final String getFileName() {
		File f = new File( path );
		return f.getName();
	}
	
	public final long getSize() { return size; }
	public final long getModifiedTime() { return modifiedTime; }

	/**
	 * A file matches if it exists, its size is equal and its last modified time differs from the recorded 
	 * time plus the given delta by less than the padding set in the system property 
	 * syncrify.fileDateCompPadding (4000 ms by default).
	 */
	public final boolean matchesFile( File f, int timezoneDelta ) {

		if ( ! f.exists() ) return false;
		
		// A non-numeric property value throws NumberFormatException here.
		int padding = Integer.parseInt( System.getProperty( "syncrify.fileDateCompPadding", "4000" ));

		// The timezone delta is added to the recorded time before comparing, and the difference
		// must be strictly below the padding.
		boolean withinPadding = Math.abs( f.lastModified() - (modifiedTime + timezoneDelta)) < padding?true:false;
		return f.length() == size && withinPadding;
	}
	
	
	public final boolean isSizeUnknown() {
		if ( size == -1 ) return true;
		else return false;
	}

	
	/**
	 * Parse a line in the format:
	 * lastModifiedTime|size|path
	 */
	protected final void parseLine( String line ) throws ArchiveException {
		TokenList list = new TokenList( line, "|" );
		modifiedTime = GlobalUtils.parseLeadingLong( list.getValue( 0 ));
		size = GlobalUtils.parseLeadingLong( list.getValue( 1 ));
		// The path is joined from token 1, the same token that is parsed as the size.
		path = list.joinFrom( 1 );
	}
}
