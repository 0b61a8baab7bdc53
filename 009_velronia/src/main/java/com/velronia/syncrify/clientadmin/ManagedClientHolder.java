package com.velronia.syncrify.clientadmin;

/**
 * Holds one administered client.
 * Used to store ID of the client and the last time it was accessed - along with its current 
 * state in the "Remote Administration" as well as the Response. 
 *
 */
public final class ManagedClientHolder {
	/**
	 * Identity of the holder; equals compares only this field.
	 */
	private String clientId;
	private long lastAccess; // Last time 'this' was accessed
	/**
	 * The ticket that owns the administration; a request with a different ticket gets code 2 from
	 * the registry.
	 */
	private String token; // Its ticket number 
	/**
	 * 0 until set; the registry sets 1 when approval is given and 2 once administration begins.
	 */
	private int adminState = 0; 

	/**
	 * Null means no answer yet; the polling loop in ClientPingManager waits for it to become
	 * non-null.
	 */
	private String response; // What's the response to last query
	
	public ManagedClientHolder(String clientId){
		this.clientId = clientId;
		lastAccess = System.currentTimeMillis();
	}
	/**
	 * hashCode is not overridden, so equal holders do not hash alike.
	 */
	public final boolean equals(Object obj){
		if(obj instanceof ManagedClientHolder){
			return clientId.equals(((ManagedClientHolder)obj).clientId);
		}
		return false;
	}
	public final String getClientId() {
		return clientId;
	}
	public final long getLastAccess() {
		return lastAccess;
	}
	/**
	 * @return Returns the ticket ID
	 */
	public final String getToken() {
		return token;
	}
	public final int getAdminState() {
		return adminState;
	}
	public final void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}
	public final void setToken(String ticketNumber) {
		this.token = ticketNumber;
	}
	/**
	 * @param adminState 1 while awaiting approval, 2 once administration is in progress
	 */
	public final void setAdminState(int adminState) {
		this.adminState = adminState;
	}
	public final String getResponse() {
		return response;
	}
	public final void setResponse(String response) {
		this.response = response;
	}
}
