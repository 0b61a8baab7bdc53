package com.velronia.commons.util.net;

/**
 * Represents a MX Priority record. 
 * 
 * 
 *     
 */
public final class MxRecord implements Comparable{
	
	private String host;
	private String target;
	private int priority;
	private String text;
	
	/** Creates new MxRecord */
	public MxRecord() {
	}
	
	/** 
	 * Creates new MxRecord 
	 * 
	 * @param priority 
	 * @param host 
	 * @param target 
	 * @param text
	 */
	public MxRecord(int priority, String host, String target, String text) {
		this.priority = priority;
		this.host = host;
		this.target = target;
		this.text = text;
	}
		
	/** 
	 * Gets host 
	 * 
	 * @return host
	 */
	public final String getHost() {
		return host;
	}
	
	/** 
	 * Gets target name 
	 * 
	 * @return targetName
	 */
	public final String getTarget() {
		return target;
	}
	
	/**
	 * Gets target name without a dot
	 * 
	 * @return targetWithoutDot
	 */
	public final String getTargetWithoutDot() {
		// Removes one trailing dot from a fully qualified name. For example, "mx.example.com."
		// becomes "mx.example.com".
		if (target == null) {
			return null;
		} else if (target.endsWith(".")) {
			return target.substring(0, target.length() - 1);
		} else {
			return target;
		}
	}
	
	/** 
	 * Gets priority 
	 * 
	 * @return priority
	 */
	public final int getPriority() {
		return priority;
	}
	
	/** 
	 * Sets Host 
	 * 
	 * @param host
	 */
	public final void setHost(String host) {
		this.host = host;
	}
	
	/** 
	 * Sets target name 
	 * 
	 * @param targetName
	 */
	public final void setTargetName(String targetName) {
		this.target = targetName;
	}
	
	/** 
	 * Sets the naming part 
	 * 
	 * @param text
	 */
	public final void setText(String text) {
		this.text = text;
	}
	
	/** 
	 * Sets priority 
	 * 
	 * @param priority
	 */
	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	// Overriden Methods

	/**
	 * Returns information related to this object
	 * 
	 * @return mx information
	 */
	public final String toString() {
		// A record with no address prints as an empty string.
		if (text == null) {
			return "";
		} else {
			return text;
		}
	}

	/**
	 * @see Comparable#compareTo(Object)
	 */
	public int compareTo(Object o) {
		// Orders records by ascending priority number, so the most preferred record sorts first.
		// Throws ClassCastException for anything that is not an MxRecord.
		MxRecord other = (MxRecord) o;
		if (other.priority < this.priority) {
			return 1;
		} else if (other.priority > this.priority){
			return -1;
		} else {
			return 0;
		}
	}

}
