/*
 * Lists the children of one folder and streams one FileStatInfo entry per child right after the
 * request fields, ending with an entry whose name is empty and whose date field is -1. The folder
 * is basePath joined with path, optionally translated through the NameMapper given to
 * setPathMapper, and narrowed by a filter string parsed with ParamParser. An optional FolderCache
 * is told about each listed child and saved after the loop; for cache type 2 its removed entries
 * are sent too. An unreadable folder adds an entry to responses instead of throwing, and
 * readPayload reads only the request fields.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.ParamParser;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.FileEntry;
import com.velronia.syncrify.client.FolderCache;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.NameMapper;
import com.velronia.syncrify.client.BackupLogEntry;
import com.velronia.syncrify.client.TwsFolderCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** 
 * a.k.a {@code SingleFolderInitialRequestC2S}
 */
public final class FolderListingRequest extends ProtocolMessage {
	/** Error entries collected while listing the folder */
	private List responses = new ArrayList();
	/**
	 * Absolute paths to leave out of the listing, matched exactly against each child's absolute
	 * path; a null list turns exclusion off.
	 */
	private List excludedPaths = new ArrayList();
	private FolderCache cacheListener;
	/**
	 * Becomes true only through setPathMapper; from then on the folder is mapped to its actual
	 * path before listing.
	 */
	private boolean usePathMapper = false;
	private NameMapper pathMapper = null;
	private String basePath;
	private String filter;
	private int flags;
	private String password;
	private String profileName;
	private String path;
	private String serverPath;
	private int fileCount;
	private String userId;
	private int topLevelIndex;
	
	/**
	 * The sync token is always 0 for this request, and no cache listener is used until
	 * setCacheListener is called.
	 */
	public FolderListingRequest(int jobNumber) {
		super(jobNumber, 0);
		this.cacheListener = null;
	}

	public final void addFlags(final int flag) {
		// Flags accumulate with a bitwise OR and this method cannot clear one; adding 1 and then 4
		// leaves 5.
		this.flags = this.flags | flag;
	}

	/**
	 * @return Number of files written by the last call to {@link #writeFields(OutputStream)}
	 */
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

	/**
	 * @return Returns relative path (relative to profile name)
	 */
	public final String getPath() {
		return this.path;
	}

	@Override protected final void readPayload(InputStream inStream)
			throws VelroniaException, IOException {
		this.flags = readInt(inStream);
		this.topLevelIndex = readInt(inStream);
		this.userId = readString(inStream);
		this.password = readString(inStream);
		this.profileName = readString(inStream);
		this.serverPath = readString(inStream);
		this.path = readString(inStream);
		this.basePath = readString(inStream);
		this.filter = readString(inStream);
	}
	
	public final void setTopLevelIndex(int topLevelIndex) {
		this.topLevelIndex = topLevelIndex;
	}
	
	public final void setExcludedPaths(List excludedPaths) {
		this.excludedPaths = excludedPaths;
	}
	@Override protected final void setPayload(final String name) {
	}
	
	public final void setPassword(final String password) {
		this.password = password;
	}

	public final void setProfileName(final String profileName) {
		this.profileName = profileName;
	}
	
	public final void setPath(final String path) {
		this.path = path;
	}
	
	/**
	 * Sets the server path
	 * @param serverPath
	 */
	public final void setServerPath(final String serverPath) {
		this.serverPath = serverPath;
	}
	
	public final void setPathMapper(NameMapper pathMapper) {
		this.pathMapper = pathMapper;
		this.usePathMapper = true;
	}
	
	/**
	 * If non-empty, then this filter is used to get the folder listing 
	 * @param filter
	 */
	public final void setFilter(final String filter){
		this.filter = filter;
		
	}
	
	public final void setBasePath(final String basePath) {
		this.basePath = basePath;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}
	
