package com.velronia.syncrify.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velronia.sradef.TestServer;
import com.velronia.syncrify.protocol.ChunkTransfer;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.syncrify.protocol.SeedingRequest;
import com.velronia.syncrify.protocol.StringResponse;

/**
 * Backups by 005's console engine (ConsoleSyncClient and its BackupEngine), which the tests use as
 * their uploader (`SyncrifyClient -console` runs 001's ConsoleClient), against the test server:
 * files land byte-identical, a changed file keeps its earlier versions up to the
 * user's setting (3), a file deleted locally goes from the server, a single-file restore brings
 * the server's copy back, and seeding dates the server's copies as the client's.
 */
public class ConsoleBackupTest {

	private static final Random random = new Random(23);

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void smallFileSetIsBackedUpVersionedPrunedAndRestored() throws Exception {
		File src = folder("small");
		File a = write(new File(src, "a.bin"), 21);
		File b = write(new File(src, "b.bin"), 50 * 1024);
		File c = write(new File(src, "sub/c.txt"), 10);
		backup(src, "small");
		for (File f : new File[] { a, b, c }) {
			assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(serverCopy("small", f, src).toPath()));
		}

		assertTrue(c.delete());
		for (int i = 1; i <= 4; i++) {
			write(a, 30 + i);
			a.setLastModified(a.lastModified() + i * 60000L);
			backup(src, "small");
			assertEquals(Math.min(i, 3), versionsOf(serverCopy("small", a, src)));
		}
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(serverCopy("small", a, src).toPath()));
		assertFalse(serverCopy("small", c, src).exists());

		byte[] aOnServer = Files.readAllBytes(a.toPath());
		byte[] bOnServer = Files.readAllBytes(b.toPath());
		write(b, 50 * 1024);
		assertTrue(a.delete());
		ClientProfile profile = new ClientProfile(null);
		profile.setServerUrl(TestServer.URL);
		profile.setUserEmail(TestServer.USER);
		profile.setPassword(TestServer.PASSWORD);
		profile.setProfileName("small");
		profile.addIncludedFolder(src);
		profile.findIncludedHolder(src).setServerPath("data");
		for (File f : new File[] { a, b }) {
			StringBuffer message = new StringBuffer();
			assertTrue(new BackupEngine(new ConsoleSyncClient()).backupFile(0, profile, f, message));
			assertTrue(message.toString(), message.toString().contains("restored"));
		}
		assertArrayEquals(aOnServer, Files.readAllBytes(a.toPath()));
		assertArrayEquals(bOnServer, Files.readAllBytes(b.toPath()));
	}

	@Test
	public void fileJustOverTheChunkSizeIsSentInChunksAndPatched() throws Exception {
		File src = folder("large");
		File big = write(new File(src, "big.bin"), ChunkTransfer.chunkSize + 1);
		backup(src, "large");
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(serverCopy("large", big, src).toPath()));

		byte[] changed = Files.readAllBytes(big.toPath());
		changed[changed.length / 2] ^= 1;
		Files.write(big.toPath(), changed);
		big.setLastModified(big.lastModified() + 60000L);
		backup(src, "large");
		assertArrayEquals(changed, Files.readAllBytes(serverCopy("large", big, src).toPath()));
	}

	@Test
	public void seedingDatesTheServersCopiesAsTheClients() throws Exception {
		File src = folder("seed");
		File a = write(new File(src, "a.bin"), 100);
		backup(src, "seed");
		File onServer = serverCopy("seed", a, src);
		assertTrue(onServer.setLastModified(978307200000L));

		BackupEngine engine = new BackupEngine(new ConsoleSyncClient());
		int job = engine.startBackup(TestServer.URL, TestServer.USER, TestServer.PASSWORD, 1, "", "seed");
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.URL + "/app?operation=br").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		SeedingRequest request = new SeedingRequest(job);
		request.setUserId(TestServer.USER);
		request.setPassword(TestServer.PASSWORD);
		request.setProfileName("seed");
		request.setFolder(src, "data");
		request.setRootFolder(src);
		OutputStream out = con.getOutputStream();
		request.send(out);
		ProtocolMessage reply = ProtocolMessage.read(con.getInputStream());
		engine.sendMessage(1, job, TestServer.URL, 0, TestServer.USER, "seed");

		assertEquals("1 file(s) were updated.", ((StringResponse) reply).getMessage());
		assertEquals(a.lastModified(), onServer.lastModified());
	}

	private static void backup(File src, String profile) {
		new ConsoleSyncClient().runFromArgs(new String[] { "-console", "-u", TestServer.USER, "-p", TestServer.PASSWORD,
				"-pr", profile, "-sp", "data", src.getPath(), TestServer.URL });
	}

	private static File folder(String name) {
		File dir = new File(TestServer.DIR, "console/" + name);
		dir.mkdirs();
		return dir;
	}

	private static File write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		random.nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	private static File serverCopy(String profile, File f, File src) {
		return new File(TestServer.REPO, TestServer.USER + "/" + profile + "/data/" + src.toPath().relativize(f.toPath()));
	}

	private static int versionsOf(File f) {
		String[] names = f.getParentFile().list((dir, name) -> name.startsWith(f.getName() + ".") && name.endsWith("_synver"));
		return names.length;
	}
}
