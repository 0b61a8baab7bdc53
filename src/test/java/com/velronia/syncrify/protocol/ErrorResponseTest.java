package com.velronia.syncrify.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ErrorResponseTest {

	private static ProtocolMessage roundTrip(ErrorResponse sent) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sent.send(out);
		return ProtocolMessage.readMessage(new ByteArrayInputStream(out.toByteArray()), null);
	}

	@Test
	public void errorReplyTravelsWithItsStatusAndMessage() throws Exception {
		ErrorResponse sent = new ErrorResponse(7, 99L);
		sent.setCodeAndMessage(3, "Target server is not a DR slave");

		ProtocolMessage read = roundTrip(sent);

		assertTrue(read instanceof ErrorResponse);
		assertEquals(7, read.getJobNumber());
		assertEquals(3, ((ErrorResponse) read).getStatus());
		assertEquals("Target server is not a DR slave", ((ErrorResponse) read).getMessage());
	}

	@Test
	public void messageWithoutANumberedPrefixIsAGeneralMessage() throws Exception {
		ErrorResponse sent = new ErrorResponse(1, 0L);
		sent.setCodeAndMessage(4, "Disk full");

		ErrorResponse read = (ErrorResponse) roundTrip(sent);

		assertEquals(1, read.getStatus());
		assertEquals("4-Disk full", read.getMessage());
	}

	@Test
	public void headerWithAnOversizedPayloadIsReadAsAnErrorToRetry() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(1);		// operation
		dos.writeInt(5);		// job number
		dos.writeLong(1L);		// sync token
		dos.writeInt(2000000);	// payload length, beyond the 1 MB a header may carry

		ProtocolMessage read = ProtocolMessage.readMessage(new ByteArrayInputStream(out.toByteArray()), null);

		assertTrue(read instanceof ErrorResponse);
		assertEquals(2, ((ErrorResponse) read).getStatus());
	}
}
