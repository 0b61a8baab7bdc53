package com.velronia.syncrify.syncstate;

import util.Tokenizer;

/**
 * One line of a ".syncrify" hash cache.
 */
public final class CacheEntry{
	private String fileName;
	private String hash;
	private long size;
	private long lastModified;
	private long checkedAt;
	
	/**
	 * @return the hash
	 */
	public final String getHash() {
		return hash;
	}
	/**
	 * @param hash the hash to set
	 */
	public final void setHash(String hash) {
		this.hash = hash;
	}
	/**
	 * @return the lastModified
	 */
	public final long getLastModified() {
		return lastModified;
	}
	/**
	 * @param modified the lastModified to set
	 */
	public final void setLastModified(long modified) {
		this.lastModified = modified;
	}
	
	public final void setCheckedAt(long checkedAt){
		this.checkedAt = checkedAt;
	}
	
	/**
	 * @return the size
	 */
	public final long getSize() {
		return size;
	}
	/**
	 * @param size the size to set
	 */
	public final void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Needs exactly five '|' fields, in toLine order. Fields parsed before a failure stay
	 * overwritten, so drop the entry when this returns false.
	 */
	public final boolean parseLine(String line){
		Tokenizer tkr = new Tokenizer(line, "|");
		if(tkr.countTokens() != 5) return false;
		
		try{
			hash 			= tkr.getToken(0);
			size 			= Long.parseLong(tkr.getToken(1));
			lastModified 	= Long.parseLong(tkr.getToken(2));
			checkedAt		= Long.parseLong(tkr.getToken(3));
			fileName 		= tkr.getToken(4);
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 * Example: hash "ab12", size 2048, lastModified 1000, checkedAt 1500, name "data.bin" gives
	 * "ab12|2048|1000|1500|data.bin".
	 */
	public final String toLine(){
		return hash 
			+ "|"
			+ size
			+ "|"
			+ lastModified
			+ "|"
			+ checkedAt
			+ "|"
			+ fileName;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	/**
	 * @return the fileName
	 */
	public final String getFileName() {
		return fileName;
	}
}
