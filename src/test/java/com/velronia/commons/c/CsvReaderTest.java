package com.velronia.commons.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {

	@Test
	public void readsOneRecordPerCall() throws Exception {
		CsvReader r = new CsvReader(new StringReader("a,\"b,c\",d\nx,y\n"), ',', '"', '\\');
		assertArrayEquals(new String[] { "a", "b,c", "d" }, r.readAll());
		assertArrayEquals(new String[] { "x", "y" }, r.readAll());
		assertNull(r.readAll());
	}

	@Test
	public void quotedFieldRunsOverTwoLines() throws Exception {
		CsvReader r = new CsvReader(new StringReader("1,\"first\nsecond\",3\n"), ',', '"', '\\');
		assertArrayEquals(new String[] { "1", "first\nsecond", "3" }, r.readAll());
	}
}
