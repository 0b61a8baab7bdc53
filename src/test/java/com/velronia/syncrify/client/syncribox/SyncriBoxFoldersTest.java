package com.velronia.syncrify.client.syncribox;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;

/**
 * The folder sync client's folder list saved again (its OK) over a profile it made before: a
 * folder the user added is included in the profile by its own path.
 */
public class SyncriBoxFoldersTest {

	@Test
	public void folderAddedToAnExistingProfileIsIncluded() throws Exception {
		File home = Files.createTempDirectory("sboxhome").toFile();
		String before = System.getProperty("syncrify.custom.home");
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		try {
			File box = new File(home, "SyncriBox");
			File added = new File(home, "Added");
			box.mkdirs();
			added.mkdirs();
			ClientProfile profile = ClientProfile.forUser("carol@example.com", true);
			profile.setServerUrl("http://127.0.0.1:1");
			profile.setUserEmail("carol@example.com");
			profile.setPassword("Secret123");
			profile.addIncludedFolder(box);
			profile.save(false);

			SyncriBoxCredentials credentials = new SyncriBoxCredentials();
			credentials.setServerUrl("http://127.0.0.1:1");
			credentials.setUid("carol@example.com");
			credentials.setPwd("Secret123");
			new SyncriBoxWatcher(null).updateFolders(Arrays.asList(new FolderEntry(box.getAbsolutePath(), 0),
					new FolderEntry(added.getAbsolutePath(), 1)), credentials);

			List<String> included = new ArrayList<String>();
			for (BackupJob job : SyncriBoxWatcher.loadProfile("carol@example.com").getIncludedObjects()) {
				included.add(job.getPath());
			}
			assertEquals(new TreeSet<String>(Arrays.asList(box.getAbsolutePath(), added.getAbsolutePath())), new TreeSet<String>(included));
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.custom.home");
			} else {
				System.setProperty("syncrify.custom.home", before);
			}
		}
	}
}
