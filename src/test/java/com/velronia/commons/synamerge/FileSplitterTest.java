package com.velronia.commons.synamerge;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void splitAndMerge(int size, int maxParts) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		File file = tmp.newFile("data.bin");
		Files.write(file.toPath(), data);

		FileSplitter splitter = new FileSplitter(null);
		splitter.split(file.getAbsolutePath(), 4096, ".syn_part", 0, maxParts);
		file.delete();
		splitter.merge(file.getAbsolutePath(), ".syn_part", null, true, null);

		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void lastAllowedPartTakesTheRestOfTheFile() throws Exception {
		splitAndMerge(3 * 4096 + 100, 2);
	}

	@Test
	public void partsFewerThanMaxPartsMergeBack() throws Exception {
		splitAndMerge(4096 + 100, 5);
	}
}
