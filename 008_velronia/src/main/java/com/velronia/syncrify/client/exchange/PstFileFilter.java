package com.velronia.syncrify.client.exchange;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;

/**
 * File name filter that accepts the selected files in the shared folder.
 * The restore dialog installs it on the ExchangePlugin.
 * 
 */
public final class PstFileFilter implements FilenameFilter { 

	private Set fileNames;
	private File folder;

	public PstFileFilter( File folder, Set fileNames) {
		this.folder = folder;
		this.fileNames = fileNames;
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public final boolean accept(File file, String name) {
		
		// Files with the right names in any other directory are rejected.
		if (( file.equals( folder)) && fileNames.contains(name)){
			return true;
		}
		return false;
	}

	/**
	 * Renames every file with the source extension that is not selected, so that the unselected
	 * files stop matching .pst. Pass true before the restore and false afterwards to undo it.
	 * Always returns 0.
	 */
	public final int swapExtensions( boolean forward) {
		String fromExtension =  forward ? ".pst" : ".PeeEsT";
		String toExtension =  forward ? ".PeeEsT" : ".pst";
		
		FileNameFilter pff = new FileNameFilter();
		pff.addInclude( fromExtension);
		// A null result, meaning the folder is missing or unreadable, renames nothing.
		File[] list = folder.listFiles( pff);
		String newName;
		File newFileObj;
		if ( list == null) {
			return 0;
		} else {
			for ( File f : list) {
				// Selected files keep their extension; only the others are renamed.
				if ( !fileNames.contains( f.getName())) {
					// Replace everything after the last dot with the new extension
					String name = f.getName();
					int dot = name.lastIndexOf('.');
					// For example, the name a.b.pst with forward set becomes a.b.PeeEsT.
					newName = dot == -1 ? name : name.substring(0, dot) + toExtension;
					newFileObj = new File( folder, newName);
					// A failed rename is logged and skipped; the remaining files are still
					// processed.
					if ( !f.renameTo( newFileObj)) {
						ActivityLog.log( ActivityLog.ERROR, this, "Unable to rename " + f.getName() + " to " + newFileObj.getName());
					}
				}
			}
		}
		
		return 0;
	}
}
