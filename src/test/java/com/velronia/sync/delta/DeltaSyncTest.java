package com.velronia.sync.delta;

import static org.junit.Assert.assertEquals;

import com.velronia.circular.BlockSignature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaSyncTest {

	private static final int BLOCK = 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, byte[] data) throws IOException {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	private int matches(byte[] server, byte[] client) throws IOException {
		DeltaSync ds = new DeltaSync();
		BlockSignature[] signatures = ds.writeSignatures(new ByteArrayOutputStream(), write("server", server), BLOCK);
		Map index = ds.indexByChecksum(signatures);
		return ds.findMatches(write("client", client), index, BLOCK, null);
	}

	private static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		new Random(42).nextBytes(data);
		return data;
	}

	@Test
	public void everyBlockOfAnUnchangedFileMatches() throws IOException {
		byte[] data = randomBytes(3 * BLOCK);
		assertEquals(3, matches(data, data.clone()));
	}

	@Test
	public void aChangedBlockDoesNotMatchButTheOthersDo() throws IOException {
		byte[] server = randomBytes(3 * BLOCK);
		byte[] client = server.clone();
		client[BLOCK + 500] ^= 0x55;
		assertEquals(2, matches(server, client));
	}

	@Test
	public void blocksAreFoundAfterBytesInsertedInFront() throws IOException {
		byte[] server = randomBytes(3 * BLOCK);
		byte[] client = new byte[server.length + 7];
		System.arraycopy(server, 0, client, 7, server.length);
		assertEquals(3, matches(server, client));
	}

	@Test(expected = IOException.class)
	public void aTruncatedDeltaIsReportedAsAnError() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream delta = new DataOutputStream(bytes);
		delta.writeLong(1000000L);
		// One command that announces 100 new bytes, of which only 10 arrive
		delta.writeInt(0);
		delta.writeInt(-1);
		delta.writeInt(3);
		delta.writeLong(100);
		delta.write(new byte[10]);
		delta.close();
		new DeltaSync().applyDelta(null, BLOCK, write("delta", bytes.toByteArray()), write("original", randomBytes(BLOCK)),
				new File(tmp.getRoot(), "rebuilt"));
	}
}