	@Override protected final void writePayload(OutputStream outStream) throws IOException {

		// Send the flags
		writeInt(outStream, this.flags);
		
		// Send the index of the current top level folder
		writeInt(outStream, this.topLevelIndex);

		// These strings follow the two ints in the same order readPayload reads them, so both
		// methods must change together.
		writeString(outStream, this.userId);
		writeString(outStream, this.password);
		writeString(outStream, this.profileName);
		writeString(outStream, this.serverPath);
		writeString(outStream, this.path);
		writeString(outStream, this.basePath);
		writeString(outStream, this.filter);

		// If a filter was set, parse it and use it for the listing
		FileNameFilter excListFilter = null;
		// A null or empty filter skips parsing, and the folder is then listed without any filter.
		if (this.filter != null && this.filter.length()>0){
			ParamParser parser = new ParamParser();
			excListFilter = parser.parseParams(this.filter, 3);
		}
		// With a null basePath the File constructor uses path alone; with basePath "/data" and
		// path "docs" the folder is "/data/docs".
		File folder = new File(this.basePath, this.path);
		if (this.usePathMapper) {
			folder = new File(this.pathMapper.toActualPath(folder.getAbsolutePath()));
		}
		
		ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Handling "+folder.getAbsolutePath());

		File[] children = null;
		if (excListFilter == null) {
			// listFiles gives null when the folder is missing or cannot be read, which leads to
			// the error branch below rather than to an exception.
			children = folder.listFiles();
		} else {
			ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Using filter ");
			children = folder.listFiles(excListFilter);
		}
		// Reset on every call so getFileCount reflects only this listing; only regular files add
		// to it, folders do not.
		this.fileCount = 0;
		
		
		if (children != null) {
			ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Total children: "+children.length);
			for (int i=0; i < children.length; i++){
				File child = children[i];
				File childValue = child;
				if (this.usePathMapper) {
					childValue = new File(this.pathMapper.toVirtualPath(child.getAbsolutePath()));
				}
				// Exclusion is checked against the real child path, not a mapped one.
				if (this.excludedPaths != null && this.excludedPaths.contains(child.getAbsolutePath())) {
					ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Excluding "+child.getAbsolutePath());
				} else {
					FileStatInfo info = new FileStatInfo();
					info.setName(child.getName());
					// The value passed to setLastModified is a marker here: -2 for a folder and
					// the byte length for a file, while the date goes into the size field further
					// down; -3 and -4 mark removed entries and -1 the end entry.
					if (child.isDirectory()) {
						info.setLastModified(-2L);
						ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", child.getAbsolutePath() + " is a folder");
					} else if (child.isFile()) {
						info.setLastModified(child.length());
						ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", child.getAbsolutePath() + " is a file");
						this.fileCount ++;
					} else {
						// Neither a file nor a folder: skip it
						ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", child.getAbsolutePath() + " is something weird");
						// continue skips the cache listener and the write, so such children never
						// reach the stream and are not counted.
						continue;
					}
					
					if (this.cacheListener != null){
						this.cacheListener.appendFileEntry(child);
					}
						
					// A negative date is replaced with the current time
					long size = child.lastModified();
					// Only a negative date is replaced; a date of 0 is sent unchanged.
					if (size < 0) {
						size = System.currentTimeMillis();
						child.setLastModified(size);
						ActivityLog.log(ActivityLog.WARN, this, "File: "+child.getAbsolutePath()+" had an invalid last modified date.");
					}
					info.setSize(size);
					ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Writing "+child.getAbsolutePath()+" to the server.");
					info.writeTo(outStream);
				}
			}
			
			// Now write the entries removed from the TWS cache
			if (this.cacheListener != null && this.cacheListener.getCacheType() == 2) {
				// The cast relies on the cache type check in the condition; each removed FileEntry
				// is sent with -3 if it was a file and -4 otherwise, carrying its last modified
				// date in the size field.
				List removedItems = ((TwsFolderCache)this.cacheListener).getRemovedFiles(); 
				for (int i=0; i<removedItems.size(); i++) {
					FileStatInfo info = new FileStatInfo();
					info.setName(((FileEntry)removedItems.get(i)).getName());
					info.setLastModified(((FileEntry)removedItems.get(i)).isFile()?-3L:-4L);
					info.setSize(((FileEntry)removedItems.get(i)).getLastModified());
					info.writeTo(outStream);
				}
			}
			
			if (this.cacheListener != null) {
				ActivityLog.log(ActivityLog.DEBUG, "SingleFolderInitialRequestC2S", "Saving TWS cache for: "+folder.getAbsolutePath());
				// The cache file is saved only when the folder could be listed; the error branch
				// leaves it untouched.
				this.cacheListener.writeCacheFile();
			}
			
		} else {
			String error = "Unable to get sub folders for "+folder.getAbsolutePath()+". This path will be ignored. RelPath = "+this.path; 
			ActivityLog.log(ActivityLog.ERROR, this, error);
			// The failure is recorded as a BackupLogEntry of backup type 6 with zero bytes
			// transferred, and the method still goes on to write the end entry, so the reader
			// always receives a terminated listing.
			BackupLogEntry resp = new BackupLogEntry();
			resp.setAbsFileName(error);
			resp.setBackupType(6);
			resp.setTransferredByteCount(0L);
			this.responses.add(resp);
		}

		if (this.progressListener != null){
			// The progress text joins basePath, serverPath and path with
			// CommonUtils.FILE_SEPARATOR; if that separator is "/", then "/data", "srv" and "docs"
			// give "/data/srv/docs".
			this.progressListener.onMessage( Messages.getInstance().getFormatted("STS_PROCESSING", this.basePath+CommonUtils.FILE_SEPARATOR+this.serverPath+CommonUtils.FILE_SEPARATOR+this.path));
		}

		// Write an empty entry to mark the end of the listing
		FileStatInfo info = new FileStatInfo();
		// This end entry is written on every call, including when the folder could not be listed.
		info.setName("");
		info.setLastModified(-1);
		info.setSize(0);
		info.writeTo(outStream);
	}
	
	public final void setCacheListener(FolderCache cacheListener){
		this.cacheListener = cacheListener;
	}
}
