/*
 * Carries a DR slave's reply to a directory comparison: an int count followed by that many
 * FileEntry records naming children missing or different on the slave. The slave sets count and
 * entries and writes them with writePayload; the primary rebuilds them with readPayload. A count
 * of -1 marks a folder absent on the slave, which isValid reports as false.
 */
package com.velronia.syncrify.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public final class DRDirSyncResponse extends ProtocolMessage{

	private int count = 0;
	private List entries;
	
	/**
	 * CONSTRUCTOR
	 * @param clientVersion
	 * @param syncToken
	 */
	public DRDirSyncResponse(int clientVersion, long syncToken){
		super(clientVersion, syncToken);
	}
	
	@Override
	protected final //NOPMD
	String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 31;
	}

	@Override
	public final void writeStatus(OutputStream out, int statusCode, String statusMessage){}

	@Override
	public final void process(HttpServletRequest req, InputStream in, OutputStream out){
	}

	@Override
	protected final void readPayload(InputStream in) throws IOException{
		// A negative count, such as -1, makes the loop below read no entries and leaves entries
		// empty.
		count = readInt(in);
		entries = new ArrayList();	// create a new list to avoid a hangover
		for (int i = 0; i < count; i++){
			FileEntry fe = new FileEntry();
			fe.readFrom(in, false);
			entries.add(fe);
		}
	}

	@Override
	protected final //NOPMD
	void setPayload(String payload) {		
	}

	/** Returns false when the slave reported a negative count, i.e. the folder does not exist on the slave.
	 * @return
	 */
	public final boolean isValid(){
		if (count >= 0){
			return true;
		}else{
			return false;
		}		
	}
	
	
	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		// The reader reads exactly count records, so setCount must match the size of the list
		// given to setEntries.
		writeInt(out, count);
		if (entries != null){
			for (int i = 0; i < entries.size(); i++){
				((FileEntry)entries.get(i)).sendTo(out, -1);
			}
		}
	}

	public final void setCount(int count){
		this.count = count;
	}

	public final List getEntries() {
		return entries;
	}

	public final void setEntries(List entries) {
		this.entries = entries;
	}
}
