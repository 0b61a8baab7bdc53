package com.velronia.circular;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RsyncEnginePatchTest {

	/** A delta cut short (a dropped connection) leaves no rebuilt file behind and is reported to the caller. */
	@Test
	public void truncatedDeltaFailsAndLeavesNoOutput() throws Exception {
		File dir = Files.createTempDirectory("patch").toFile();
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 13 + i / 500);
		}
		File existing = new File(dir, "existing.bin");
		Files.write(existing.toPath(), data);
		data[5000] = 'x';
		File changed = new File(dir, "changed.bin");
		Files.write(changed.toPath(), data);

		RsyncEngine engine = new RsyncEngine();
		int blockSize = RsyncEngine.computeBlockSize(changed.length(), existing.length());
		BlockSignature[] blocks = engine.computeChecksums(existing, blockSize);
		Map matches = engine.indexByWeakChecksum(blocks);
		List unmatched = RsyncEngine.flattenMatches(matches, (byte) 3);
		engine.findMatches(changed, matches, blockSize, null, blocks.length, false, true);
		File delta = new File(dir, "delta.bin");
		engine.writeDelta(changed, delta, matches, unmatched, blockSize, null);

		RandomAccessFile raf = new RandomAccessFile(delta, "rw");
		raf.setLength(raf.length() / 2);
		raf.close();

		File out = new File(dir, "out.bin");
		try {
			engine.patchFile(blocks, blockSize, delta, existing, out);
			fail("a truncated delta was taken as a complete one");
		} catch (IOException expected) {
		}
		assertFalse(out.exists());
	}
}
