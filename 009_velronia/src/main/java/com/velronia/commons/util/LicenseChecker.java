package com.velronia.commons.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Parses license keys and validates them against a code and an expiry date.
 */
public final class LicenseChecker {
	
	/**
	 * When positive and already in the past, validate rejects every key with a nonzero day count;
	 * 0 turns this check off.
	 */
	public static long expiryTime = 0L;
	
	/**
	 * Returns the four digits at positions 2 to 5 of the sixth token, or 0
	 * if the key cannot be parsed.
	 */
	private int getYearField(String key) {
		if(key == null) return 0;
		TokenList tl = parseToken(key);
		if(tl == null) return 0;
		// substring(2, 6) below needs at least six characters in the sixth token.
		if( tl.getToken(5).length() < 6 ) return 0;	
		try { 
			return Integer.parseInt( tl.getToken(5).substring(2, 6) ); 														// Year component
		} catch (Exception e) {
			return 0;
		}
	}
	
	public final Date getExpiryDate(String key) {
		if(key == null) return null;
		TokenList tl = parseToken(key); 
		if(tl == null) return null;
		try {
			// A day count in the fourth token that is not a number ends in the catch and yields
			// null.
			int days = Integer.parseInt(  tl.getToken(3) );		// Number of days
			if( days == 0 ) {									// 0 means unlimited
				return getUnlimitedDate();						// so, we set that to Feb 1 2222
			} else {
				// Month is zero-based, so this is Jan 1 2010; a day count of 365 gives Jan 1 2011.
				GregorianCalendar c = new GregorianCalendar   ( 2010, 0, 1);
				c.add(Calendar.DATE, days); 					// Base date + numOfDays
				return c.getTime();
			}		
		} catch (Exception e) {
		}		
		return null;
	}
	
	/**
	 * Date used for keys that never expire.
	 */
	static public Date  getUnlimitedDate() {
		// Month index 1 is February.
		return new GregorianCalendar  ( 2222, 1, 1).getTime();	// Feb 1 2222
	}
	
	/**
	 * Splits the key on dashes; returns null unless it has exactly six tokens.
	 */
	private static TokenList parseToken(String key) {
		TokenList tl = new TokenList (key, "-");
		// Keys with any other number of dash-separated parts are rejected, e.g. "a-b-c-d-e-f"
		// passes, "a-b-c" does not.
		if( tl.size() != 6 ) return null;		
		return tl;		
	}	
	
	/**
	 * Reads the two digits at offset in the second token; returns -1 when the token is too short
	 * or not numeric.
	 */
	private int getTwoDigitField(String key, int offset) {
		TokenList tl = parseToken(key); 
		if(tl == null) return -1;
		String value = tl.getToken(1);
		if( value.length() < offset + 2 ) return -1;
		try { 
			return Integer.parseInt( value.substring(offset, offset + 2) ); 	// Two digits from offset
		} catch (Exception e) {
			return -1;
		}		
	}		

	public final boolean validate ( String key, String code, String expiryDate, int product ) {
		TokenList tl = parseToken(key); 
		if(tl == null) return false;
				
		try {
			int days = Integer.parseInt(  tl.getToken(3) );					// Number of days
			Date d = getExpiryDate(key);
			// Only time-limited keys replace the caller's expiryDate with the computed one; a day
			// count of 0 keeps the argument as given.
			if( days > 0 ) { 		
				// d is non-null here because the same fourth token already parsed as a number.
				if( d.getTime() < System.currentTimeMillis() ) return false;
				if( 0 < expiryTime && expiryTime < System.currentTimeMillis() ) return false; 	
												// The expiry is passed
				expiryDate = GenericUtils.formatDateYyyyMmDd( d );				
			}
		} catch (Exception e) {
			return false;
		}
		
		StringBuffer fromKeyView = new StringBuffer();
		StringBuffer fromKeyPrint = new StringBuffer();
		StringBuffer fromKeyRemove = new StringBuffer();
		
		int year = getYearField(key);
		getExpiryDate(key);
				
		int productCode 	= getTwoDigitField(key, 4);
		// First four characters of the second token, or null if it is too short
		int prefixLength = 4;
		TokenList prefixTokens;
		// Requires six characters in the second token but keeps only the first four; when absent,
		// concatenation below inserts the text "null".
		String productPrefix = key == null ? null
				: (prefixTokens = parseToken(key)) == null ? null
				: prefixTokens.getToken(1).length() < prefixLength + 2 ? null
				: prefixTokens.getToken(1).substring(0, prefixLength);
		// The year is left-padded to at least three digits, e.g. 7 becomes "007"; the field order
		// must match how the key was built.
		String plainKey = code + expiryDate + GenericUtils.padLeft( String.valueOf( year ), 3, '0') + productCode + productPrefix;
		String reversedKey = GenericUtils.reverseString( plainKey );
		String rHash = GenericUtils.computeHash  ( 
				String.valueOf( productCode ) + "WINDOWS" + year + GenericUtils.reverseString( expiryDate ) + code + productPrefix, code );
		String vHash = GenericUtils.computeHash  ( 
				plainKey, code );
		String pHash = GenericUtils.computeHash  ( 
				reversedKey, code );

		fromKeyView.append( vHash );
		fromKeyPrint.append( pHash  );
		fromKeyRemove.append( rHash );
	
		// Tokens 0, 2 and 4 must each match their hash, ignoring case; all three are required.
		if( tl.getTokenOrDefault(0, "View").equalsIgnoreCase( fromKeyView.toString() ) 
				&& tl.getTokenOrDefault(2, "Print").equalsIgnoreCase( fromKeyPrint.toString() ) 
				&& tl.getTokenOrDefault(4, "Remove").equalsIgnoreCase( fromKeyRemove.toString() ) ) {

			return true;
		}
		return false;
	}
}
