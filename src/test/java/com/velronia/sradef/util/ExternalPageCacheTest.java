package com.velronia.sradef.util;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ExternalPageCacheTest {

	/** Serves the page at a fresh local address and returns that address and the cached page. */
	private static String[] fetch(String html) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = html.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			return new String[] { base, ExternalPageCache.getInstance().fetchPage(base, 1) };
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void relativeLinksOfAPageAtTheHostRootGetTheRootPath() throws Exception {
		String[] r = fetch("<a href=\"news.html\">News</a>");
		assertTrue(r[1], r[1].contains("href=\"" + r[0] + "/news.html\""));
	}

	@Test
	public void mailScriptAndFragmentLinksStayAsTheyAre() throws Exception {
		String[] r = fetch("<a href=\"mailto:a@b.example\">m</a><a href=\"javascript:void(0)\">j</a><a href=\"#top\">t</a>");
		assertTrue(r[1], r[1].contains("href=\"mailto:a@b.example\"") && r[1].contains("href=\"javascript:void(0)\"")
				&& r[1].contains("href=\"#top\""));
	}
}
