package com.velronia.syncrify.client;

/**
 * Represents a file identified by file name, path and checksum
 */
public final class FileEntry implements Comparable {

	private boolean flagged;
	private String name;
	private String path;
	private String checksum;

	public FileEntry() { }

	public FileEntry( String name, String path, String checksum ) {
		this.name 			= name;
		this.path 			= path;
		this.checksum 		= checksum;
	}

	public final boolean equals( Object obj ) {
		if ( obj instanceof FileEntry ) {
			FileEntry f = (FileEntry) obj;
			// All three fields must be non-null on the argument, or this throws
			// NullPointerException. hashCode is not overridden to match.
			if ( f.name.equals( name ) && f.path.equals( path ) && f.checksum.equals( checksum )) return true;
		}
		return false;
	}

	public final String getName() { return name; }
	public final String getChecksum() { return checksum; }
	public final String getPath() { return path; }

	
	
	public final boolean isFlagged() { return flagged; }
	/**
	 * The argument is ignored, so this always sets the flag to true.
	 */
	public final void markFlagged( boolean f ) { flagged = true; }

	
	public final void setName( String name ) { this.name = name; }
	public final void setChecksum( String checksum ) { this.checksum = checksum; }
	public final void setPath( String path ) { this.path = path; }

	
	/**
	 * Sort by name; entries without a path come after those with one
	 */
	public final int compareTo( Object o ) {
		
		FileEntry f1 = this;
		FileEntry f2 = (FileEntry) o;
		
		// The "ZZZZZZ" prefix sorts entries with a null or empty path after most named entries.
		// Ties fall back to the name.
		String str1 = f1.path == null || f1.path.length() == 0 ? "ZZZZZZ" + f1.name : f1.name;
		String str2 = f2.path == null || f2.path.length() == 0 ? "ZZZZZZ" + f2.name : f2.name;
		
		return str1.compareTo( str2 );
	}
}
