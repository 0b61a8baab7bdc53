package com.velronia.syncrify.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileStatusHolderTest {

	@Test
	public void comparesLocalFileWithServerValues() throws Exception {
		File f = File.createTempFile("fsh", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), new byte[10]);
		long lmd = f.lastModified();

		FileStatusHolder h = new FileStatusHolder();
		assertEquals(FileStatusHolder.FS_INVALID, h.getStatus());
		h.setLocalFile(f);
		assertEquals(FileStatusHolder.FS_NEW_ON_CLIENT, h.getStatus());

		h.setSizeOnServer(10);
		h.setLastModifiedOnServer(lmd + 1000);
		assertEquals(FileStatusHolder.FS_FILE_MATCHED, h.getStatus());
		h.setSizeOnServer(11);
		assertEquals(FileStatusHolder.FS_SIZE_MISMATCHED, h.getStatus());
		h.setLastModifiedOnServer(lmd + 60000);
		assertEquals(FileStatusHolder.FS_NEWER_ON_SERVER, h.getStatus());
		h.setLastModifiedOnServer(lmd - 60000);
		assertEquals(FileStatusHolder.FS_NEWER_ON_CLIENT, h.getStatus());

		h.setLocalFile(new File(f.getPath() + ".gone"));
		assertEquals(FileStatusHolder.FS_NOT_FOUND_ON_CLIENT, h.getStatus());
	}
}
