package app.sync.support;

import java.io.File;
import network.FileNameUtil;

/**
 * A client side cleanup tool, that can be used to remove leftover files carrying an unwanted extension.
 */
public final class FileCleanupUtil {
	
	/**
	 * Removes the file from the disk if it carries the given extension and the file without that extension exists.
	 * @param aBrokenFile     A file object which might be a leftover file because of its file name
	 * @param deltaExtension  The unwanted extension
	 * @param saveToFolder    If this is a directory, then the bad file is moved to it before the delete
	 * @return boolean        True if the file matched and the delete was attempted. False otherwise.
	 */
	public final static boolean removeRedundantFile( File aBrokenFile, final String deltaExtension, final File saveToFolder ) {
		
		// Example: "report.doc.delta" with extension ".delta" is removed only if "report.doc"
		// exists beside it.
		if ( aBrokenFile == null ) return false;
		
		// Determine the name of the original file
		if ( !aBrokenFile.getName().endsWith( deltaExtension ) ) return false;
		final int lastIndex = aBrokenFile.getName().indexOf( deltaExtension );
		if ( lastIndex < 0 ) return false;
		final String originalFileName = aBrokenFile.getName().substring( 0, lastIndex );
		final File originalFile = new File( aBrokenFile.getParentFile(), originalFileName );
		if ( ! originalFile.exists() ) return false;
		
		// Determine where to put it	
		if ( saveToFolder.isDirectory() ) {
			// Move the broken file to saveToFolder
			File newLocation = new File( saveToFolder, aBrokenFile.getName() );
			// saveToFolder must not be null. The move happens only when it is an existing
			// directory.
			FileNameUtil.getFileOperations().moveFile( aBrokenFile, newLocation );
			
		}
		// Runs whether or not a move happened, and its result is not checked. True means only that
		// the delete was attempted.
		aBrokenFile.delete();
		
		return true;
	}
}
