package com.velronia.ajaxfe.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The web file manager's and the folder picker's GWT-RPC services, called through the running
 * server at the paths their compiled clients call, with the serialization policy the build wrote
 * into the web root, in the session of a browser logged in through the login page.
 */
public class RpcServicesTest {

	private static final String STRING = "java.lang.String/2004016611";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void fileManagerListsTheUsersProfileAndItsFilesForDownload() throws Exception {
		File file = new File(TestServer.REPO, TestServer.USER + "/Web28/data/x.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "explored\n".getBytes("UTF-8"));
		String session = login(TestServer.USER, TestServer.PASSWORD);

		String points = rpc(session, "ajaxfe", "fileman", "com.velronia.ajaxfe.client.FileManService", "getMountingPoints");
		assertTrue(points, points.startsWith("//OK") && points.contains("\"Web28$\""));
		String files = rpc(session, "ajaxfe", "fileman", "com.velronia.ajaxfe.client.FileManService", "getFiles",
				STRING, STRING, STRING, "Web28$", "/data", "");
		assertTrue(files, files.startsWith("//OK") && files.contains("\"x.txt\""));
		assertArrayEquals(Files.readAllBytes(file.toPath()), send(session, "/app?operation=dn&fn=Web28%24%2Fdata%2Fx.txt", null, null));
	}

	@Test
	public void folderPickerListsServerFoldersForTheAdmin() throws Exception {
		String session = login("admin", TestServer.ADMIN_PASSWORD);
		String folders = rpc(session, "ajaxofd", "ofd", "com.velronia.ajaxofd.client.OpenFileDlgService", "getFolderNames",
				STRING, TestServer.DIR.getPath());
		assertTrue(folders, folders.startsWith("//OK") && folders.contains("\"repo\"") && folders.contains("\"data\""));
	}

	/** Logs in through the login page and answers the session cookie. */
	private static String login(String user, String password) throws Exception {
		String[] cookie = new String[1];
		send(null, "/app?operation=login", "uid=" + user + "&pwd=" + password, cookie);
		return cookie[0];
	}

	/**
	 * A GWT-RPC call as the compiled client makes it: the parameter types, then their values,
	 * follow the method name in the string table.
	 */
	private static String rpc(String session, String module, String service, String type, String method, String... parameters) throws Exception {
		String[] policy = new File("classes/htdocs/webapps/ROOT/" + module).list((dir, name) -> name.endsWith(".gwt.rpc"));
		String[] strings = new String[4 + parameters.length];
		strings[0] = TestServer.URL + "/" + module + "/";
		strings[1] = policy[0].substring(0, policy[0].length() - ".gwt.rpc".length());
		strings[2] = type;
		strings[3] = method;
		System.arraycopy(parameters, 0, strings, 4, parameters.length);
		StringBuilder body = new StringBuilder("7|0|" + strings.length + "|");
		for (String s : strings) {
			body.append(s).append('|');
		}
		body.append("1|2|3|4|").append(parameters.length / 2).append('|');
		for (int i = 0; i < parameters.length; i++) {
			body.append(5 + i).append('|');
		}
		return new String(send(session, "/" + module + "/" + service, body.toString(), null), "UTF-8");
	}

	private static byte[] send(String session, String path, String body, String[] cookie) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.URL + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (session != null) {
			con.setRequestProperty("Cookie", session);
		}
		if (path.indexOf("/app") < 0) {
			con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
			con.setRequestProperty("X-GWT-Permutation", "test");
		}
		if (body != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		if (cookie != null) {
			String set = con.getHeaderField("Set-Cookie");
			cookie[0] = set.substring(0, set.indexOf(';'));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream()) {
			if (in != null) {
				in.transferTo(answer);
			}
		}
		return answer.toByteArray();
	}
}
