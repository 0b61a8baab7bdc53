package com.velronia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverRoundTripTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filteredFolderZipExtractsBackWithItsPaths() throws Exception {
		File src = tmp.newFolder("config");
		Files.write(new File(src, "AppConfig.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(src, "server.log").toPath(), "log".getBytes(StandardCharsets.UTF_8));
		File sub = new File(src, "users");
		sub.mkdirs();
		Files.write(new File(sub, "u.xml").toPath(), "<u/>".getBytes(StandardCharsets.UTF_8));
		File zip = new File(src, "backup.zip");

		ZipArchiver.zipDirectoryFiltered(src.getAbsolutePath(), zip.getAbsolutePath(), new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !name.endsWith(".log");
			}
		});

		File out = tmp.newFolder("out");
		List extracted = new ArrayList();
		int count = ZipArchiver.extractEntries(zip.getAbsolutePath(), out.getAbsolutePath() + File.separator, null, extracted);
		assertEquals(2, count);
		assertEquals(2, extracted.size());
		assertTrue(new File(out, "users" + File.separator + "u.xml").exists());
		assertFalse(new File(out, "server.log").exists());
		assertFalse(new File(out, "backup.zip").exists());

		File one = tmp.newFolder("one");
		assertEquals(1, ZipArchiver.extractEntries(zip.getAbsolutePath(), one.getAbsolutePath() + File.separator, "AppConfig.xml", null));
		assertEquals(1, one.list().length);
	}

	@Test(expected = VelroniaException.class)
	public void missingArchiveIsReportedAsVelroniaException() throws Exception {
		ZipArchiver.extractAll(new File(tmp.getRoot(), "none.zip").getAbsolutePath(), tmp.getRoot().getAbsolutePath());
	}
}
