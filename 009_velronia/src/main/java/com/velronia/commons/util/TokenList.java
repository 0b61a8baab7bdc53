package com.velronia.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class TokenList {
	private List tokens = new ArrayList(20);
	private String delimiter;


	
	
	public TokenList(String tokensStr, char delimiter, boolean isRegex){
		// isRegex is ignored. Consecutive delimiters give empty tokens, and a trailing delimiter
		// adds an empty last token.
		this.delimiter = String.valueOf(delimiter);
		
		if (tokensStr == null || tokensStr.length() == 0) return;
		
		// Splits on the given delimiter character
		StringBuffer eachToken = new StringBuffer(64);
		char arr[] = tokensStr.toCharArray();

		for (int i=0; i<arr.length; i++){
			if (arr[i] == delimiter){
				tokens.add(eachToken.toString());
				eachToken.setLength(0);
			} else 
				eachToken.append(arr[i]);	
		}
		tokens.add(eachToken.toString());
	}

	public TokenList(String tokensStr, String delimiter){
		
		// A null input leaves delimiter null, and joinFrom would then append "null".
		if (tokensStr == null) return;
		this.delimiter = delimiter;
		// StringTokenizer drops empty tokens, so "a||b" gives only two.
		StringTokenizer st = new StringTokenizer(tokensStr, delimiter);
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
	}
	
	public final String[] toArray(){
		return toArray(false);
	}
	
	public final String[] toArray(boolean fillInBlanks){
		
		if (fillInBlanks){
			String[] m = new String[tokens.size()];
			for (int i=0; i<tokens.size(); i++)
				m[i] = getToken(i);
			
			return m;
		}
		
		// With fillInBlanks false, an empty list returns an empty array.
		String[] tokenArray = new String[0];		// Ensures that toArray always returns a StringArray, not an Object array.
		return (String[])(tokens.toArray(tokenArray));
	}
	
	/**
	 * Joins the tokens, starting after the specified index, up till the last index.
	 * @param index The token index after which to start joining the tokens. 
	 */
	public final String joinFrom(int index){
		StringBuffer buff = new StringBuffer(1024);
		
		int totalTokenCount = size();
		
		// Joining starts at index+1. For example, tokens a,b,c with index 0 give "b" + delimiter +
		// "c".
		for (int i=index+1; i<totalTokenCount; i++){
			if (i==totalTokenCount-1){
				buff.append(getToken(i));
			} else {
				buff.append(getToken(i)).append(delimiter);
			}
		}
		return buff.toString();
	}
	
	
	public final String getToken(int index){
		// Out-of-range and null tokens both come back as "" and never throw.
		if (index >= tokens.size()) return "";
		
		try {
			if (tokens.get(index) == null) return "";
			return (String)tokens.get(index);
		} catch (IndexOutOfBoundsException e){
			return "";
		}
	}
	
	public final String getTokenOrDefault(int index, String defaultValue){
		String token = getToken(index);
		if (token == null || token.length() == 0) 
			return defaultValue;
		
		return token;
	}
	
	public final int size(){
		return tokens.size();
	}
}
