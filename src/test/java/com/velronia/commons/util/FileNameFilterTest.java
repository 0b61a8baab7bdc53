package com.velronia.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FileNameFilterTest {

	@Test
	public void withoutRegexAPatternIsAPlainEnding() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		FileNameFilter filter = new FileNameFilter(false);
		filter.addInclude(".txt");
		assertTrue(filter.accept(dir, "notes.txt"));
		assertFalse(filter.accept(dir, "notes.txt.bak"));
	}
}
