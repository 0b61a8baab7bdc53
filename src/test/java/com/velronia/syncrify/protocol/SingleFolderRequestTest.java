package com.velronia.syncrify.protocol;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class SingleFolderRequestTest {

	@Test
	public void aListCutShortBySendingFailsTheSend() throws Exception {
		File folder = Files.createTempDirectory("listed").toFile();
		Files.write(new File(folder, "a.txt").toPath(), "a".getBytes("UTF-8"));
		SingleFolderRequest request = new SingleFolderRequest(1);
		request.setParentPath(folder.getParent());
		request.setFolderName(folder.getName());
		request.setUserId("bob");
		request.setPassword("");
		request.setProfileName("p");
		request.setServerPath("");
		request.setFilterSpec("");
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		request.send(whole);
		int room = whole.size() - 1;
		OutputStream breaking = new OutputStream() {
			private int written;

			@Override
			public void write(int b) throws IOException {
				if (++written > room) {
					throw new IOException("connection reset");
				}
			}
		};
		try {
			request.send(breaking);
			fail("the last entry was not sent, yet the send went through");
		} catch (IOException expected) {
		}
	}
}
