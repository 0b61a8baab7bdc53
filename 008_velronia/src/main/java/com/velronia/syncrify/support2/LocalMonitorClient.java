/*
 * Sends a serialized VersionInfo as one UDP datagram to the job-monitoring port on the local host.
 * When asked, it waits for a single reply and parses that reply back into a VersionInfo.
 */
package com.velronia.syncrify.support2;

import com.velronia.syncrify.common.ClientProfile;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.VersionInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class LocalMonitorClient {

	public final VersionInfo sendMonitorRequest(VersionInfo request, int timeout, boolean waitForReply) throws IOException {

		DatagramSocket ds;
		DatagramPacket dp;
		ds = new DatagramSocket();
		// The timeout, in milliseconds, governs the receive below; a missed reply surfaces as
		// SocketTimeoutException.
		ds.setSoTimeout(timeout);
		byte[] buf = request.toBytes();
		InetAddress ia = InetAddress.getLocalHost();

		ClientProfile cp = ClientProfile.getInstance();
		int port = cp.getJobMonitoringPort();

		dp = new DatagramPacket(buf, buf.length, ia, port);
		ds.send(dp);

		if (!waitForReply) {
			ds.close();
			return null;
		}

		// A reply longer than 512 bytes is cut to this buffer's size.
		buf = new byte[512];
		dp = new DatagramPacket(buf, buf.length);
		ds.receive(dp);

		int len = dp.getLength();
		// Decoded with the platform default charset.
		String s = new String(dp.getData(), 0, len);

		ds.close();

		try {
			return new VersionInfo(s);
		} catch (VelroniaException e) {
			// An unparsable reply is logged and returned as null.
			ActivityLog.log(ActivityLog.WARN, this, "Unable to contact localMonitor. " + e.getMessage());
			return null;
		}
	}
}
