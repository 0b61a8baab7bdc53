package com.velronia.syncrify.protocol;

import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.common.exceptions.ProtocolException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Listing of the files below a root directory.  The message carries the
 * option flags, target name, source path, destination path and display
 * name, followed by one record per file and a terminating record whose
 * size is -1.
 */
public final class DirectoryListing extends Message {
  /**
   * Must be set before write; writeFields uses it without a null check.
   */
  private File rootDirectory;
  /**
   * Holds absolute path strings, matched exactly against getAbsolutePath in writeTree. An excluded
   * directory drops its whole subtree.
   */
  private List exclusions = new ArrayList();
  private int flags;
 
  private String displayName;
  
  private String destPath;
  
  private String sourcePath;
  
  // Name of the target directory
  private String targetName;
  
  /**
   * Creates a new instance of the Message with all the defaults.
   */
  public DirectoryListing(int clientCode) {
  	super(clientCode, 0);
  }
  
  /**
    Adds the specified flags to the existing flags.
   */
  public final void addFlags(int flags) {
  	this.flags |= flags;
  }
  
  /**
    Adds the specified absolute paths to the exclusion list.
   */
  public final void addExclusions(Collection c) {
  	if (c != null) {
  		exclusions.addAll(c);
  	}
  }
  
  /**
    Sets the display name if not null or empty, otherwise calculates it
    based on the rootFile.
   */  
  public final void setDisplayName(File rootFile, String name) {
  	if (name == null || name.length() == 0) {
	  	// With no name given, a directory root yields its own name, and a plain file yields its
	  	// parent's name plus "/".
	  	this.displayName = getDisplayName(null, rootFile);
  	}
  	else {
  		this.displayName = name;
  	}
  }
  
  /**
   * Overwrites the from the parent class
   */
  protected final String getPrefix() {
    return "";
  }
  
  public final int getType() {
    return 9;
  }
  
  /**
   *  Populates the instance variables from the request.
   */
  protected final void readFields(final InputStream is) throws ProtocolException, IOException {
	// Only the five header fields are read here. The file records that writeFields appends stay in
	// the stream for the caller.
	flags = readInt(is);

	targetName = readString(is);
	sourcePath = readString(is);
	destPath   = readString(is);
	displayName   = readString(is);
  }

  /**
    Sets the source path
   */
  public final void setSourcePath(String path) {
  	this.sourcePath = path;
  }

  /**
    Sets the destination path
   */
  public final void setDestPath(String path) {
  	this.destPath = path;
  }
 
 /**
    Sets the root directory reference that will be used by the write method
    to get all the files in it.
  */
  public final void setRootDirectory(File rootDirectory) {
  	this.rootDirectory = rootDirectory;
  }

  /**
    Sets the target name
   */
  public final void setTargetName(String name) {
  	this.targetName = name;
  }

  /**
    Writes the header fields, then one record for each file below the
    root directory, and finally a terminating record.
   */
  protected final void writeFields(OutputStream os) throws IOException {

	writeInt(os, flags);
	writeString(os, this.targetName);
	writeString(os, this.sourcePath);
	writeString(os, this.destPath);
	writeString(os, this.displayName);
	
	// Length of the root path prefix stripped from every file path
	int deplen = 0;
	// For "/home/u", deplen is 7, and the +1 in writeTree skips the separator, so "/home/u/a.txt"
	// becomes "a.txt". A root path such as "/" already ends in the separator, so one less keeps
	// that +1 from cutting a character.
	if (FileUtils.isRoot(rootDirectory)) {
		deplen = rootDirectory.getAbsolutePath().length() - 1;
	}
	else {
		deplen = rootDirectory.getAbsolutePath().length();
	}
	
	writeTree(deplen, os, rootDirectory);

	// Write the last file entry to mark end of the file.
	FileRecord record = new FileRecord();
	// An empty path with size -1 marks the end. File.length never reports a negative size, so no
	// real file can be mistaken for it.
	record.setPath("");
	record.setSize(-1);
	record.setLastModified(0);
	record.write(os);
  }
  
  private void writeTree(int deplen, OutputStream os, File root) {
	  
	  ErrorLogger.log(10000, this, "Handing " + root.getAbsolutePath());
	  
	// Scan the root folder and write each file
	File[] files = root.listFiles();
	// listFiles gives null when the path is not a readable directory; nothing is written for it
	// then.
	if (files == null) {
		return;
	}
	
	for (int i = 0; i < files.length; i++) {
		
		if (this.exclusions.contains(files[i].getAbsolutePath())) {
			ErrorLogger.log(10000, 
				this, "Excluding " + files[i].getAbsolutePath()); 
			continue;
		}
		
		// Directories get no record of their own, so empty directories leave no trace in the
		// listing.
		if (files[i].isDirectory()) {
			// Write all the contents below the directory
			writeTree(deplen, os, files[i]);
		}
		else {
			FileRecord record = new FileRecord();

			String fname = files[i].getAbsolutePath();
			// Drops the root prefix and its separator, giving a path relative to the root
			// directory.
			String path = fname.substring(deplen + 1);
			
			// Path relative to the root directory
			record.setPath(path);
			record.setSize(files[i].length());
			record.setLastModified(files[i].lastModified());

			record.write(os);
		} 
	} 	
  }
}
