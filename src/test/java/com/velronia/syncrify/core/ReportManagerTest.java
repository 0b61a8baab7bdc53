package com.velronia.syncrify.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error view of a client's backup log (Reporter, operation reports with errf).
 */
public class ReportManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A logged message is shown as the text it is, markup characters included. */
	@Test
	public void errorMessagesShowAsText() throws Exception {
		File logs = tmp.newFolder("ClientBackupLogs");
		new File(logs, "bob@example.com/Docs").mkdirs();
		Files.write(new File(logs, "bob@example.com/Docs/1_2.csv").toPath(),
				"6,1,Free space < 1 GB & falling\r\n".getBytes("UTF-8"));
		String before = System.getProperty("syncrify.client.backup.log");
		System.setProperty("syncrify.client.backup.log", logs.getPath());
		try {
			assertEquals("Free space &lt; 1 GB &amp; falling<br>\r\n",
					ReportManager.getInstance().readClientLogHtml("bob@example.com", "Docs", "1_2.csv"));
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.client.backup.log");
			} else {
				System.setProperty("syncrify.client.backup.log", before);
			}
		}
	}
}
