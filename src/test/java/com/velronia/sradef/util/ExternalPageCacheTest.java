package com.velronia.sradef.util;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ExternalPageCacheTest {

	@Test
	public void relativeLinksOfAPageAtTheHostRootGetTheRootPath() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<a href=\"news.html\">News</a>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String page = ExternalPageCache.getInstance().fetchPage(base, 1);
			assertTrue(page, page.contains("href=\"" + base + "/news.html\""));
		} finally {
			server.stop(0);
		}
	}
}
