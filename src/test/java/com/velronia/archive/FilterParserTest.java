package com.velronia.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFileFilterKeepsMatchingFilesAndAcceptsDirectories() throws Exception {
		File dir = tmp.getRoot();
		new File(dir, "docs").mkdir();
		PatternFilenameFilter filter = new FilterParser().buildFilter("*.txt", 1);
		assertTrue(filter.accept(dir, "docs"));
		assertTrue(filter.accept(dir, "a.txt"));
		assertFalse(filter.accept(dir, "b.doc"));
	}
}
