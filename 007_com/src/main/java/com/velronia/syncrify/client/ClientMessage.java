package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import app.crypt.TokenList;

/**
 * Status record exchanged as a pipe-delimited line: "type|job|percent|message", or
 * "type|job|userId|url|profile" for request types 1 and 7.
 */
public final class ClientMessage {

	private int jobNumber;
	private int percentComplete;
	private String message;
	private int  requestType;
	private long lastUpdateTime = 0; // Time of the last message update
		
	private String profileName;
	private String serverURL;
	private String userId;
	
	public ClientMessage(int jobNumber, int percentComplete, String message) {
		this.requestType = 2;
		this.jobNumber = jobNumber;
		this.percentComplete = percentComplete;
		this.message = message;
	}
	
	public ClientMessage(int requestType, int jobNumber) {
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = 0;
		this.message = "-";		
	}

	public ClientMessage(int requestType, int jobNumber, int percentComplete, String message) {
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = percentComplete;
		this.message = message;		
	}
	
	/**
	 * Create a client message for start and stop jobs
	 * @param isStartJob
	 * @param jobNumber
	 * @param userId
	 * @param url
	 * @param profileName
	 */
	public ClientMessage(boolean isStartJob, int jobNumber, String userId, String url, String profileName) {
		// Type 1 starts a job and type 7 stops it; both carry user, URL and profile rather than a
		// percentage.
		this.requestType = isStartJob? 1:7;
		this.userId = userId;
		this.serverURL = url;
		this.profileName = profileName;
		this.jobNumber = jobNumber;
	}
	
	/**
	 * Parses the form written by format; fewer than 4 tokens or a non-numeric type, job or percent
	 * raises VelroniaException.
	 */
	public ClientMessage(String data) throws VelroniaException {
		final String DELIM = "|";
		TokenList tl = null;
		
		tl = new TokenList(data,DELIM);
		if (tl.count() < 4) {
			throw new VelroniaException("Invalid data. Less than 4 tokens found. " + data);
		}
		
		try {
			this.requestType = Integer.parseInt(tl.getToken(0));
			
			if (requestType == 1 || requestType == 7) {
				this.jobNumber = Integer.parseInt(tl.getToken(1));				
				this.userId = tl.getToken(2);
				this.serverURL = tl.getToken(3);
				// Reads a fifth token although only four are checked above.
				this.profileName = tl.getToken(4);				
			} else {
				this.jobNumber = Integer.parseInt(tl.getToken(1));
				this.percentComplete = Integer.parseInt(tl.getToken(2));
				// Joins from token 2 on, so the text keeps any '|' it contained; it also begins
				// with the percent token.
				this.message = tl.joinFrom(2);
			}
		} catch (NumberFormatException nfe) {
			throw new VelroniaException("Data not in expected format. " + data);
		}
	}
	
	public final byte[] toBytes() {
		// Encodes with the platform default charset.
		return this.format(this.requestType).getBytes();
	}
	
	@Override
	public final String toString() {
		return this.format(this.requestType);
	}
	
	/**
	 * The message is cut to 500 chars and null or empty becomes "-", so the last token is never
	 * empty; types 1 and 7 ignore the message.
	 */
	private String format(int type) {
		// Restrict the size to 500
		
		String outMessage = null;
		if (this.message == null) {
			outMessage = "";
		} else if (this.message.length() > 500) {
			outMessage = this.message.substring(0, 500);
		} else {
			outMessage = this.message;
		}
		
		// The message is sent as the last token and must not be empty
		if (outMessage.length() == 0) {
			outMessage = "-";
		}
		
		if (type == 1 || type == 7) {
			 return new StringBuilder().append(type).append("|").append(this.jobNumber)
			 .append("|").append(this.userId).append("|")
			 .append(this.serverURL).append("|").append(this.profileName).toString();

 		} else {
 			return new StringBuilder().append(type).append("|").append(this.jobNumber)
				.append("|").append(this.percentComplete).append("|")
				.append(outMessage).toString();
 		}
	}
	
	/**
	 * Returns a copy with request type 4; the argument is not used.
	 * @return
	 */
	public final ClientMessage copy(int newRequestType) {
		
		// The copy always has type 4, whatever argument is passed.
		ClientMessage cm = new ClientMessage(4, this.jobNumber, this.percentComplete, this.message);
		cm.lastUpdateTime = this.lastUpdateTime;
		cm.profileName = this.profileName;
		cm.serverURL = this.serverURL;
		cm.userId = this.userId;
		
		return cm;
	}

	public final boolean isStale() {
		
		long threshold = 60000L; // 1 minute in milliseconds
		
		// Stale once more than 60000 ms pass without setMessage; a message never updated (time 0)
		// is always stale.
		if (lastUpdateTime < System.currentTimeMillis() - threshold) {
			return true;
		} 
		return false;
	}
	
	public final int getJobNumber() {
		return this.jobNumber;
	}
	
	public final String getMessage() {
		return this.message;
	}
	public final int getPercentComplete() {
		return this.percentComplete;
	}
	public final int getRequestType() {
		return this.requestType;
	}

	/**
	 * Set the message and the time of the last update
	 * <p />The flag is not used
	 * @param message
	 * @param updateTime 
	 */
	public final void setMessage(String message, boolean updateTime) {
		this.message = message;
		// The time is stamped even when updateTime is false.
		this.lastUpdateTime = System.currentTimeMillis();
	}

	public final void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}
}
