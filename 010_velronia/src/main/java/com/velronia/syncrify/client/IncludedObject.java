package com.velronia.syncrify.client;

/**
 * This class represents an object that is selected for inclusion by user 
 */
public final class IncludedObject implements Comparable {
	
	private String path; 		
	private String serverPath; 	
	private String selectionFilter;
	
	
	public IncludedObject() {}
	
	
	public IncludedObject(String path, String serverPath, String selectionFilter ) {
		this.path = path;
		this.serverPath = serverPath;
		this.selectionFilter = selectionFilter; 
	}
	
	
	public boolean equals(Object obj) {
		// Only path fields are compared, so an object with a null field throws
		// NullPointerException here; hashCode is not overridden.
		if (!(obj instanceof IncludedObject)) return false; 
		IncludedObject anotherObject = (IncludedObject) obj; 
		return
			anotherObject.path.equals(this.path)  &&
			anotherObject.serverPath.equals(this.serverPath) &&
			anotherObject.selectionFilter.equals(this.selectionFilter);
	}
	
	/**
	 * Returns path of the object that was selected for inclusion by the user
	 */
	public String getPath() { return path; }

	/**
	 * Returns selection filter of the object that was selected for inclusion by the user 
	 */
	public String getSelectionFilter() { return selectionFilter; }

	
	/**
	 * Returns path (on the server) associated with this path that was selected for inclusion by the user
	 */
	public String getServerPath() { return serverPath; }
	
	
	/**
	 * Compares by path. Objects without a server path get "ZZZZZZ" prefixed to
	 * their path so that they sort after the ones that have one.
	 */
	public int compareTo(Object o) {
		
		IncludedObject into = (IncludedObject) o;
		String thisPath = null;
		String thatPath = null;
		
		// A null or empty server path both count as having none.
		if (this.serverPath == null || this.serverPath.length() == 0) {
			thisPath = "ZZZZZZ" + this.path;
		} else {
			thisPath = this.path;
		}
			
		if (into.serverPath == null || into.serverPath.length() == 0) {
			thatPath = "ZZZZZZ" + into.path;
		} else {
			thatPath = into.path;
		}
		
		// Ordering is case-sensitive; the prefix is only a string, so paths that themselves sort
		// after "ZZZZZZ" can still rank above prefixed ones.
		return thisPath.compareTo(thatPath);		
	}
	
}
