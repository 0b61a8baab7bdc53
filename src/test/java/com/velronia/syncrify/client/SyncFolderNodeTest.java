package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SyncFolderNodeTest {

	@Test
	public void checkedSubfoldersCountByTheValueGiven() {
		SyncFolderNode node = new SyncFolderNode("folder");
		node.incrementCount(2);
		node.decrementCount(1);
		assertEquals(2, node.getPartialState());
		node.decrementCount(1);
		assertEquals(0, node.getPartialState());
	}
}
