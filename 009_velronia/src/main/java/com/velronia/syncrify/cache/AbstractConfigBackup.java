package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Common logic for zipping a folder's files into an "archives" subfolder. Subclasses provide
 * the source folder and the filter that selects the files.
 */
public abstract class AbstractConfigBackup {	

	/**
	 * Zips the files accepted by <code>createFilter</code> from the folder returned by <code>getConfigDir</code>
	 * into its "archives" subfolder. An existing archive is replaced only when it is older than a day.
	 */
	public final void backup(){
		File source = getConfigDir();
		
		File archive = new File( source, "archives" );
		// The archive folder sits inside the source; the filter decides whether it is excluded
		// from the zip.
		if ( !archive.exists() ) archive.mkdirs();		
		
		// One archive per weekday name, so at most seven are kept and each is overwritten a week
		// later.
		File targetZip = new File( archive.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + GenericUtils.getDayOfWeekName() + ".zip" );			
		boolean logChange = false;

		//Action to be taken if the file does not exist. We create one
		if ( !targetZip.exists() ) {
			logChange = true;

		//Action to be taken if the file is older than 1 day. If the file is older than a day, we will generate a new one
		}else if ( ( targetZip.lastModified() < System.currentTimeMillis() - ( 24 * 60 * 60 * 1000))) {
			logChange = true;
		}

		
		if ( logChange ) {
			try {
				ZipArchiver.zipDirectoryFiltered( source.getAbsolutePath(), targetZip.getAbsolutePath(), createFilter());
			}
			catch (Exception ex) {
				LoggingFW.log( LoggingFW.ERROR, this, "Unable to backup config folder. " + ex.getMessage() );
			}
		}
	}
	
	/**
	 * The implementing class must return a filter, based on which the backup will match the files. 
	 * <br><strong>Example:</strong>
	 * <pre>
	 * class SMTPFilter implements FilenameFilter{           
	 *	     public boolean accept( File folder, String filename ) {       
     *	         return filename.equals( "smtp.txt" );          
     *	     }                                                                 
	 * }
	 * </pre>
	 * 
	 * @return		A FilenameFilter that will restrict the content backup
	 */
	protected abstract FilenameFilter createFilter();
	
	/**
	 * Returns the source folder for the backup.
	 * 
	 * @return		The Java.io.File instance that will provide the source path
	 */
	protected abstract File getConfigDir();
}
