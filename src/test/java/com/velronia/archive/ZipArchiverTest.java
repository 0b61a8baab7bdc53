package com.velronia.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void zipDirectoryStoresPathsRelativeToTheFolderAndUnzipRestoresThem() throws Exception {
		File src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "one");
		write(new File(src, "sub/b.txt"), "two");
		File zip = new File(tmp.getRoot(), "out.zip");

		assertEquals(2, ZipArchiver.zipDirectory(src.getAbsolutePath(), zip.getAbsolutePath(), null));

		List<String> names = new ArrayList<String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
		in.close();
		assertTrue(names.toString(), names.contains("a.txt") && names.contains("sub/b.txt"));
		assertEquals(2, names.size());

		File dest = tmp.newFolder("dest");
		List extracted = new ArrayList();
		ZipArchiver.unzip(zip.getAbsolutePath(), dest.getAbsolutePath() + File.separator, null, extracted);
		assertTrue(new File(dest, "sub/b.txt").isFile());
	}

	@Test(expected = com.velronia.commons.exception.VelroniaException.class)
	public void zipDirectoryRefusesAFile() throws Exception {
		File f = tmp.newFile("plain.txt");
		ZipArchiver.zipDirectory(f.getAbsolutePath(), new File(tmp.getRoot(), "x.zip").getAbsolutePath(), null);
	}
}
