/*
 * Process-wide registry, created lazily through getInstance, that maps each File to a
 * FileTransferProgress record. Until enable has been called, addEntry records nothing and returns
 * null; after that, it creates a fresh record for each file it is given. entryIterator walks the
 * current records, and removeEntry drops a record by its File key.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public final class FileEntryRegistry {
	private static FileEntryRegistry instance = null;
	private Map entries = new Hashtable();
	private boolean enabled =  false;

	public final static FileEntryRegistry getInstance() {
		if (instance == null) {
			instance = new FileEntryRegistry();
		}
		return instance;
	}

	private FileEntryRegistry() {
	}

	public final FileTransferProgress addEntry(File f) {
		if(enabled == false) return null;
		FileTransferProgress ftp = new FileTransferProgress();
		// A second addEntry for the same File replaces the earlier record, so only the newest
		// record is iterated; Hashtable throws NullPointerException for a null key.
		entries.put(f, ftp);
		return ftp;
	}

	public final Iterator entryIterator(){
		return entries.values().iterator();
	}

	public final void removeEntry(File f){
		entries.remove(f);
	}

	public final void enable(boolean b){
		enabled = true;
	}

}
