package com.velronia.sradef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	public void loginFormRedirectsOrRefusesAWrongPassword() throws Exception {
		try {
			assertEquals("app?operation=0", postLoginForm("operation=login", TestServer.ADMIN_PASSWORD));
			assertEquals("/app?operation=adminHome", postLoginForm("operation=adminHome", TestServer.ADMIN_PASSWORD));
			String page = postLoginForm("operation=login", "wrong");
			assertTrue(page, page.contains("Invalid user id or password"));
		} finally {
			LoginAttemptTracker.getInstance().clearAttempts();
		}
	}

	/**
	 * In a new browser (its own cookies), asks for the page of query (the login page) and posts its
	 * form as a browser does: each named field with the value the page gave it, the admin's uid and
	 * password typed in. Answers where the server redirects to, or the page it answers instead.
	 */
	private static String postLoginForm(String query, String password) throws Exception {
		HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
		String page = browser.send(HttpRequest.newBuilder(URI.create(TestServer.URL + "/app?" + query)).build(), BodyHandlers.ofString()).body();
		StringBuilder form = new StringBuilder();
		Matcher field = Pattern.compile("<input type=\"\\w+\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?>").matcher(page.substring(page.indexOf("<form")));
		while (field.find()) {
			String name = field.group(1);
			String value = name.equals("uid") ? "admin" : name.equals("pwd") ? password : field.group(2) == null ? "" : field.group(2);
			form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpResponse<String> answer = browser.send(HttpRequest.newBuilder(URI.create(TestServer.URL + "/app"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form.toString())).build(), BodyHandlers.ofString());
		return answer.statusCode() == 302 ? answer.headers().firstValue("Location").orElse(null) : answer.body();
	}
}
