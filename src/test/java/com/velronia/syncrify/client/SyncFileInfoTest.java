package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import com.velronia.commons.exception.VelroniaException;

import org.junit.Test;

public class SyncFileInfoTest {

	@Test
	public void readsTheServerRowAndKeepsBarsInThePath() throws Exception {
		SyncFileInfo info = new SyncFileInfo("0cc175b9c0f1b6a831c399e269772661|1700000000000|42|docs/a|b.txt");
		assertEquals("0cc175b9c0f1b6a831c399e269772661", info.getMd5());
		assertEquals(1700000000000L, info.getLastModified());
		assertEquals(42L, info.getSize());
		assertEquals("docs/a|b.txt", info.getPath());
	}

	@Test(expected = VelroniaException.class)
	public void aRowWithoutTheMd5ColumnIsRejected() throws Exception {
		new SyncFileInfo("1700000000000|42|docs/a.txt");
	}
}
