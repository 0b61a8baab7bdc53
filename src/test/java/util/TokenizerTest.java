package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TokenizerTest {

	@Test
	public void statusLineKeepsSeparatorsInTheLastField() {
		// lastModified|size|path, where the path itself holds a "|"
		Tokenizer tok = new Tokenizer("1700000000000|42|docs/a|b.txt", "|");
		assertEquals(4, tok.getCount());
		assertEquals("42", tok.getToken(1));
		assertEquals("docs/a|b.txt", tok.getTextAfter(1));
		assertNull(tok.getTextAfter(3));
	}

	@Test
	public void trimmedListDropsEmptyNames() {
		Tokenizer tok = new Tokenizer("db1, ,db2,", ',', false);
		assertEquals(2, tok.getTokens().size());
		assertEquals("db2", tok.getToken(1));
		assertNull(tok.getToken(2));
	}
}
