package com.velronia.syncrify.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyncCounterTest {

	@Test
	public void anEntryThatWasNotSyncedLeavesTheFolderUnclean() {
		SyncCounter folder = new SyncCounter();
		folder.incrementCount();
		assertTrue(folder.isClean());
		folder.incrementTotal();
		assertFalse(folder.isClean());
	}
}
