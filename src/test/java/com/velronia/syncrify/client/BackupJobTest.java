package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class BackupJobTest {

	@Test
	public void relativeFileNameCutsTheIncludedFolderOff() {
		String root = new File(System.getProperty("java.io.tmpdir"), "data").getAbsolutePath();
		BackupJob job = new BackupJob(root, "srv", "");
		assertEquals("a" + File.separator + "b", job.getRelativeFileName(new File(root, "a/b")));
		assertEquals("", job.getRelativeFileName(new File(root)));
		assertNull(job.getRelativeFileName(new File(new File(root).getParentFile().getParentFile(), "other")));
	}

	@Test
	public void fileOfASiblingFolderWithTheSameNameStartIsOutsideTheJob() {
		String root = new File(System.getProperty("java.io.tmpdir"), "data").getAbsolutePath();
		BackupJob job = new BackupJob(root, "srv", "");
		assertNull(job.getRelativeFileName(new File(root + "base", "x.txt")));
	}

	@Test
	public void jobsWithoutServerPathSortAfterTheOthers() {
		BackupJob withServer = new BackupJob("/z", "srv", "");
		BackupJob without = new BackupJob("/a", "", "");
		assertTrue(without.compareTo(withServer) > 0);
	}
}
