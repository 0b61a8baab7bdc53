package com.velronia.syncrify.client;

/** 
 * NameMapper is an interface that provides methods to encode and decode a given 
 * file (or folder) name
 */
public interface NameMapper {
	/**
	 * Encodes a given file name.
	 * @param sourceName Name to encode
	 * @return Encoded name of file
	 */
	public String toActualPath(String sourceName);
	
	/**
	 * Decodes a given encoded name. 
	 * @param encodedName Name to be decoded
	 * @return Decoded name
	 */
	public String toVirtualPath(String encodedName);
}
