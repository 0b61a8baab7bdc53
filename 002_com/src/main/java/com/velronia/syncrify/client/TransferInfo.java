/*
 * Holds the id, server path and local path for one transfer, with -1 as the unset id that hasId
 * checks. The setters are protected in a final class, so only code in this package can fill them
 * in.
 */
package com.velronia.syncrify.client;

public final class TransferInfo {
	
	private int id = -1;
	private String serverPath;
	private String localPath;
	
	public final int getId() {
		
		return id;
	}
	
	public final String getServerPath() {
		
		return serverPath;
	}
	
	public final String getLocalPath() {
		return localPath;
	}

	public final boolean hasId() {
		
		return id != -1;
	}
	
	protected final void setId(int id) {
		
		this.id = id;
	}
	
	protected final void setServerPath(String str) {
		
		serverPath = str;
	}
	
	protected final void setLocalPath(String value) {
		localPath = value;
	}
}
