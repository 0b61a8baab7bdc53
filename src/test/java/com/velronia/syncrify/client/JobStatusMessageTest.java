package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import errors.SyncException;

public class JobStatusMessageTest {

	@Test
	public void progressMessageSurvivesTheWire() throws SyncException {
		JobStatusMessage sent = new JobStatusMessage(2, 17, 40, "copying a|b.txt");
		JobStatusMessage received = new JobStatusMessage(sent.toString());
		assertEquals(2, received.getRequestType());
		assertEquals(17, received.getJobNumber());
		assertEquals(40, received.getPercentComplete());
		assertEquals("copying a|b.txt", received.getMessage());
	}

	@Test
	public void emptyMessageIsSentAsDash() {
		assertEquals("2|3|0|-", new JobStatusMessage(2, 3, 0, null).toString());
	}

	@Test(expected = SyncException.class)
	public void tooFewFieldsAreRejected() throws SyncException {
		new JobStatusMessage("2|3|40");
	}

	@Test(expected = SyncException.class)
	public void nonNumericJobIsRejected() throws SyncException {
		new JobStatusMessage("2|x|40|hello");
	}
}
