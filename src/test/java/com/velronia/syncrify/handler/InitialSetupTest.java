package com.velronia.syncrify.handler;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The setup wizard run through every step its pages post (TestServer runs it on the fresh server),
 * ending at the last page, after which the admin reaches the admin home and the admin list.
 */
public class InitialSetupTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void wizardRunsThroughEveryStepToTheAdminHome() throws Exception {
		String[] titles = { "SetupFirstPage", "SetupSecondPage", "SetupThirdPage", "SetupFourthPage", "SetupFW", "SetupLastPage" };
		for (int i = 0; i < titles.length; i++) {
			assertTrue(TestServer.wizardPages[i], TestServer.wizardPages[i].contains("<h2>" + titles[i] + "</h2>"));
		}
		String home = TestServer.call("operation=adminHome", null);
		assertTrue(home, home.contains("<h2>AdminHome</h2>"));
		String admins = TestServer.call("operation=manageAdmins", null);
		assertTrue(admins, admins.contains("<td>admin</td>"));
	}

	@Test
	public void smtpSettingsWithoutAServerShowTheSmtpPageAgain() throws Exception {
		assertTrue(TestServer.emptySmtpPage, TestServer.emptySmtpPage.contains("<h2>SetupFourthPage</h2>")
				&& TestServer.emptySmtpPage.contains("SMTP Server cannot be empty"));
	}
}
