package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's settings (ClientConfig.xml) as the options and proxy dialogs save them.
 */
public class ClientConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Saving keeps the settings that were read, so they do not fall back to their defaults. */
	@Test
	public void saveKeepsTheSettingsItRead() throws Exception {
		File home = tmp.newFolder("home");
		Files.write(new File(home, "ClientConfig.xml").toPath(), ("<ClientConfig><lockFilesBeforeBackup>true</lockFilesBeforeBackup>"
				+ "<emailSubject4Failure>Backup failed</emailSubject4Failure><macHN>office-pc</macHN><chunkSize>65536</chunkSize>"
				+ "<sleepTimeBeforeRetrying>3000</sleepTimeBeforeRetrying></ClientConfig>").getBytes("UTF-8"));
		String before = System.getProperty("syncrify.custom.home");
		System.setProperty("syncrify.custom.home", home.getPath());
		try {
			ClientConfig config = ClientConfig.getInstance();
			config.reload();
			assertTrue(config.save());
			config.reload();
			assertTrue(config.isFileLockingEnabled());
			assertEquals("Backup failed", config.getFailureEmailSubject());
			assertEquals("office-pc", config.getHostName());
			assertEquals(65536, config.getChunkSize());
			assertEquals(3000, config.getSleepTimeBeforeRetrying());
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.custom.home");
			} else {
				System.setProperty("syncrify.custom.home", before);
			}
			ClientConfig.getInstance().reload();
		}
	}
}
