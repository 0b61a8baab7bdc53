package com.velronia.syncrify.protocol;

import com.velronia.common.exceptions.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Message that carries a single file or folder name.
*/
public final class NameMessage extends Message {
	private String name;
	
	
	/**
	  Constructor that uses the parent's constructor
	 */
	public NameMessage(int clientCode, long timestamp) {
		super(clientCode, timestamp);
	}

	protected final String getPrefix() {
		return "";
	}
	
	/**
	  Returns the file/folder name specified in the message.
	 */
	public final String getName() {
		return this.name;
	}

	public final int getType() {
		return 5;
	}

	protected final void readFields(final InputStream is) 
			throws ProtocolException, IOException {
		
		// No separator conversion is done on the name in either direction.
		this.name = readString(is);
	}


	/**
	 * A null name throws NullPointerException in writeString.
	 */
	protected final void writeFields(OutputStream os) throws IOException {

		// Basic structure of the packet
		writeString (os, this.name);
		return;
	}   
}
