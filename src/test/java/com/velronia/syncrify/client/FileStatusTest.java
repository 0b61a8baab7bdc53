package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import errors.SyncException;

public class FileStatusTest {

	@Test
	public void readsTimeSizeAndPathOfAServerLine() throws Exception {
		FileStatus status = new FileStatus("1700000000000|1234|docs/a|b.txt");
		assertEquals(1700000000000L, status.getLastModified());
		assertEquals(1234L, status.getSize());
		assertEquals("docs/a|b.txt", status.getPath());
	}

	@Test
	public void aLineWithoutNumbersIsRejected() {
		try {
			new FileStatus("abc|12|docs/a.txt");
			fail("a line without a time must be rejected");
		} catch (SyncException expected) {
		}
	}

	@Test
	public void matchesALocalFileOfTheSameSizeAndTime() throws Exception {
		File f = File.createTempFile("status", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] {1, 2, 3});
		out.close();
		long time = f.lastModified();

		assertTrue(new FileStatus(time + "|3|" + f.getName()).matchesLocalFile(f, 0));
		assertFalse(new FileStatus(time + "|4|" + f.getName()).matchesLocalFile(f, 0));
		assertFalse(new FileStatus((time - 10000) + "|3|" + f.getName()).matchesLocalFile(f, 0));
	}
}
