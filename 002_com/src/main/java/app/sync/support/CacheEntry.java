package app.sync.support;

import util.Tokenizer;

/**
 * A thin data class to hold the information stored in the cache for MD5.  
 */
public final class CacheEntry {
	
	/**
	 * Stored as one line: md5|size|lastModified|recordDate|fileName. toLine writes this format and
	 * parseLine reads it.
	 */
	private String md5Signature;
	private long lastModified;
	private long fileSize;
	private long recordDate;

	private String fileName;

	/**
	 * @return the md5Signature
	 */
	public final String getMd5Signature() { return md5Signature; }
	
	/**
	 * @param md5Signature the md5Signature to set
	 */
	public final void setMd5Signature( String md5Signature ) { this.md5Signature = md5Signature; }
	
	/**
	 * @return the lastModified
	 */
	public final long getLastModified() { return lastModified; }
	
	/**
	 * @param lastModified the lastModified to set
	 */
	public final void setLastModified( long lastModified ) { this.lastModified = lastModified; }
	
	/**
	 * @param recordDate the recordDate to set
	 */
	public final void setRecordDate( long recordDate ) { this.recordDate = recordDate; }
	
	/**
	 * @return the fileSize
	 */
	public final long getFileSize() { return fileSize; }
	
	/**
	 * @param fileSize the fileSize to set
	 */
	public final void setFileSize( long fileSize ) { this.fileSize = fileSize; }
	
	/**
	 * Parses the line and populates the fields based on the line's contents
	 * @param oneLine   The line of text to parse
	 * @return          True if the line parsed well. False if there was any problem parsing it
	 */
	public final boolean parseLine( String oneLine ) {
		Tokenizer linePieces = new Tokenizer( oneLine, "|" );
		// Exactly five pieces are required, in the order toLine writes them.
		if ( linePieces.size() != 5 ) {
			return false;	// Line does not conform to the form. Skip it
		} else {
			try {
				md5Signature = linePieces.get( 0 );
				// A non-numeric size, time or record date rejects the whole line.
				fileSize = Long.parseLong( linePieces.get( 1 ) );
				lastModified = Long.parseLong( linePieces.get( 2 ) );
				recordDate = Long.parseLong( linePieces.get( 3 ) );
				fileName = linePieces.get( 4 ); // File name is the last part
			} catch ( Exception e ) {
				// Not logged; a line that fails to parse is treated as not cached
				return false;
			}
		}
		return true;
	}
	
	public final String toLine(){
		// Example: "ab12|20971520|5000|6000|big.iso". The file name comes last.
		return md5Signature +
             "|" +
             fileSize +
             "|" +
             lastModified +
             "|" +
             recordDate +
             "|" +
             fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public final void setFileName( String fileName ) { this.fileName = fileName; }

	
	/**
	 * @return the fileName
	 */
	public final String getFileName() { return fileName; }

}
