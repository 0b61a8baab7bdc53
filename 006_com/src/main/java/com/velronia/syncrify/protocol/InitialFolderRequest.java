package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.FilterParser;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ReportLine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class InitialFolderRequest extends ProtocolMessage {

	private int flags;
	private File rootFolder; 
	private String alias;
	private String displayName;
	private String rootPath;
	private String ownerName;
	private String filterSpec;
	private List excludedPaths = new ArrayList();

	private List errors = new ArrayList();
	
	public InitialFolderRequest(int protocol) {
		super(protocol, 0);
	}

	public final void addFlags(int newFlags) {
		this.flags = this.flags | newFlags;
	}
	
	// Paths to leave out of the file list
	public final void addExcludedPaths(Collection theExcludes) {
		if (theExcludes != null) {
			this.excludedPaths.addAll(theExcludes);
		}
	}	

	public final void setDisplayName(File root, String title) {

		if (title == null || title.length() == 0) {
			displayName = getDisplayName(null, root);			
		} else {
			displayName = title;
		}
	}

	public final List getErrors() {
		return this.errors;	
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 9;
	}
	
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		
		this.flags = readInt(in);
		this.alias = readString(in);
		this.rootPath = readString(in);
		this.ownerName = readString(in);
		this.displayName = readString(in);
		this.filterSpec = readString(in);
	}

	@Override
	protected final void setPayload(String options) {}
	
	public final void parseFileNumber(String rootPath) {
		this.rootPath = rootPath;
	}

	public final void setOwnerName(String owner) {
		this.ownerName = owner;
	}

	public final void setFilterSpec(String filterSpec) {
		this.filterSpec = filterSpec;
	}

	public final void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}
	
	public final void setAlias(String alias) {
		this.alias = alias;
	}
	
	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		writeInt(out, this.flags);
		writeString(out, this.alias);
		writeString(out, this.rootPath);
		writeString(out, this.ownerName);		
		writeString(out, this.displayName);		
		writeString(out, this.filterSpec);
		
		
		// At this point, we want to send back the list of all the files and folders
		// in the specified directory. That is recursively
		
		int offSet;
		if (CommonUtils.isRootDirectory(rootFolder)) {
			offSet = this.rootFolder.getAbsolutePath().length() - 1;
		} else {
			offSet = this.rootFolder.getAbsolutePath().length();
		}
	
		PatternFilenameFilter filter = null; 
		if (filterSpec != null && filterSpec.length() > 0) {
			filter = new FilterParser().buildFilter(filterSpec, 3);
		}

		writeEntries(offSet, out, this.rootFolder, filter);

		if (progressListener != null) {
			progressListener.onMessage("File list is ready to be sent to the server.");
		}

		ResponseHeader header;
		header = new ResponseHeader();
		header.setFileName("");
		header.setSequence(-1);
		header.setDate(0);
		header.writeTo(out);
	}

	private long entriesSent = 0;
	
	private void writeEntries(int offSet, OutputStream out, File folder, PatternFilenameFilter filter) {
		Logger2.log(10000, "InitialFolderRequestFromClient", "Handling " + folder.getAbsolutePath());
	    
		File[] children = (filter == null) ? folder.listFiles() : folder.listFiles(filter);
		if (children == null) {
			String msg = "Unable to get sub folders for " + folder.getAbsolutePath() + ". This path will be ignored."; 
			Logger2.log(20000, this, msg);
			
			ReportLine line = new ReportLine();
			line.setPath(msg);
			line.setStatus(6);
			line.setSize(0);
			errors.add(line);
			return;
		}
		for (int i = 0; i < children.length; i++) {
			if (excludedPaths.contains(children[i].getAbsolutePath())) {
				Logger2.log(10000, "InitialFolderRequestFromClient", "Excluding " + children[i].getAbsolutePath());				
				continue;
			}
			if (children[i].isDirectory()) {
				writeEntries(offSet, out, children[i], filter);
			} else {
				String th = children[i].getAbsolutePath(); 
				ResponseHeader header;
				header = new ResponseHeader();
				header.setFileName(th.substring(offSet+1));
				
				header.setSequence(children[i].length());

				long lastModified = children[i].lastModified();
				if (lastModified < 0) {
					lastModified = System.currentTimeMillis();
					children[i].setLastModified(lastModified);
					Logger2.log(30000, this, "File: " + children[i].getAbsolutePath() + " had an invalid last modified date.");
				}
				header.setDate(lastModified);
				header.writeTo(out);
				
				++entriesSent;
				if (entriesSent % 500 == 0) {
					if (progressListener != null) {
						
						// Tell the socket that we are sending data
						try {out.flush(); } 
						catch(IOException e) {
							Logger2.log(40000, this, "Wanted to flush file list. Error: " + e.getMessage()); 
						}
						
						String msg = Messages.getInstance().getFormatted("STS_GATHERING_FILE_LIST_FOUND", Long.valueOf(entriesSent));
						progressListener.onMessage(msg);
					}
				}
			}
		}
	}
}
