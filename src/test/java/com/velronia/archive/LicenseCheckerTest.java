package com.velronia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class LicenseCheckerTest {

	@Test
	public void expiryCountsDaysFromStartOf2010AndZeroIsPerpetual() {
		LicenseChecker lc = new LicenseChecker();
		assertEquals(new GregorianCalendar(2010, Calendar.FEBRUARY, 1).getTime(), lc.getExpiryDate("a-b-c-31-e-f"));
		assertEquals(LicenseChecker.getPerpetualDate(), lc.getExpiryDate("a-b-c-0-e-f"));
		assertNull(lc.getExpiryDate("a-b-c-31-e"));
		assertNull(lc.getExpiryDate("a-b-c-x-e-f"));
	}

	@Test
	public void refusesMalformedExpiredAndWrongCodeLicenses() {
		LicenseChecker lc = new LicenseChecker();
		assertFalse(lc.validateLicense("a-b-c-0-e", "phrase", "20300101", 4));
		assertFalse(lc.validateLicense("a-AB0412-c-x-e-AB0123", "phrase", "20300101", 4));
		// one day after 1 January 2010: long past
		assertFalse(lc.validateLicense("a-AB0412-c-1-e-AB0123", "phrase", "20300101", 4));
		assertFalse(lc.validateLicense("View-AB0412-Print-0-Remove-AB0123", "phrase", "20300101", 4));
	}
}
