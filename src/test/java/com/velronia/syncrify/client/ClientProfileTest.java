package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A profile saved by the client reads back with the values it was saved with. */
public class ClientProfileTest {

	@Test
	public void savedProfileLoadsBack() throws Exception {
		File home = Files.createTempDirectory("clienthome").toFile();
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());

		ClientProfile profile = new ClientProfile("office");
		profile.setServerUrl("http://127.0.0.1:5800");
		profile.setUserEmail("ann@example.com");
		profile.save(false);

		ClientProfile loaded = new ClientProfile("office");
		assertEquals("http://127.0.0.1:5800", loaded.getServerUrl());
		assertEquals("ann@example.com", loaded.getUserEmail());
	}
}
