package com.velronia.sradef;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.util.LoginAttemptTracker;

/**
 * The server's start: BootLoader brings up the database, the workers and the web server, whose
 * admin pages are reached through the operation names of WorkerMappings.xml.
 */
public class BootLoaderTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void firstStartOffersTheSetupPage() throws Exception {
		assertTrue(TestServer.wizardPages[0], TestServer.wizardPages[0].contains("name=\"operation\" value=\"setup\""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			String page = TestServer.callWithoutSession("operation=login", "uid=admin&pwd=wrong");
			assertTrue(page, page.contains("Invalid user id or password"));
		} finally {
			LoginAttemptTracker.getInstance().clearAttempts();
		}
	}
}
