package com.velronia.syncrify.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

import com.velronia.circular.BlockSignature;
import com.velronia.circular.RsyncEngine;

public class FileTransferProgressTest {

	@Test
	public void blockMatchingReportsBlockSizeAndServerBlocks() throws Exception {
		File file = File.createTempFile("ftp", ".dat");
		file.deleteOnExit();
		byte[] data = new byte[4096];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();

		RsyncEngine engine = new RsyncEngine();
		BlockSignature[] signatures = engine.computeChecksums(file, 1024);
		Map matches = engine.indexByWeakChecksum(signatures);
		FileTransferProgress status = new FileTransferProgress();
		engine.setStatus(status);
		engine.findMatches(file, matches, 1024, null, signatures.length, false, false);

		String report = status.toString();
		assertTrue(report, report.contains("Block size: 1024"));
		assertTrue(report, report.contains("Total blocks: " + signatures.length));
	}
}
