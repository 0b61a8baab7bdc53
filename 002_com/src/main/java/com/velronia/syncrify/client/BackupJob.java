package com.velronia.syncrify.client;

import network.FileNameUtil;
import com.velronia.crypto.FileUtils;
import java.io.File;
import java.util.Objects;

/**
 * Equality compares included file name, server path and filter only; the two flags are ignored.
 */
public final class BackupJob implements Comparable{
	
	private String 
		includedFileName, //this is the original entry of include
		serverPath, 
		selectionFilter;
	
	private boolean 
		skipVss,
		pluginsOnly,
		temporary,
		recursive,
		mandatory,
		readonly,
		dynamic,
		sharedProject;
	
	/**
	 * All strings start as "". equals calls equals on each field, so none may be null.
	 */
	public BackupJob() {
		serverPath = "";
		selectionFilter = "";
		includedFileName = "";
	}
	
	public BackupJob( String includedFileName, String serverPath, String selectionFilter ) {
		this.includedFileName = includedFileName;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter;
	}

	@Override
	public final boolean equals(Object other) {
		if ( other instanceof BackupJob ) {
			BackupJob job2 = (BackupJob) other;
			if ( !job2.includedFileName.equals(includedFileName))
				return false;
			if ( !job2.serverPath.equals(serverPath))
				return false;
			if ( !job2.selectionFilter.equals(selectionFilter))
				return false;
			return true;
		}
		return false;
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(includedFileName, serverPath, selectionFilter);
	}
	
	public final String describe() {
		return includedFileName + ", SP = " + serverPath+", Filter = "+selectionFilter;
	}
	
	/**
	 * The included file name is the parent directory of the result.
	 */
	public final File resolveFile( String modifiedPathString) {
		return new File(includedFileName, modifiedPathString );
	}
	
	
	public final String getPath() {
		return includedFileName;
	}
		
	/**
	 * Given a file, returns its path with reference to the prefix (or root folder)
	 * @param aFile
	 * @return <BR>"" if file object exactly equals to prefix 
	 * <BR>A string if file object starts with the prefix, for the rest of the length
	 * <BR>null if the file object does not start with the prefix
	 */
	public final String getRelativeFileName( final File aFile ) {
		// With prefix "/data", "/data/a/b" gives "a/b" and "/data" gives "". With prefix "/data/",
		// "/data/a/b" also gives "a/b".
		String thisPrefix = includedFileName;
		String fileName = aFile.getAbsolutePath();

		// Normalize both paths before comparing
		thisPrefix = FileNameUtil.normalizePath(thisPrefix);
		fileName = FileNameUtil.normalizePath(fileName);

		if ( fileName.startsWith (thisPrefix)) {
			if ( fileName.equals(thisPrefix) ) {
				return "";
			}
			// A prefix that already ends in a separator has no separator to skip.
			if ( thisPrefix.endsWith( FileUtils.fileSeparator )) {
				return fileName.substring(thisPrefix.length());
			}
			if ( fileName.startsWith( FileUtils.fileSeparator, thisPrefix.length() )) {
				return fileName.substring(thisPrefix.length() + 1);
			}
		}
		return null;
	}

	public String getSelectionFilter() {
		return selectionFilter;
	}

	public String getSelectionFilterValue() {
		return selectionFilter == null ? "" : selectionFilter;
	}

	public String getServerPath() {
		return serverPath;
	}
	
	public boolean isPluginsOnly() {
		return pluginsOnly;
	}
	public boolean isSkipVss() {
		return skipVss;
	}

	public void setPluginBased(boolean pluginsOnly) {
		this.pluginsOnly = pluginsOnly;
	}
	public void setPath(String includedFileName) {
		this.includedFileName = includedFileName;
	}	
	public void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}	
	
	public void setSkipVss(boolean skipVss) {
		this.skipVss = skipVss;
	}

	/** A temporary job exists only for one run, e.g. the dump folder of a database plug-in. */
	public boolean isTemporary() {
		return temporary;
	}
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/** A folder that the user may only restore from, not back up to (a read-only shared project). */
	public boolean isReadonly() {
		return readonly;
	}
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/** A dynamic folder is made from the server's shared projects on each load and never saved. */
	public boolean isDynamic() {
		return dynamic;
	}
	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
	public void setSharedProject(boolean sharedProject) {
		this.sharedProject = sharedProject;
	}

	/** True when the included entry is a single file rather than a folder. */
	public boolean isSingleFile() {
		return new File(includedFileName).isFile();
	}
	
	/**
	 * Ordering uses only the included file name and whether the server path is empty. The argument
	 * must be a BackupJob.
	 */
	@Override
	public int compareTo(Object obj ) {
		BackupJob b2 = (BackupJob) obj;
		
		// BackupJobs without a server path are prefixed with ZZZZZZ, ensuring they are sorted after the others.
		final String a, b;
		if ( serverPath != null && serverPath.length() != 0 ) {
			a = includedFileName;
		} else {
			a = "ZZZZZZ" + includedFileName ;
		}
		if ( b2.serverPath != null && b2.serverPath.length() != 0 ) {
			b = b2.includedFileName;
		} else {
			b = "ZZZZZZ" + b2.includedFileName;
		}
		return a.compareTo(b);
	}
}
