package com.velronia.sync;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.archive.TokenCache;
import com.velronia.logging.Logger2;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>A class to represent file's synchronization information as a single entity:
 * <ul>
 * <li> Path of the file</li>
 * <li> Modified time of the file</li>
 * <li> Size of the file</li>
 * </ul>
 * </p>
 * <p>It also offers case insensitive regular expression helpers.</p>
 */
public class FileSyncEntry {

	private long modifiedTime;
	private long size;
	private String path;

	
    /**
     * Returns the first case insensitive match of pattern in input, or an empty string.
     */
    public static String regexExtract(String input, String pattern){
    	// A token is held only while the match runs, and it is revoked afterwards.
    	String cacheId = TokenCache.getInstance().issueToken("Regex Extract - " + pattern, false);
    	String match = firstMatch(input, pattern, 1);          
    	TokenCache.getInstance().revoke(cacheId);
    	return match;
    }
    
	private static String firstMatch(String input, String sRegex, int nLevel) {

		String sTargetString = input;
		String sPattern = sRegex;

		try {
			// Compile the pattern and get a Matcher object from the compiled expression.
			Matcher m = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE).matcher(sTargetString);
			if (!m.find()){
				// No match.
				return "";
			}else {
				// The whole match is returned. nLevel plays no part in the result.
				return sTargetString.substring(m.start(), m.end());
			}

		} catch (PatternSyntaxException pse) {
			// An invalid pattern is logged and treated like no match, so callers cannot tell the
			// two apart.
			Logger2.log(Logger2.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + sPattern + "' is not a valid regular expression");
			return "";
		}
	}
	
	/**
	 * <p>A simple search method. Matching ignores case.</p>
	 */ 
	public static boolean regexSearch(String input, String sRegex, boolean dummyVariable){
		// The boolean parameter has no effect on the search.
		String cacheId = TokenCache.getInstance().issueToken("Regex.Search(2) - " + sRegex, false);
		String sTargetString = input;
		String sPattern = sRegex;
		
		try {
			// Compile the pattern and get a Matcher object from the compiled expression.
			Matcher m = Pattern.compile(sPattern, Pattern.CASE_INSENSITIVE).matcher(sTargetString);
			return m.find();
			
		} catch (PatternSyntaxException pse) {
			Logger2.log(Logger2.WARN, "com.velronia.commons.util.regex.MatchingEngine", "'" + sRegex + "' is not a valid regular expression");
			return false;
		}finally{
			// The finally block revokes the token on every path, including an invalid pattern.
			TokenCache.getInstance().revoke(cacheId);
		}
		
	}

	public FileSyncEntry(){
		super();
	}
	
	public FileSyncEntry(String value) throws VelroniaException{
		// Expected Input: LastModified|FileSize|...
		DigestUtils dv = new DigestUtils(value, "|");
		
		// First token should be time.
		modifiedTime = CommonUtils.parseLong(dv.getToken(0));
		size = CommonUtils.parseLong(dv.getToken(1));
		// The path is rebuilt from token 1 onward, so any "|" characters inside the path survive.
		path = dv.joinFrom(1);
	}
	
    public String getPath(){
		return path;
	}
	
	public long getSize(){
		return size;
	}
	
	public long getModifiedTime(){
		return modifiedTime;
	}
	
	/**
	 * <p>Check if the supplied File is identical to the FileSyncEntry. The sizes must 
	 * be equal and the file date, shifted by nOffset, must lie within the padding 
	 * given by the system property syncrify.fileDateCompPadding (default 4000 ms).</p>
	 */  
	public boolean matchesFile(File file, int nOffset){
		boolean bDate;
		
		// A non-numeric value for the property throws NumberFormatException out of this method.
		int nPadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		// For example, modifiedTime 1000, nOffset 500 and lastModified 5200 give a difference of
		// 3700. That is under 4000, so the dates count as equal.
		bDate = Math.abs(file.lastModified() - (modifiedTime + nOffset)) < nPadding;
		return (file.length()== size && bDate);
	}
}
