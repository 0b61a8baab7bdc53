package com.velronia.sradef.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The admin's fileDownload serves a file of the server's working folder, by a relative name or,
 * with absPath, by an absolute one, and no file outside that folder.
 */
public class FileDownloadTest {

	private static File inside;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// a fresh admin session: a JavaFX test run before sets a default cookie handler that sends its own
		TestServer.call("operation=login", "uid=admin&pwd=" + TestServer.ADMIN_PASSWORD);
		inside = new File(TestServer.DIR, "download.txt");
		Files.write(inside.toPath(), "inside\n".getBytes("UTF-8"));
	}

	private static String download(String name, boolean absPath) throws Exception {
		return TestServer.call("operation=fileDownload&fn=" + URLEncoder.encode(name, "UTF-8") + (absPath ? "&absPath=1" : ""), null);
	}

	@Test
	public void fileOfTheWorkingFolderIsServed() throws Exception {
		assertEquals("inside\n", download(TestServer.DIR.getName() + "/download.txt", false));
		assertEquals("inside\n", download(inside.getAbsolutePath(), true));
	}

	@Test
	public void fileOutsideTheWorkingFolderIsRefused() throws Exception {
		File outside = new File(TestServer.DIR.getParentFile().getParentFile(), "pom.xml");
		String page = download("../pom.xml", false);
		assertTrue(page, page.contains("Requested file not found"));
		page = download(outside.getAbsolutePath(), true);
		assertTrue(page, page.contains("Requested file not found"));
	}
}
