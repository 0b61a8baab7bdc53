package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * SyncrifyClient -console as a user starts it: main runs ConsoleClient and exits with its code,
 * so each run is a JVM of its own (its own client home) whose output and exit code are read.
 */
public class ConsoleClientTest {

	private final File home;
	private String output;

	public ConsoleClientTest() throws Exception {
		home = Files.createTempDirectory("consolehome").toFile();
	}

	/** A folder backed up to the test server: the job is asked for and answered; the unlicensed server refuses the files. */
	@Test
	public void consoleBackupReachesTheServer() throws Exception {
		TestServer.start();
		File folder = new File(home, "docs");
		folder.mkdirs();
		Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes("UTF-8"));

		int code = run("", "-skipRedir", "-u", TestServer.USER, "-p", TestServer.PASSWORD, "-pr", "consoleDocs",
				"-sp", "docs", folder.getPath(), TestServer.URL);

		assertEquals(output, 2, code);
		assertTrue(output, output.contains("Initial job number"));
		assertTrue(output, output.contains("ERROR_NO_REG_YET"));
		assertTrue(output, output.contains("Processing completed"));
	}

	/** Two files on disk, no server path: the target is brought to the source's content by block delta. */
	@Test
	public void localSyncNeedsNoServerPath() throws Exception {
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 + i / 1000);
		}
		File target = new File(home, "target.bin");
		Files.write(target.toPath(), data);
		data[100000] = 'x';
		File source = new File(home, "source.bin");
		Files.write(source.toPath(), data);

		int code = run("", "-skipRedir", source.getPath(), target.getPath());

		assertEquals(output, 2, code);
		assertTrue(output, Arrays.equals(data, Files.readAllBytes(target.toPath())));
	}

	/** -createProfile asks its questions and saves a profile that the window's profile list then loads. */
	@Test
	public void createProfileSavesWhatTheWindowLoads() throws Exception {
		File folder = new File(home, "photos");
		folder.mkdirs();
		String answers = "office\nhttp://127.0.0.1:5800\nann@example.com\nAnnPass1\n" + folder.getPath()
				+ "\n\n\n\n\n\n\n\n\n\n\n\n";

		int code = run(answers, "-createProfile");

		assertEquals(output, 3, code);
		String before = System.getProperty("syncrify.custom.home");
		System.setProperty("syncrify.custom.home", home.getPath());
		try {
			assertTrue(ClientProfile.listProfiles(false).toString(), ClientProfile.listProfiles(false).contains("office"));
			ClientProfile profile = new ClientProfile("office");
			assertEquals("http://127.0.0.1:5800", profile.getServerUrl());
			assertEquals("ann@example.com", profile.getUserEmail());
			assertEquals(folder.getPath(), profile.getIncludedObjects().get(0).getPath());
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.custom.home");
			} else {
				System.setProperty("syncrify.custom.home", before);
			}
		}
	}

	private int run(String input, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home.getPath(), "-Dsyncrify.custom.home=" + home.getPath(),
				"-cp", System.getProperty("java.class.path"), SyncrifyClient.class.getName(), "-console"));
		command.addAll(Arrays.asList(args));
		File log = new File(home, "console.out");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		OutputStream in = process.getOutputStream();
		in.write(input.getBytes("UTF-8"));
		in.close();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		process.destroyForcibly();
		output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue("console run did not end: " + output, ended);
		return process.exitValue();
	}
}
