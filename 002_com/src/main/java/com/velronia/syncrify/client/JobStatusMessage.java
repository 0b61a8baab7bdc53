/*
 * Carries a job's status as a pipe-delimited text record, parsed from raw data by one constructor
 * and written back by formatForWire through toString and toBytes. Request types 1 and 7 hold the
 * job number, user id, server URL and profile name, while every other type holds the job number,
 * percent complete and a message. updateMessage stamps lastUpdated, which isStale reads to judge
 * the record's age.
 */
package com.velronia.syncrify.client;

import util.Tokenizer;
import errors.SyncException;

public final class JobStatusMessage {
	
	private int
		requestType,
		jobNumber,
		percentComplete;
	private String 
		message;
	
	private long 
		lastUpdated=0; // in millis
	
	private String userId;
	private String serverUrl;
	private String profileName;
	
	/**
	 * Builds a type 2 record, storing status as the percent complete.
	 */
	public JobStatusMessage( final int jobNumber, final int status, final String msg) {
		this.requestType = 2;
		this.jobNumber = jobNumber;
		this.percentComplete = status;
		this.message = msg;		
	}
	
	public JobStatusMessage( final int requestType, final int jobNumber) {
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = 0;
		this.message = "-";
	}
	
	public JobStatusMessage( final int requestType, final int jobNumber, final int status, final String msg) {
		this.requestType = requestType;
		this.jobNumber = jobNumber;
		this.percentComplete = status;
		this.message = msg;		
	}

	/**
	 * start picks type 1, otherwise type 7; percent and message stay unset because this layout
	 * does not send them.
	 */
	public JobStatusMessage (boolean start, int jobNumber, String userId, String serverUrl, String profileName ) {
		this.requestType = start ? 1 : 7;
		this.userId = userId;
		this.serverUrl = serverUrl;
		this.profileName = profileName;
		this.jobNumber = jobNumber;
	}
	
	
    public JobStatusMessage ( final String rawData  ) throws SyncException {
    	final Tokenizer tk = new Tokenizer( rawData, "|");
    	// Fewer than four fields is rejected before parsing, and a non-numeric type, job or
    	// percent is rethrown below as SyncException; for example "3|12|40|Copying" gives type 3,
    	// job 12 and percent 40.
    	if ( tk.countTokens() < 4 ) throw new SyncException( "Invalid data. Less than 4 tokens found. "+rawData );
    	try {
    		this.requestType = Integer.parseInt(tk.getToken(0));
    		if ( this.requestType == 1 || this.requestType == 7 ) {
    			jobNumber = Integer.parseInt(tk.getToken(1));
    			this.userId = tk.getToken(2);
    			this.serverUrl = tk.getToken(3);
    			this.profileName = tk.getToken(4);
        	} else {
        		this.jobNumber = Integer.parseInt(tk.getToken(1));
        		this.percentComplete = Integer.parseInt(tk.getToken(2));
        		this.message = tk.getRemainder(2);
        	}
    	}catch (NumberFormatException nfe ) {
    		throw new SyncException( "Data not in expected format. " + rawData);
    	}
    }
    
    
    public byte[] toBytes(){
    	return formatForWire( requestType).getBytes();    	
    }
    
    @Override
    public String toString() {
    	return formatForWire (requestType);
    }
    
    /**
     * The message is cut to its first 500 characters, so a 620-character message goes out as 500,
     * and a null or empty one is sent as "-" so the last field is never blank.
     */
    private String formatForWire(final int reqType) {
    	final String msg;
    	if ( message == null ) {
    		msg = "";
    	} else if ( message.length() > 500 ) {
    		msg = message.substring(0,500);
    	} else {
    		msg = message;
    	}
    	
    	final String msg2;
    	if ( msg.length() == 0 ) {
    		msg2 = "-";
    	} else {
    		msg2 = msg;
    	}
    	
    	// Types 1 and 7 send the identity fields instead of the message; otherwise a type 2 record
    	// for job 5 at 40 percent with an empty message becomes "2|5|40|-".
    	if ( reqType == 1 || reqType == 7 ) {
    		return reqType+"|"+jobNumber+"|"+userId+"|"+serverUrl+"|"+profileName;
    	}else {
    		return reqType+"|"+jobNumber+"|"+percentComplete+"|"+msg2; 
    	}
    	
    }
    
    

	/**
	 * Returns a copy of the current object as an update request (request type 4)
	 * @return
	 */
	public JobStatusMessage cloneAsUpdate(final int requestType) {
		final JobStatusMessage jsm2 = new JobStatusMessage(4, this.jobNumber, this.percentComplete, message);
		// Copies the timestamp too, so the update is exactly as stale as its source.
		jsm2.lastUpdated = this.lastUpdated;
		jsm2.profileName = this.profileName;
		jsm2.serverUrl = this.serverUrl;
		jsm2.userId = this.userId;
		return jsm2;
	}

	public boolean isStale() {
		// lastUpdated starts at 0, so a message never updated is stale; one updated 61000 ms ago
		// is stale, one updated 59000 ms ago is not.
		final long lastInMills = System.currentTimeMillis() - 60000;
		if ( lastUpdated < lastInMills ) return true;
		return false;
	}
	
    public int getJobNumber() {
    	return jobNumber;
    }
    public String getMessage() {
    	return message;
    }
    public int getPercentComplete() {
    	return percentComplete;
    }

	public int getRequestType() {
		return requestType;
	}
	
	
	
	public void updateMessage(final String message, boolean timeStampMessage ) {
		this.message = message;
		this.lastUpdated = System.currentTimeMillis();
	}


	public void setPercentComplete(final int c) {
		this.percentComplete = c;
	}
}
