package app.crypt;

import java.util.Date;
import java.util.GregorianCalendar;

public final class LicenseValidator {
	private static long lastCheckTime;
	static {
		lastCheckTime = 0;
	}
	
	// the 6th part of the serial number holds a 2 character prefix
	// followed by the 4 digit build number

	private int parseBuildNumber(String serial) {
		if (serial == null) return 0;
		TokenList tok = tokenizeSerial(serial);
		if (tok == null) return 0;
		if (tok.getToken(5).length() < 6) return 0;
		int build = 0;
		try {
			String mainBuild = tok.getToken(5).substring(2, 6);
			build = Integer.parseInt(mainBuild);
		} catch (Exception ex) {
			build = 0;
		}
		
		return build;
	}
	
	/**
	 * Part 4 (index 3) is a day count added to a fixed base date, and 0 means perpetual. Returns
	 * null if the serial does not have 6 parts or that part is not a number.
	 */
	public final Date getExpirationDate(String serial) {
		GregorianCalendar gc = null;

		if (serial == null) { return null; }
		TokenList tok = tokenizeSerial(serial);
		if (tok == null) return null;
		try {
			int releaseDate = Integer.parseInt(tok.getToken(3));
			if (releaseDate == 0) {
				// perpetual
				return getPerpetualDate();
			}
			gc = new GregorianCalendar(2010, 0, 1);
			gc.add(GregorianCalendar.DATE, releaseDate);
			return gc.getTime();
		} catch (Exception ignore) { return null; }

	}
	
	
	public static Date getPerpetualDate() {
		return new GregorianCalendar(2222, 1, 1).getTime();
	}

	/**
	 * Every parser here depends on exactly 6 dash-separated parts; any other count yields null.
	 */
	private static TokenList tokenizeSerial(String serial) {
		TokenList tok = new TokenList(serial, "-");
		if (tok.count() != 6) { return null; }
		return tok;
	}
	
	
	/**
	 * Example: part "SCPR01" with offset 4 gives 1. Returns -1 if the part is too short or not
	 * numeric.
	 */
	private int parseIdentifierPart(String serial, int productCode) {
		// reads the 2 digit number at the given offset in the 2nd part of the serial number

		int type = -1;
		TokenList tok = tokenizeSerial(serial);
		if (tok == null) return type;
		String typePart = tok.getToken(1);
		if (typePart.length() < (productCode + 2)) {
			return type;
		}
		try { 
			type = Integer.parseInt(typePart.substring(productCode, productCode + 2));
		} catch (Exception ex) {
			type = -1;
		}
		return type;
	}

	
	public final boolean validate(
							String serial, 
							String productCode, 
							String companyName, 
							int productType) {
		/*
		 * compares the 3 hashes found in the serial number (parts 0, 2 and 4)
		 * with the ones calculated from the product code, the company name
		 * and the serial number itself; all 3 have to match
		 */

		final long hardCodedCutoffTime = 0;
		TokenList tok = tokenizeSerial(serial);
		if (tok == null) return false;
		try {
			
			int releaseDate = Integer.parseInt(tok.getToken(3));
			Date thirdDateField = getExpirationDate(serial);
			if (productCode.equals("xeentr") || productCode.equals("xecomm") || productCode.equals("syment")) {
				// these products ignore the date part of the serial number

				if (tok.count() == 6) {
					serial = tok.getToken(0) + '-' + tok.getToken(1) + '-' + 
						tok.getToken(2) + "-000000-" + 
							tok.getToken(4) + '-' + tok.getToken(5);
				}
			} else {
				if (releaseDate > 0) {
					// Date check: valid for period?
					if (thirdDateField.getTime() < System.currentTimeMillis()) {
						return false;  // too old to run
					}
					if (hardCodedCutoffTime > 0 && hardCodedCutoffTime < System.currentTimeMillis()) {
						if (tok.getToken(1).equals("SCPR01")) {
							return false; // not entitled
						}
					}
					// From here on the formatted expiry date, not the given company name, goes
					// into the hashes, so a dated serial is bound to its date.
					companyName = Util.formatDate(thirdDateField);
				}
			}

		} catch (Exception e) {
			// Any parse failure rejects the serial, including a null productCode.
			return false;
		}

		StringBuffer printValue = new StringBuffer();
		StringBuffer copyValue = new StringBuffer();
		StringBuffer emailValue = new StringBuffer();
				
		int buildNumber = parseBuildNumber(serial);
		int typeNumber = parseIdentifierPart(serial, 4);
		// first 4 characters of the 2nd part, if that part has at least 6
		String typePrefix = null;
		if (serial != null) {
			TokenList prefixTok = tokenizeSerial(serial);
			if (prefixTok != null && prefixTok.getToken(1).length() >= 4 + 2) {
				typePrefix = prefixTok.getToken(1).substring(0, 4);
			}
		}
		String typeString = "WINDOWS";
		

		// If part 2 is shorter than 6 characters, typeNumber is -1 and typePrefix is null, which
		// string concatenation writes as "null".
		String cat1 = productCode + companyName
									+ Util.padLeft(String.valueOf(buildNumber), 3, '0')
									+ String.valueOf(typeNumber) + typePrefix;
		String cat1Normalized = Util.normalizeText(cat1);

		String cat2 = String.valueOf(typeNumber) + typeString + String.valueOf(buildNumber)
						+ Util.normalizeText(companyName) + productCode + typePrefix;

		String h3 = Util.hashWithKey(cat2, productCode);
		String h1 = Util.hashWithKey(cat1, productCode);
		String h2 = Util.hashWithKey(cat1Normalized, productCode);
		
		printValue.append(h1);
		copyValue.append(h2);
		emailValue.append(h3);
		
		if (System.getProperty("under.junit.testing") != null && 
				System.getProperty("under.junit.testing").equalsIgnoreCase("true")== true) {
			System.out.println("BandOne: " + printValue + ", Two: " + copyValue + ", Three: " + emailValue);
		}
		// The hashes are compared ignoring case.
		if (tok.getTokenOrDefault(0, "View").equalsIgnoreCase(printValue.toString()) &&
				tok.getTokenOrDefault(2, "Print").equalsIgnoreCase(copyValue.toString()) && 
					tok.getTokenOrDefault(4, "Remove").equalsIgnoreCase(emailValue.toString())) {
			return true;
		} else {
			return false;
		}
	}

}
