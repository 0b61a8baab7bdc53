package com.velronia.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TokenListTest {

	@Test
	public void pipeListKeepsEmptyTokensAndJoinsAfterIndex() {
		TokenList list = new TokenList("a||b|", '|', false);
		assertArrayEquals(new String[] {"a", "", "b", ""}, list.toArray());
		assertEquals("|b|", list.joinFrom(0));
		assertEquals("fallback", list.getTokenOrDefault(9, "fallback"));
	}

	@Test
	public void delimiterListDropsEmptyTokens() {
		TokenList list = new TokenList("a,,b", ",");
		assertEquals(2, list.size());
		assertEquals("b", list.joinFrom(0));
	}
}
