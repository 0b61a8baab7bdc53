package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import errors.SyncException;
import com.velronia.crypto.FileUtils;
import util.Tokenizer;

/**
 * Represents a Line/File status. The following fields are tokenized from the line
 *   Last Modified
 *   Size
 *   Path
 * 
 */
public class FileStatus {

	// Set when this file status represents an error
	private boolean error= false;
	
	private String path;
	private long size;
	private long lastModified;	
	
	public FileStatus()
	{		
	}
	
	public FileStatus(String line) throws SyncException
	{
		parseLine(line);
	}
	
	public FileStatus(boolean error)
	{
		// Always sets error to true, whatever argument is passed.
		this.error = true;
	}
	
	/**
	 * Compares underlying file with the information in this entity.
	 * @param file
	 * @return
	 */
	public final boolean matchesLocalFile(File file, int timeOffsetForBackupRun){
		if (!file.exists()) return false;
		
		// The tolerance in milliseconds defaults to 4000. A non-numeric system property throws
		// NumberFormatException.
		int padding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));		
		// The server time is shifted by the run's offset before comparing. Example: a server time
		// of 10000 with offset 0 matches local times from 6001 to 13999.
		boolean dateMatchesWithinPadding = Math.abs(file.lastModified() - (lastModified+timeOffsetForBackupRun)) < padding;
		
		if ((file.length() == size) && (dateMatchesWithinPadding)) return true;
		return false;
	}

	public final String getFileName(){
		File file = new File(path);
		return file.getName();
	}
	
	public final String getPath() {
		return path;
	}
	
	
	public final long getSize() {
		return size;
	}
	
	
	public final long getLastModified() {
		return lastModified;
	}
	
	public final boolean isFolder() {
		// A size of -1 marks a folder.
		if (size == -1) return true;
		return false;
	}
	
	/**
	 * Parses the supplied line and populates lastModified, size, path variables
	 * @param line String containing Line/FileStatus information

	 * @throws SyncException  
	 */
	protected final void parseLine(String line) throws SyncException{
		Tokenizer tok = new Tokenizer(line, "|");
		try {
			lastModified = FileUtils.parseLeadingLong(tok.getToken(0));
			size = FileUtils.parseLeadingLong(tok.getToken(1));
		} catch (VelroniaException e) {
			throw new SyncException("Invalid line: " + line + ". " + e.getMessage());
		}
		// Everything after the second separator is the path, so a path that itself contains "|"
		// stays intact.
		this.path = tok.getTextAfter(1);
	}
	
	public final boolean hasError() {
		return error;
	}
}
