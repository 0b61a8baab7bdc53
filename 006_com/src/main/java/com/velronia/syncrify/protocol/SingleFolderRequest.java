/*
 * Lists the direct children of one folder, parentPath joined with folderName, without recursion.
 * writePayload sends nine header fields, then one ResponseHeader per child: sequence -2 for a
 * directory, the length for a regular file, and nothing for anything else; an empty-named header
 * with sequence -1 and date 0 closes the list. After setPathMapper, the folder path is translated
 * before listing, and each child's length and date come from its translateKey form. The name,
 * exclusion check and cache entry use the listed child. An optional FolderCache gets each written
 * entry and writes its cache file once the listing succeeds; readPayload reads back the nine
 * header fields.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.FilterParser;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.FolderCache;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ReportLine;
import com.velronia.syncrify.client.TextTranslator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SingleFolderRequest extends ProtocolMessage {

	private int flags; 
	/**
	 * Count sent on the wire, set by setFileCount; fileCount below is what writePayload actually
	 * counted.
	 */
	private int declaredFileCount;
	private String folderName;
	private String password;
	private String serverPath;
	private String parentPath;
	private String profileName;
	private String userId;
	private String filterSpec;

	// Path mapper used to translate local paths
	private boolean mapped = false;		
	private TextTranslator pathMapper = null;
	
	private List errors = new ArrayList();
	
	private List excludedPaths = new ArrayList();
	private FolderCache listener = null;
	/**
	 * Regular files written by the latest writePayload; returned by getFileCount.
	 */
	private int fileCount;
		
	public SingleFolderRequest(int jobNumber) {
		super(jobNumber, 0);  
	}

	public final void addFlags(int flag) {
		this.flags = this.flags | flag;
	}
	
	public final int getFileCount() {
		return this.fileCount;
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 22;
	}
	
	public final String getFolderName() {
		return this.folderName;
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		// Same nine fields in the same order as writePayload writes them.
		this.flags = readInt(in);
		this.declaredFileCount = readInt(in);
		this.userId = readString(in);
		this.password = readString(in);
		this.profileName = readString(in);
		this.serverPath = readString(in);		
		this.folderName = readString(in);
		this.parentPath = readString(in);
		this.filterSpec = readString(in);
	}

	/**
	 * Sets the count that is sent, not the one getFileCount returns.
	 */
	public final void setFileCount(int fileCount) {
		this.declaredFileCount = fileCount;
	}
	
	/**
	 * Keeps a reference to the caller's list; null turns exclusion off, since the check below
	 * tests for null.
	 */
	public final void setExcludedPaths(List excludedPaths) {
		this.excludedPaths = excludedPaths;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	
	public final void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public final void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
	
	@Override
	protected final void setPayload(String options) {}
		
	public final void setPathMapper(TextTranslator trans) {
		this.pathMapper = trans;
		this.mapped = true;
	}
	
	public final void setFilterSpec(String filterSpec) {
		this.filterSpec = filterSpec;
	}
	
	public final void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}
	
	public final void setUserId(String userId) {
		this.userId = userId;
	}
	
	@Override
	protected final void writePayload(OutputStream out) throws IOException {

		writeInt(out, this.flags);
		writeInt(out, this.declaredFileCount);
		writeString(out, this.userId);
		writeString(out, this.password);
		writeString(out, this.profileName);
		writeString(out, this.serverPath);		
		writeString(out, this.folderName);
		writeString(out, this.parentPath);
		writeString(out, this.filterSpec);
		
		PatternFilenameFilter filter = null; 
		if (filterSpec != null && filterSpec.length() > 0) {
			filter = new FilterParser().buildFilter(filterSpec, 3);
		}

	
		File rawFile = new File(parentPath, folderName);
		File cookedFile = rawFile;
		if (mapped) {
			// The folder is listed under its translated path.
			cookedFile = new File(pathMapper.translate(rawFile.getAbsolutePath()));
		}

		Logger2.log(Logger2.DEBUG, "SingleFolderInitialRequestC2S", "Handling " + cookedFile.getAbsolutePath());
		File[] children = (filter == null) ? cookedFile.listFiles() : cookedFile.listFiles(filter);

		// Reset on each call so getFileCount reflects only this listing.
		fileCount = 0;
		if (children != null) {
			File item;
			for (int i = 0; i < children.length; i++) {
				
				File rawFile2 = children[i];
				File cookedFile2 = rawFile2;
				if (mapped) {
					// Size and date are read through the translateKey path, not the listed one.
					cookedFile2 = new File(pathMapper.translateKey(rawFile2.getAbsolutePath()));
				}
				item = children[i];
				
				// Exclusion compares the listed child's absolute path.
				if (excludedPaths != null && excludedPaths.contains(item.getAbsolutePath())) {
					Logger2.log(Logger2.DEBUG, "SingleFolderInitialRequestC2S", "Excluding " + item.getAbsolutePath());				
					continue;					
				}

				ResponseHeader header;				
				header = new ResponseHeader();
				header.setFileName(item.getName());
				// e.g. a folder with one subfolder and two files writes three headers, -2 for the
				// subfolder, and leaves fileCount at 2.
				if (item.isDirectory()) {
					header.setSequence(-2);
				} else if (item.isFile()) {
					header.setSequence(cookedFile2.length());
					fileCount++;
				} else {
					// We only care about regular files and directories
					continue;
				}

				// Reached only for entries that are written, so excluded children and special
				// files never reach the cache.
				if (listener != null) {
					listener.appendFileEntry(item);
				}
				
				long date = cookedFile2.lastModified();
				// A negative date becomes the current time and is stored on the listed child, not
				// on the translated path.
				if (date < 0) {
					date = System.currentTimeMillis();
					item.setLastModified(date);
					Logger2.log(Logger2.WARN, this, "File: " + item.getAbsolutePath() + " had an invalid last modified date.");
				}
				
				header.setDate(date);
				header.writeTo(out);				
			}
			// The cache file is written only when the folder could be listed.
			if (listener != null) {
				listener.writeCacheFile();
			}
		} else {
			// The closing header below is still sent, so the receiver gets an empty list for this
			// folder.
			String msg = "Unable to get sub folders for " + folderName + ". This path will be ignored."; 
			Logger2.log(Logger2.ERROR, this, msg);
			
			ReportLine line = new ReportLine();
			line.setPath(msg);
			line.setStatus(6);
			line.setSize(0);
			errors.add(line);
		}
		if (progressListener != null) {
			// The progress text names the folder as parentPath, serverPath and folderName joined
			// by the separator.
			progressListener.onMessage(Messages.getInstance().getFormatted("STS_PROCESSING", parentPath + CommonUtils.FILE_SEPARATOR + serverPath + CommonUtils.FILE_SEPARATOR +folderName));
		}

		ResponseHeader header;
		header = new ResponseHeader();
		header.setFileName("");
		header.setSequence(-1);
		header.setDate(0);
		header.writeTo(out);
	}

	public final void setListener(FolderCache listener) {
		this.listener = listener;
		
	}
	
}
