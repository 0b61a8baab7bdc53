package com.velronia.commons.util.regex;

import java.io.Serializable;

/**
 * This class contains details about the particular regular expression
 * instance and group that needs to be returned after the match.
 */

public class RegexSearchParam implements Serializable, Cloneable {

	/**
	 * Fixed so that serialized instances stay readable when this class is rebuilt.
	 */
	static final long serialVersionUID = 2829014653659226000L;
	
	private String regexString = "";
	/**
	 * Both numbers are -1 until set.
	 */
	private int instanceNumber = -1;
	private int groupNumber = -1;
	
	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			// This is a shallow copy, but the fields are primitives and an immutable String, so
			// the copy is independent. The catch cannot fire because this class implements
			// Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException ignore) {
			return null;
		}
	}

	
	/**
	 * This method can be used to check to see if two SearchParam objects
	 * are equal to each other. It checks regexString, instanceNumber and
	 * groupNumber fields.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals (Object object) {
		if (!(object instanceof RegexSearchParam)) {
			return false;
		}
		
		RegexSearchParam sp = (RegexSearchParam) object;
		boolean yes = true;
		
		yes &= groupNumber == sp.groupNumber;
		yes &= instanceNumber == sp.instanceNumber;
		yes &= regexString.equals(sp.regexString);
		
		return yes;
	}
	
	public final int getGroupNumber() {
		return groupNumber;
	}
	
	
	public final int getInstanceNumber() {
		return instanceNumber;
	}
	
	public final String getRegexString() {
		return regexString;
	}

	public final void setGroupNumber(int i) {
		groupNumber = i;
	}
	
	public final void setInstanceNumber(int i) {
		instanceNumber = i;
	}
	
	public final void setRegexString(String string) {
		regexString = string;
	}
	
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(regexString);
		sb.append(", Instance number = ");
		sb.append(instanceNumber);
		sb.append(", Group number = ");
		sb.append(groupNumber);
		return sb.toString();
	}

}
