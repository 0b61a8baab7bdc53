package com.velronia.sradef.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WhoIsOnTrackerTest {

	@Test
	public void visitorsAreListedByTheirSite() {
		WhoIsOnTracker tracker = WhoIsOnTracker.getInstance();
		tracker.addVisitor("10.0.0.1", null, null, "siteA");
		tracker.addVisitor("10.0.0.2", null, null, "siteB");
		tracker.addVisitor("10.0.0.3", null, null, "siteA");

		assertEquals(2, tracker.getVisitorsByGroup("siteA").size());
		assertEquals("10.0.0.2", ((VisitorInfo) tracker.getVisitorsByGroup("siteB").get(0)).address);
	}
}
