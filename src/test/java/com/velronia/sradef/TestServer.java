package com.velronia.sradef;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: one server for the whole test run, started as ServerService starts it (BootLoader)
 * from a fresh copy of its settings and pages, then set up through its pages as an admin would:
 * the setup wizard, the admin's login and one backup user with a repository folder.
 * Its ports come from -DtestServerPort (default 5800): web server, fail-over web server, Derby and
 * the status console on that port and the three after it, so that runs side by side don't meet.
 */
public final class TestServer {

	public static final String ADMIN_PASSWORD = "Secret12";
	public static final String ADMIN_EMAIL = "admin@example.com";
	public static final String USER = "bob@example.com";
	public static final String PASSWORD = "BobPass1";

	public static final int PORT = Integer.getInteger("testServerPort", 5800);
	public static final String URL = "http://127.0.0.1:" + PORT;
	/** Working folder of the run: data/ (settings and pages), home/ (user.home), repo/ (the user's repository). */
	public static final File DIR = new File("test-server").getAbsoluteFile();
	public static final File REPO = new File(DIR, "repo");

	/** The pages the setup wizard answered, step by step (first page, step2, step3, stepSmtp, saveSmtp, saveUpnp). */
	public static final String[] wizardPages = new String[6];
	/** The page the wizard answered when the SMTP settings were first sent without a server host. */
	public static String emptySmtpPage;

	private static String adminSession;
	private static boolean started;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		delete(DIR.toPath());
		delete(new File("db").getAbsoluteFile().toPath());
		File data = new File(DIR, "data");
		copy(new File("../009_velronia/src/main/resources/config").toPath(), new File(data, "config").toPath());
		copy(new File("classes/htdocs").toPath(), new File(data, "htdocs").toPath());
		REPO.mkdirs();
		new File(DIR, "home").mkdirs();
		Path app = new File(data, "config/AppConfig.xml").toPath();
		Files.write(app, new String(Files.readAllBytes(app), "UTF-8")
				.replace("value=\"5800\"", "value=\"" + PORT + "\"")
				.replace("</parameters>", "<parameter name=\"failureOverHttpPort\" value=\"" + (PORT + 1) + "\" type=\"2\"/></parameters>")
				.getBytes("UTF-8"));
		Path stat = new File(data, "config/StaticConfig.xml").toPath();
		Files.write(stat, new String(Files.readAllBytes(stat), "UTF-8")
				.replace("<dbPort>4401</dbPort>", "<dbPort>" + (PORT + 2) + "</dbPort>").getBytes("UTF-8"));
		System.setProperty("syncrify.status.server.port", String.valueOf(PORT + 3));
		System.setProperty("user.home", new File(DIR, "home").getPath());
		System.setProperty("sradef.data.path", data.getPath() + File.separator);
		BootLoader.main(new String[0]);

		wizardPages[0] = call("operation=0", null);
		wizardPages[1] = call("operation=setup&st=step2", null);
		wizardPages[2] = call("operation=setup", "st=step3&password1=" + ADMIN_PASSWORD + "&password2=" + ADMIN_PASSWORD + "&restrictToLocalhost=false");
		wizardPages[3] = call("operation=setup", "st=stepSmtp&adminEmail=" + ADMIN_EMAIL);
		emptySmtpPage = call("operation=setup", "st=saveSmtp&smtpServerHost=&smtpServerPort=25&security=None");
		wizardPages[4] = call("operation=setup", "st=saveSmtp&smtpServerHost=localhost&smtpServerPort=25&security=None");
		wizardPages[5] = call("operation=setup", "st=saveUpnp");
		call("operation=login", "uid=admin&pwd=" + ADMIN_PASSWORD);
		call("operation=manageUsers", "st=addUser&fullName=Bob&login=" + USER + "&password=" + PASSWORD
				+ "&selectedPath=" + REPO.getPath() + "&diskQuota=-1&numVersionsToKeep=3");
	}

	/** A call in the admin's session: GET when form is null, else a POST of the form. */
	public static String call(String query, String form) throws Exception {
		return fetch(query, form, true);
	}

	/** A call as a client makes it, with no session. */
	public static String callWithoutSession(String query, String form) throws Exception {
		return fetch(query, form, false);
	}

	private static String fetch(String query, String form, boolean asAdmin) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(URL + "/app?" + query).openConnection();
		con.setInstanceFollowRedirects(false);
		if (asAdmin && adminSession != null) {
			con.setRequestProperty("Cookie", adminSession);
		}
		if (form != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		String cookie = con.getHeaderField("Set-Cookie");
		if (asAdmin && cookie != null && cookie.startsWith("JSESSIONID=")) {
			adminSession = cookie.substring(0, cookie.indexOf(';') > 0 ? cookie.indexOf(';') : cookie.length());
		}
		InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(page);
			in.close();
		}
		return page.toString("UTF-8");
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	private static void delete(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
