package com.velronia.sradef.util;

import com.velronia.commons.util.TokenList;

/**
 * A version stamp. This class wraps the build number of a version
 * string such as 1.1.3. 
 */
public final class BuildVersion implements Comparable{
	/**
	 * Default constructor
	 */
	public BuildVersion(){
		// Nothing to do here. 
	}
	
	/**
	 * Constructs a new instance given a string such as 1.1.3
	 * @param inpVersion the build version in the format Major.Minor.BuildNum
	 */
	public BuildVersion(String inpVersion){
		// Only the third dot-separated token is kept, so major and minor play no part in ordering:
		// 1.2.5 and 2.0.5 compare as equal.
		TokenList list = new TokenList(inpVersion, ".");
		String vStr = list.getToken(0) + "." + list.getToken(1);

		TokenList list1 = new TokenList(inpVersion, ".");
		// A non-numeric third token such as "3b" makes the Long constructor throw
		// NumberFormatException.
		this.buildNumber = new Long (list1.getToken(2)).longValue();
	}
	
	/**
	 * The build number of this version
	 */
	private long buildNumber;
	
	
	/**
	 * Orders instances by build number, highest first. Equal build numbers compare as zero. 
	 */
	public final int compareTo(Object inpObj){
		// Anything other than a BuildVersion throws ClassCastException; sorting puts build 7
		// before build 3.
		BuildVersion other = (BuildVersion) inpObj;
		BuildVersion self = this;
		
		// Higher build numbers come first.
		if (self.buildNumber == other.buildNumber){
			return 0;
		}
		if (self.buildNumber > other.buildNumber){
			return -1;
		}
		return 1;
	}
}
