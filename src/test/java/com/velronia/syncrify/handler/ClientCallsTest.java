package com.velronia.syncrify.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import app.crypt.ClientUtils;
import app.xml.XmlReader;

import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.client.ConsoleSyncClient;
import com.velronia.syncrify.client.HttpPoster;
import com.velronia.syncrify.ping.PingData;

/**
 * The calls the clients make over HTTP, by the operation names and parameters the client code
 * sends, against the running server, answered from the data of its backup user. The files are
 * backed up first by the console engine (ConsoleSyncClient and its BackupEngine).
 */
public class ClientCallsTest {

	private static final String LOGIN = "uid=" + TestServer.USER + "&pwd=" + TestServer.PASSWORD;
	private static File source;
	private static File backedUp;

	@BeforeClass
	public static void backUpAFolder() throws Exception {
		TestServer.start();
		source = new File(TestServer.DIR, "src");
		new File(source, "sub").mkdirs();
		Files.write(new File(source, "a.txt").toPath(), "hello\n".getBytes("UTF-8"));
		byte[] data = new byte[70000];
		new java.util.Random(22).nextBytes(data);
		Files.write(new File(source, "sub/b.bin").toPath(), data);
		new ConsoleSyncClient().runFromArgs(new String[] { "-console", "-u", TestServer.USER, "-p", TestServer.PASSWORD,
				"-pr", "Docs", "-sp", "data", source.getPath(), TestServer.URL });
		backedUp = new File(TestServer.REPO, TestServer.USER + "/Docs/data");
	}

	@Test
	public void versionAnswersTheUsersLogin() throws Exception {
		assertTrue(TestServer.callWithoutSession("operation=version&" + LOGIN, null).startsWith("6|1|"));
	}

	@Test
	public void versionRefusesAWrongPassword() throws Exception {
		try {
			assertEquals("6|0|-1|-1|", TestServer.callWithoutSession("operation=version&uid=" + TestServer.USER + "&pwd=Wrong123", null).trim());
		} finally {
			LoginAttemptTracker.getInstance().clearAttempts();
		}
	}

	@Test
	public void serverSideFolderListBlocksAfterRepeatedWrongPasswords() throws Exception {
		AppConfig.getInstance().addConfigValue("ssCacheEnabled", "true", ConfigHolder.CT_BOOLEAN);
		try {
			for (int i = 0; i < 5; i++) {
				TestServer.callWithoutSession("operation=fetchSSCFL", "uid=" + TestServer.USER + "&pwd=Wrong123&pn=Docs");
			}
			assertEquals("ACCESS_DENIED", TestServer.callWithoutSession("operation=fetchSSCFL", LOGIN + "&pn=Docs").trim());
		} finally {
			LoginAttemptTracker.getInstance().clearAttempts();
			AppConfig.getInstance().setConfigValue("ssCacheEnabled", "false");
		}
	}

	@Test
	public void uploadedProfileIsFetchedBackAsSent() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BackupProfile><profileName>Docs</profileName>"
				+ "<userEmail>" + TestServer.USER + "</userEmail></BackupProfile>";
		assertEquals("Ok", TestServer.callWithoutSession("operation=uppr",
				LOGIN + "&dir=1&cver=856&fileName=Docs.syncrify&data=" + URLEncoder.encode(xml, "UTF-8")).trim());
		assertEquals(xml, TestServer.callWithoutSession("operation=fpx", LOGIN + "&fileName=Docs.syncrify").trim());
		// the folder sync client's profile, under its own extension
		assertEquals("Ok", TestServer.callWithoutSession("operation=uppr",
				LOGIN + "&dir=1&cver=876&fileName=sboxp_bob.syncrbox&data=" + URLEncoder.encode(xml, "UTF-8")).trim());
		assertEquals(xml, TestServer.callWithoutSession("operation=fpx", LOGIN + "&fileName=sboxp_bob.syncrbox").trim());
	}

	@Test
	public void fileListHoldsTheBackedUpFiles() throws Exception {
		String list = TestServer.callWithoutSession("operation=fetchfl", LOGIN + "&fn=Docs%24data&includeDir=1");
		assertTrue(list, list.contains("|6|/data/a.txt") && list.contains("|70000|/data/sub/b.bin"));
		// one file by the server's own path, as the restore asks for its date
		String one = TestServer.callWithoutSession("operation=fetchfl", LOGIN + "&fn=Docs%24/data/a.txt");
		assertTrue(one, one.trim().endsWith("|6|/data/a.txt"));
	}

	@Test
	public void restoreDownloadIsTheBackedUpFile() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("operation", "dnwa");
		parameters.put("fn", "Docs$data/sub/b.bin");
		parameters.put("uid", TestServer.USER);
		parameters.put("pwd", TestServer.PASSWORD);
		try (InputStream in = new HttpPoster().post(TestServer.URL + "/app", parameters, 60000).getInputStream()) {
			assertArrayEquals(Files.readAllBytes(new File(source, "sub/b.bin").toPath()), in.readAllBytes());
		}
	}

	@Test
	public void olderVersionsAreListedThenRemoved() throws Exception {
		File version = new File(backedUp, "a.txt.1_3_0_synver");
		Files.write(version.toPath(), "hi\n".getBytes("UTF-8"));
		String versions = TestServer.callWithoutSession("operation=over", LOGIN + "&fn=Docs%24data/a.txt");
		assertTrue(versions, versions.startsWith("-1_6_") && versions.contains("\r\n1_3_"));
		assertEquals("100", TestServer.callWithoutSession("operation=cu", LOGIN + "&st=dov&pn=Docs").trim());
		for (int i = 0; i < 50 && version.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(version.exists());
		assertTrue(new File(backedUp, "a.txt").exists());
	}

	@Test
	public void versionsOfAFileWithASemicolonInItsName() throws Exception {
		Files.write(new File(backedUp, "c;d.txt").toPath(), "hello\n".getBytes("UTF-8"));
		Files.write(new File(backedUp, "c;d.txt.1_3_0_synver").toPath(), "hi\n".getBytes("UTF-8"));
		String versions = TestServer.callWithoutSession("operation=over", LOGIN + "&fn=Docs%24data/c%3Bd.txt");
		assertTrue(versions, versions.startsWith("-1_6_") && versions.contains("\r\n1_3_"));
	}

	@Test
	public void pingOfANewClientIsAnswered() throws Exception {
		PingData ping = new PingData();
		ping.setHostName("host22");
		ping.setRunningSince(System.currentTimeMillis());
		ping.setEnabled(true);
		String answer = TestServer.callWithoutSession("operation=cp", "st=sp&pd=" + URLEncoder.encode(ping.toXml(), "UTF-8"));
		assertTrue(answer, ping.parseResponse(answer));
		// a client the server has not seen yet is asked for its next run information
		assertEquals(4, ping.getReturnCode());
	}

	@Test
	public void syncriBoxArtifactOfAFolderWithAnAmpersandIsReadBack() throws Exception {
		TestServer.callWithoutSession("operation=sboxSync", LOGIN + "&cid=pc1&spath=Docs&dfn=R%26D");
		String answer = TestServer.callWithoutSession("operation=sboxSync", LOGIN + "&cid=pc2&st=fetch&lastid=0");
		XmlReader reader = new XmlReader(ClientUtils.toStream(answer));
		assertEquals("R&D", reader.readPath("/SyncriBox/SyncriBoxArtfacts/SyncriBoxArtifact/DeeperFolderName"));
	}
}
