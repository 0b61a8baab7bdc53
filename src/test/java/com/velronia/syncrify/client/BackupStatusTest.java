package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BackupStatusTest {

	@Test
	public void newRunStartsItsCountsAndAbortAfresh() {
		BackupStatus status = BackupStatus.getInstance();
		status.setRunning(true);
		for (int i = 0; i < 4; i++) {
			status.fileListed();
		}
		status.addProgress(1);
		status.setAbortRequested(true);
		assertEquals(25, status.getPercentDone());

		status.setRunning(false);
		status.setRunning(true);
		assertEquals(0, status.getTotalFiles());
		assertEquals(0, status.getPercentDone());
		assertFalse(status.isAbortRequested());
		status.setRunning(false);
	}
}
