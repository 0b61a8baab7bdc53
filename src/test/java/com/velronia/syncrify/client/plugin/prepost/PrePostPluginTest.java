package com.velronia.syncrify.client.plugin.prepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A pre-backup script runs before the backup and its stdout and stderr go to its log, each line
 * as the script wrote it.
 */
public class PrePostPluginTest {

	@Test
	public void preScriptOutputReadsLineByLineInItsLog() throws Exception {
		File dir = Files.createTempDirectory("prepost").toFile();
		File script = new File(dir, "pre.sh");
		Files.write(script.toPath(), ("#!/bin/sh\nfor i in $(seq 200); do\n"
				+ "  echo \"out $i of the pre-backup script\"\n"
				+ "  echo \"err $i of the pre-backup script\" >&2\ndone\n").getBytes("UTF-8"));
		script.setExecutable(true);
		File log = new File(dir, "pre.log");

		PrePostPlugin plugin = new PrePostPlugin();
		plugin.getSettings().setEnabled(true);
		plugin.getSettings().setPreScript(true);
		plugin.getSettings().setDirection(0);
		plugin.getSettings().setScriptPath(script.getPath());
		plugin.getSettings().setLogPath(log.getPath());
		StringBuffer error = new StringBuffer();
		assertTrue(error.toString(), plugin.performBackup(null, 0, error, null, 0));

		List<String> lines = Files.readAllLines(log.toPath());
		List<String> out = new ArrayList<String>();
		for (String line : lines) {
			assertTrue(line, line.matches("(out|err) \\d+ of the pre-backup script"));
			if (line.startsWith("out ")) {
				out.add(line);
			}
		}
		assertEquals(400, lines.size());
		assertEquals("out 1 of the pre-backup script", out.get(0));
		assertEquals("out 200 of the pre-backup script", out.get(199));
	}
}
