package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Swing window's profile round trip, through the profile calls the window makes (its frame
 * can't be built without a display): saveProfile's values and folders, the profile list that
 * loadProfileList fills the combo from, the values loadProfile puts back into the controls, and
 * the delete of the profile menu.
 */
public class SwingProfileRoundTripTest {

	@Test
	public void profileSavedFromTheWindowLoadsBackAndDeletes() throws Exception {
		File home = Files.createTempDirectory("swinghome").toFile();
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		File docs = Files.createDirectory(home.toPath().resolve("Docs")).toFile();
		File music = Files.createDirectory(home.toPath().resolve("Music")).toFile();

		// saveProfile: connection fields, the two dropped folders, e-mail and encryption options
		ClientProfile saved = new ClientProfile("Work_PC");
		saved.setServerUrl("http://127.0.0.1:5800");
		saved.setUserEmail("bob@example.com");
		saved.setPassword("BobPass1");
		List<BackupJob> folders = new ArrayList<BackupJob>();
		for (File folder : new File[] { docs, music }) {
			BackupJob job = new BackupJob();
			job.setPath(folder.getAbsolutePath());
			job.setServerPath(ClientProfile.uniqueServerPath(folder, folders));
			folders.add(job);
		}
		saved.getIncludedObjects().addAll(folders);
		saved.setSendEmail(false);
		saved.setEmailRecipients("ops@example.com");
		saved.setEncryptionKey("EncPw123");
		saved.save(false);

		// loadProfileList and loadProfile after a restart
		assertTrue(ClientProfile.listProfiles(true).contains("Work_PC"));
		ClientProfile loaded = new ClientProfile("Work_PC");
		assertTrue(loaded.isValid());
		assertEquals("http://127.0.0.1:5800", loaded.getServerUrl());
		assertEquals("bob@example.com", loaded.getUserEmail());
		assertEquals("BobPass1", loaded.getWorkingPassword());
		assertEquals(2, loaded.getIncludedObjects().size());
		assertEquals(docs.getAbsolutePath(), ((BackupJob) loaded.getIncludedObjects().get(0)).getPath());
		assertEquals(music.getAbsolutePath(), ((BackupJob) loaded.getIncludedObjects().get(1)).getPath());
		assertFalse(loaded.isSendEmail());
		assertEquals("ops@example.com", loaded.getEmailRecipients());
		assertTrue(loaded.hasEncryptionKey());
		assertEquals("EncPw123", loaded.getEncryptionKey());

		// the profile menu's delete
		ClientProfile.deleteProfile("Work_PC");
		assertFalse(ClientProfile.listProfiles(true).contains("Work_PC"));
	}
}
