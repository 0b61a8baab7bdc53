package com.velronia.syncrify.protocol;

import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.cache.JobRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * List of FileEntry records.  The message holds the number of entries
 * followed by the entries themselves.
*/
public final class EntryList extends Message {
	private List entries = new ArrayList(1000); // FileEntry
  
	public EntryList(int clientCode) {
  		super(clientCode, 0);
	}

	public final List getEntries() {
		return entries;
	}
	
	/**
	 * Overwrites the from the parent class
	 */
	protected final String getPrefix() {
		return "";
	}

	public final int getType() {
		return 10;
	}

	/**
	 * Populates the instance variables from the request.
	 */
	protected final void readFields(final InputStream is) throws IOException {
		// A count of zero or less reads no entries. The count is taken from the stream without an
		// upper bound.
		int dataLen = readInt(is);
		
		for (int i = 0; i < dataLen; i++) {
			FileEntry entry = new FileEntry();
			entry.readFrom(is);
			entries.add(entry);
		}
	}
  
	protected final void writeFields(OutputStream os) throws IOException {
		
		writeInt(os, entries.size());
    
		// Convert the path if necessary
		String clientSeparator = JobRegistry.getInstance().getSeparator(code);
		// Only when the client's registered separator differs from the local one. Direction 2 in
		// writeTo then replaces the local separator with the other platform's.
		boolean translate = !FileUtils.separator.equals(clientSeparator);

		for (int i = 0; i < entries.size(); i++) {
			((FileEntry) entries.get(i)).writeTo(os, translate);
		} 
	}
}
