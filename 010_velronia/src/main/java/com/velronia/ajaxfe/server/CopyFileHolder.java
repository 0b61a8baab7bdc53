/*
 * Holds a cut or copy selection on the server: the source files added one at a time, whether the
 * operation copies, and its creation time, with two text forms of the file names.
 */
package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFileHolder {
	private long creationDate;
	private List sourceFiles;
	private boolean forCopy;
	
	public CopyFileHolder(boolean forCopy) {
		this.forCopy = forCopy;
		// Milliseconds since the epoch, taken once at construction.
		creationDate = System.currentTimeMillis();
		sourceFiles = new ArrayList();
	}
	
	public void addASourceFile(File file) {
		sourceFiles.add(file);
	}
	
	public long getCreationDate() { return creationDate; }
	/**
	 * Returns the holder's own list of File objects, not names; changes made through it change the
	 * holder.
	 */
	public List getSourceFileNames() { return sourceFiles; }
	public String getSourceFileNamesOnePerLine() { 
		StringBuffer sb = new StringBuffer();
		// Names are joined by CRLF with no trailing separator; an empty list gives an empty
		// string.
		for(int i=0; i<sourceFiles.size(); i++) 
			if(i==0)
				sb.append(((File)sourceFiles.get(i)).getName());
			else
				sb.append("\r\n").append(((File)sourceFiles.get(i)).getName());
		return sb.toString();
	}
	
	public boolean isForCopy() { return forCopy; }
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<sourceFiles.size(); i++) 
			if(i==0)
				sb.append(((File)sourceFiles.get(i)).getName());
			else
				sb.append(", ").append(((File)sourceFiles.get(i)).getName());
		return sb.toString();
	}
}
