package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CountingNodeTest {

	@Test
	public void pendingCountShowsPartialStateAndBlocksToggling() {
		CountingNode node = new CountingNode("folder");
		node.incrementPending(5);
		assertEquals(5, node.getPendingCount());
		assertEquals(2, node.getStatus());
		node.toggleState();
		node.decrementPending(5);
		assertEquals(0, node.getStatus());
		node.toggleState();
		assertEquals(1, node.getStatus());
	}

	@Test
	public void toggleLeavesOtherStatesAlone() {
		CountingNode node = new CountingNode();
		node.setState(3);
		node.toggleState();
		assertEquals(3, node.getStatus());
	}
}
