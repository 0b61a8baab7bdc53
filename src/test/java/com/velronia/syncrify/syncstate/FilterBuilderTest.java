package com.velronia.syncrify.syncstate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.crypto.WildcardFilenameFilter;

import java.io.File;

import org.junit.Test;

public class FilterBuilderTest {

	private final File dir = new File(System.getProperty("java.io.tmpdir"));

	@Test
	public void includesMatchAndExclusionsWin() {
		WildcardFilenameFilter filter = FilterBuilder.parseFilter("*.txt|*.doc|^secret*");
		assertTrue(filter.accept(dir, "notes.txt"));
		assertTrue(filter.accept(dir, "REPORT.DOC"));
		assertFalse(filter.accept(dir, "secret-notes.txt"));
		assertFalse(filter.accept(dir, "image.png"));
	}

	@Test
	public void onlyExclusionsIncludeEverythingElse() {
		WildcardFilenameFilter filter = FilterBuilder.parseFilter("^*.tmp");
		assertTrue(filter.accept(dir, "data.bin"));
		assertFalse(filter.accept(dir, "scratch.tmp"));
	}
}
