package com.velronia.syncrify.dr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.velronia.sradef.TestServer;

public class DrRunnerTest {

	/** A backup server that answers every block with a directory listing (31), not a copy result (5). */
	@Test
	public void uploadWithoutACopyResultForItsBlockFails() throws Exception {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		out.writeInt(31);	// operation code
		out.writeInt(0);	// job number
		out.writeLong(0);	// sync token
		out.writeInt(0);	// empty extra information
		out.writeInt(0);	// no entries
		final byte[] answer = reply.toByteArray();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			while (in.read() != -1) {
				// the request and its block are read and dropped
			}
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream os = exchange.getResponseBody();
			os.write(answer);
			os.close();
		});
		server.start();
		try {
			File file = Files.createTempFile("dr", ".txt").toFile();
			file.deleteOnExit();
			Files.write(file.toPath(), "some data".getBytes("UTF-8"));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertFalse(new DrRunner(1).uploadFile(file, url, 0));
		} finally {
			server.stop(0);
		}
	}

	/** The test server made a DR slave on its DR page: a profile folder of its repository is deleted, a file outside it is not. */
	@Test
	public void slaveDeletesOnlyWhatLiesInItsRepositories() throws Exception {
		TestServer.start();
		File profile = new File(TestServer.REPO, TestServer.USER + "/Old");
		new File(profile, "sub").mkdirs();
		Files.write(new File(profile, "sub/a.txt").toPath(), "old".getBytes("UTF-8"));
		File outside = new File(TestServer.DIR, "keep.txt");
		Files.write(outside.toPath(), "keep".getBytes("UTF-8"));
		TestServer.call("operation=drsc", "st=save&drType=1");
		try {
			assertTrue(new DrRunner(1).deleteRemote(TestServer.URL, profile));
			assertFalse(profile.exists());
			assertFalse(new DrRunner(1).deleteRemote(TestServer.URL, outside));
			assertTrue(outside.exists());
		} finally {
			TestServer.call("operation=drsc", "st=save&drType=0");
		}
	}
}
