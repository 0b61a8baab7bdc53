/*
 * Keeps a server session alive by sending a ping request for a job number and token on a
 * background thread every ten minutes. start launches a loop that sleeps, then calls sendPing, and
 * ends when stop sets the flag and interrupts the thread or when four days have passed; sendPing
 * logs failures instead of throwing.
 */
package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;

import app.lifecycle.VersionInfo;
import errors.SyncException;
import com.velronia.logging.Logger2;
import protocol.DrAckResponse;
import protocol.PingRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;
import com.velronia.crypto.FileUtils;

public final class ServerPinger {
    private int pingIntervalMinutes = 10;

	private int jobNumber;
	private boolean stopped = false;
	private Thread pingerThread = null;
	private String serverUrl;
	private long token;
	
	public ServerPinger(int jobNumber, long token, String serverUrl) {
		this.jobNumber = jobNumber;
		this.token = token;
		if (serverUrl == null) throw new RuntimeException ("Trying to create ServerPinger but serverUrl is null");
		
        // URLs already ending in the servlet operation suffix are kept; any other is converted
        // through BackupRunner.toServletUrl.
        if (serverUrl.endsWith("app?operation=br"))
        	this.serverUrl = serverUrl;
        else
        	this.serverUrl = BackupRunner.toServletUrl(serverUrl);
	}
	
	public final void sendPing()
	{
		try 
		{
			URLConnection conn = BackupRunner.openConnection(this.serverUrl, 60*1000);
			OutputStream os = conn.getOutputStream();
			PingRequest ping = new PingRequest(this.jobNumber, this.token);
			ping.setBuildNumber(VersionInfo.getInstance().getBuildNumber());
			ping.writeTo(os);
			
			InputStream is = conn.getInputStream();
			// Only types 1 and 5 are logged; any other response type passes silently.
			ProtocolMessage resp = ProtocolMessage.readFrom(is);
			// response type 1 is an error, 5 an acknowledgement
			if (resp.getType() == 1) {
				DrAckResponse errResp = (DrAckResponse) resp;
				Logger2.log(30000, "ServerPinger", "Pinger returned an error: " + errResp.getErrorMessage());
			} else if (resp.getType() == 5) {
				Logger2.log(10000, "ServerPinger", "Pinged successfully");
			}
			
		} catch (MalformedURLException e) {
			Logger2.log(40000, "ServerPinger", "Unable to ping server. Malformed URL: " + e.getMessage());
		} catch (IOException e) {
			Logger2.log(40000, "ServerPinger", "Unable to ping server. IO Exception: " + e.getMessage());
		} catch (SyncException e) {
			Logger2.log(40000, "ServerPinger", "Unable to ping server. Generic Error: " + e.getMessage());
		}
	}

	public final void start()
	{		
		Logger2.log(10000, "ServerPinger", "Will start pinging");
		
		Runnable pingTask = new Runnable() {
			
			public final void run() {
				long startedAt = System.currentTimeMillis();
				// 4*24*60*60*1000 is 345,600,000 ms, or four days, which still fits in an int
				// before widening to long.
				long expiresAt = startedAt + 4*24*60*60*1000;
				
				// Keep pinging until stopped or the time has expired
				while (!stopped) {
					if (System.currentTimeMillis() > expiresAt) {
						Logger2.log(20000, this, "Pinging started on " + FileUtils.formatDateTime(startedAt) + ". Terminating pinging now.");
						break;
					}
					try {
						// 10*60*1000 is 600,000 ms; because the sleep comes first, the first ping
						// goes out ten minutes after start.
						Thread.sleep(pingIntervalMinutes*60*1000);
					} catch (InterruptedException e1) {
						Logger2.log(10000, "ServerPinger", "Sleeper thread intrupted");
						// An interrupt from stop during the sleep ends the loop at once rather
						// than waiting for the next flag check.
						break;
					}
					try {
						sendPing();
					} catch (Throwable e) {
						Logger2.log(40000, this, "Ran into error while pinging server. " + e.getMessage());
						// Just catch the throwable and make sure the program should not crash
					}
				}
			}
		};
		
		pingerThread = new Thread(pingTask);
		pingerThread.start();
	}
		
	
	public final void stop()
	{
		// If the thread is inside sendPing when interrupted, the loop still ends at its next check
		// of this flag.
		stopped = true;
		if (pingerThread != null) {			
			pingerThread.interrupt();
			Logger2.log(10000, "ServerPinger", "Pinger stopped");
		}
	}
}
