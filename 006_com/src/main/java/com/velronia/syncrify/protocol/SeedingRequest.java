/*
 * Sends a seeding message: four identifying strings, then a recursive listing of every file under
 * rootFolder. Each file goes out as a ResponseHeader with its path relative to rootFolder, its
 * length and its modification time. A header with an empty name, sequence -1 and date 0 closes the
 * list. readBody reads back only the four strings, in the order writeBody writes them; the setters
 * and setDisplayName fill the fields beforehand, and rootFolder must be set before writeBody runs.
 */
package com.velronia.syncrify.protocol;

import com.velronia.a.error.ErrorCodeException;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SeedingRequest extends ProtocolMessage {

	private String clientId;
	
	private String alias;
	
	private String rootPath;
	
	private File rootFolder;
	
	private List excludedPaths = new ArrayList();
	
	private String displayName;
	
	/**
	 * The argument goes to the base class as its first value, with 0 as the second.
	 */
	public SeedingRequest(int protocol) {
		super(protocol, 0);  
	}

	/**
	 * A null or empty name falls back to getDisplayName(null, root).
	 */
	public final void setDisplayName(File root, String displayName) {

		if (displayName == null || displayName.length() == 0) {
			this.displayName = getDisplayName(null, root);			
		} else {
			this.displayName = displayName;
		}
	}

	@Override
	protected final String getOptions() {
		return "";
	}
	
	@Override
	public final int getProtocolNumber() {
		return 15;
	}

	@Override
	protected final void readBody(InputStream in) throws ErrorCodeException, IOException {

		this.clientId= readString(in); 
		this.alias = readString(in);
		this.rootPath = readString(in);
		this.displayName = readString(in);
	}

	@Override
	protected final void setOptions(String options) {
		
	}

	/**
	 * Stores the given value as the alias, the second string of the body.
	 */
	public final void parseFileNumber(String owner) {
		this.alias = owner;
	}

	public final void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public final void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	protected final void writeBody(OutputStream out) throws IOException {

		writeString(out, this.clientId);
		writeString(out, this.alias);
		writeString(out, this.rootPath);		
		writeString(out, this.displayName);		
		
		// At this point, we want to send back the list of all the files and folders
		// in the specified directory. That is recursively
		
		int offSet;
		// Root paths end in a separator, so the offset is one shorter; either way
		// substring(offSet+1) strips the root and its separator, e.g. "/srv/d" (length 6) turns
		// "/srv/d/x.bin" into "x.bin".
		if (CommonUtils.isRootDirectory(rootFolder)) {
			offSet = this.rootFolder.getAbsolutePath().length() - 1;
		} else {
			offSet = this.rootFolder.getAbsolutePath().length();
		}
		writeEntries(offSet, out, this.rootFolder);
		
		ResponseHeader header;
		header = new ResponseHeader();
		header.setFileName("");
		header.setSequence(-1);
		header.setDate(0);
		header.writeTo(out);
		
	}

	private void writeEntries(int offSet, OutputStream out, File folder) {

		Logger2.log(10000, "SeedingRequest", "Handing " + folder.getAbsolutePath());
	    
		File[] children = folder.listFiles();
		// An unlistable folder is only logged and skipped; the walk continues with its siblings.
		if (children == null) {
			Logger2.log(20000, this, "Ignore files/folders in " + folder.getAbsolutePath());			
		} else {
			for (int i = 0; i < children.length; i++) {
				if (excludedPaths.contains(children[i].getAbsolutePath())) {
					Logger2.log(10000, "SeedingRequest", "Excluding " + children[i].getAbsolutePath());				
					continue;
				}
				
				// Folders are walked but not listed; only files produce headers, and their
				// timestamp is sent unchanged even when negative.
				if (children[i].isDirectory()) {
					writeEntries(offSet, out, children[i]);
				} else {
					String th = children[i].getAbsolutePath(); 
					ResponseHeader header;
					header = new ResponseHeader();
					header.setFileName(th.substring(offSet+1));
					header.setSequence(children[i].length());
					header.setDate(children[i].lastModified());
					header.writeTo(out);
				}
			}
		}

	}
	
}
