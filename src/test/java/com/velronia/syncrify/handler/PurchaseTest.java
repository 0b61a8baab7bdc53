package com.velronia.syncrify.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * Without a licence the server keeps one backup user: adding a second one shows the purchase page
 * and the user is not added.
 */
public class PurchaseTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void secondUserGoesToThePurchasePageAndIsRefused() throws Exception {
		File repo = new File(TestServer.DIR, "repo2");
		repo.mkdirs();
		String page = TestServer.call("operation=manageUsers", "st=addUser&fullName=Carol&login=carol@example.com&password=CarolPw1"
				+ "&selectedPath=" + repo.getPath() + "&diskQuota=-1&numVersionsToKeep=3");
		assertTrue(page, page.contains("<h2>PurchaseLicense</h2>"));
		String users = TestServer.call("operation=manageUsers", null);
		assertTrue(users, users.contains("<td>" + TestServer.USER + "</td>"));
		assertFalse(users, users.contains("carol@example.com"));
	}
}
