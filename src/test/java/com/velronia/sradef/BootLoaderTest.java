package com.velronia.sradef;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's start: BootLoader brings up the database, the workers and the web server on
 * 127.0.0.1:5800, whose admin pages are reached through the operation names of WorkerMappings.xml.
 */
public class BootLoaderTest {

	@BeforeClass
	public static void startServer() {
		System.setProperty("sradef.data.path", new File("classes").getAbsolutePath() + File.separator);
		BootLoader.main(new String[0]);
	}

	private static String call(String query, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:5800/app?" + query).openConnection();
		if (form != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) page.write(buf, 0, n);
		in.close();
		return page.toString("UTF-8");
	}

	@Test
	public void firstStartOffersTheSetupPage() throws Exception {
		String page = call("operation=0", null);
		assertTrue(page, page.contains("name=\"operation\" value=\"setup\""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String page = call("operation=login", "userid=admin&password=wrong");
		assertTrue(page, page.contains("Invalid user id or password"));
	}
}
