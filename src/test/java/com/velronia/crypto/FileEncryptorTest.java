package com.velronia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileEncryptorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aTruncatedFileIsKeptWhenItCannotBeDecrypted() throws Exception {
		byte[] data = new byte[5000];
		new Random(7).nextBytes(data);
		File plain = tmp.newFile("plain.bin");
		Files.write(plain.toPath(), data);
		File encrypted = new File(tmp.getRoot(), "file.bin");
		new FileEncryptor().process(plain, encrypted, "secret", true);

		// A download that broke off in the middle of a cipher block
		RandomAccessFile raf = new RandomAccessFile(encrypted, "rw");
		raf.setLength(raf.length() - 7);
		raf.close();
		byte[] truncated = Files.readAllBytes(encrypted.toPath());

		assertEquals(-1, new FileEncryptor().decryptInPlace(encrypted, "secret"));
		assertArrayEquals(truncated, Files.readAllBytes(encrypted.toPath()));
	}
}
