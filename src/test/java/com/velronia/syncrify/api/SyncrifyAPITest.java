package com.velronia.syncrify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The API's start as SampleSyncrifyClient uses it: synchronizeFiles builds a profile from the
 * parameters and runs a backup, which reaches the server; an unlicensed server refuses it.
 */
public class SyncrifyAPITest {

	@Test
	public void synchronizeFilesReachesTheServersLicenceRefusal() throws Exception {
		TestServer.start();
		File folder = Files.createTempDirectory("apisync").toFile();
		Files.write(new File(folder, "a.txt").toPath(), "hello".getBytes("UTF-8"));
		final StringBuilder errors = new StringBuilder();
		final int[] status = {1};

		ParameterHolder holder = new ParameterHolder();
		holder.setServerUrl(TestServer.URL);
		holder.setUserId(TestServer.USER);
		holder.setPassword(TestServer.PASSWORD);
		holder.setServerPath("files");
		holder.setStartingFile(folder);
		new SyncrifyAPI(new StatusViewer() {
			public boolean aborted() {
				return false;
			}
			public void backupCompleted(int exitCode, long time) {
				status[0] = exitCode;
			}
			public void displayError(String error) {
				errors.append(error).append('\n');
			}
			public void displayInfoMessage(String msg) {
			}
			public void displayStatus(String msg) {
			}
			public void fileProcessed(String path, int opCode, long size) {
			}
		}).synchronizeFiles(holder);

		assertTrue(errors.toString(), errors.toString().contains("ERROR_NO_REG_YET"));
		assertEquals(-1, status[0]);
	}
}
