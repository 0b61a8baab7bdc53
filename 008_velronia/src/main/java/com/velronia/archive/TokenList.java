package com.velronia.archive;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class to tokenize a string. The quote-aware constructor splits by a
 * whole delimiter string as opposed to single characters (a,b,c).
 */
public final class TokenList {
	private List<String> v;
	
	// This is the regular delimiter. Typically may have a 
	// default value such as a comma. 
	private String delimiter;
	
	/**
	 * Constructor
	 * @param str Source string to tokenize
	 * @param del Delimiter characters.
	 */
	public TokenList(String str, String del) {
		v = new ArrayList<String>(20);
		
		// A null source leaves an empty list and a null delimiter, which joinFrom would append as
		// "null".
		if(str == null )
			return;

		this.delimiter = del;
		
		StringTokenizer st = new StringTokenizer(str, del); 
		while(st.hasMoreTokens())
			v.add(st.nextToken());
	}

	
	/**
	 * Constructor to split a string by a delimiter 
	 * considering the fact that the column also contains
	 * the delimiter. For example, if a line with CSV contains 
	 * values such as:
	 * 
	 * 123,456,911,"I am waiting ""What now?"""
	 * 
	 * Delimiters inside double quotes are ignored and the quotes are removed.
	 * Empty tokens are skipped, except for the last one.
	 * 
	 * @param str Source string to tokenize
	 * @param del Delimiter string.
	 * @param quoteChar Not used; the double quote is always the quote character.
	 * @param useQuote Not used.
	 */
	public TokenList(String str, String del, char quoteChar, boolean useQuote) {
		int strCount;
		int indexDelimiter;
		StringBuffer temp;
		StringBuffer tempDelim;
		
		boolean isQuote = false;
		
		// Unlike the simple constructor, a null str or del throws here; an empty del fails on the
		// first non-quote character.
		int len = str.length();
		int delLen = del.length(); 
		
		indexDelimiter = 0;
		v = new ArrayList<String>(20);
		delimiter = del;
		
		temp = new StringBuffer(64);
		tempDelim = new StringBuffer(64);
		
		// Scans character by character, matching a multi-character delimiter one position at a
		// time; quote characters toggle quoted mode and are never copied into tokens.
		for(strCount = 0; strCount<len; strCount++) {
			// Check if the delimiter is for real
			if(str.charAt(strCount) == '"') {
					isQuote = !isQuote;
				}
			else if(!isQuote && str.charAt(strCount) == del.charAt(indexDelimiter)) {
				if(indexDelimiter == delLen-1) {
					// Empty tokens between delimiters are dropped, so "a,,b" yields only a and b.
					if(temp.length()>0) {
						v.add(temp.toString());
					}			
					
					temp.setLength(0);
					tempDelim.setLength(0);
					indexDelimiter = 0;
				}
				else {
					// Partial match with delimiter....
					tempDelim.append(str.charAt(strCount));		
					indexDelimiter++;
				}
			}
			else {
				// A partial delimiter match turned out to be text
				if(tempDelim.length() > 0) {
					temp.append(tempDelim);
					tempDelim.setLength(0);
				}
				indexDelimiter = 0;
				temp.append(str.charAt(strCount));
			}					
		} // For
		
		// Add the last column
		v.add(temp.toString());		
	}	
	
	/**
	 * Returns the tokenized values
	 * @return the tokens
	 */
	public final String[] getValues() {
		return getValuesArray(false);
	}	

	/**
	 * Returns the array filled in based on the values 
	 * parsed by the constructor logic.
	 * @param isIndexBased If true, each entry is read through getValue,
	 * so missing values become empty strings
	 * @return String array
	 */
	public final String[] getValuesArray(boolean isIndexBased){
		if(isIndexBased) {
			String[] s = new String[v.size()];
			for(int i=0; i<v.size(); i++) {
				s[i] = getValue(i);
			}
			return s;
		}
		
		// An empty list yields an array of length 0 from toArray, because the size-0 argument
		// array is returned as is when the list is empty.
		return v.toArray(new String[0]);
	}

	/**
	 * Returns a string with all the parts of the string after a 
	 * certain index, joined by the delimiter.
	 *
	 * @param start Index after which the parts are taken.
	 * @return Returns the string including the delimiters
	 */	
	public final String joinFrom(int start) {
		StringBuffer sb = new StringBuffer(1024);		
		int end = this.size();
		
			// Joins the tokens after index start, not including it; for tokens a,b,c and start 0
			// the result is b,c with the delimiter.
			for(int i=start+1; i<end; i++) {
				if(i == end-1) {
					sb.append(getValue(i));
				} else {
					sb.append(getValue(i));
					sb.append(delimiter);
				}
			}
			
		return sb.toString();
	} // join.
	
	/**
	 * Returns the value at the specified index.
	 * Returns an empty string if there is no value present
	 * or if the requested value is not within
	 * the range.
	 * @param index Index within the range.
	 * @return The value positioned at the
	 * specified index
	 */
	public final String getValue(int index) {
		// Negative indexes fall through to the catch below and also yield an empty string.
		if(index >= v.size())
			return "";
		
		try {
			if(v.get(index) == null)
				return "";
			
			return v.get(index);
		}
		catch(IndexOutOfBoundsException e) {
			return "";
		}
	}

	/**
	 * Returns the value at the specified index or default
	 * if the obtained value is empty. 
	 * @param index Index
	 * @param def Default value if the index returns an empty value
	 * @return One of value at index or default.
	 */
	public final String getOrDefault(int index, String def) {
		String what;

		// getValue never returns null, so only the empty check matters.
		if( (what=getValue(index))== null || what.length()==0)
			return def;

		return what;
	}
	
	/**
	 * Number of <i>tokens</i> in the string
	 * @return Number of <i>tokens</i> in the string
	 */
	public final int size() {
		return v.size();
	}

} // Class
