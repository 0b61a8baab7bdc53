package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.service.ServiceLauncher;
import com.velronia.syncrify.client.service.ServiceUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import com.velronia.logging.Logger2;
import shutdown.ShutdownListener;
import shutdown.ShutdownRegistry;
import util.LocalClient;

public final class SyncriBoxPatcher implements ShutdownListener {
	private static SyncriBoxPatcher instance = null;
	
	/** Time when we last run */
	private long lastRunTime;
	
	// =========================================================================
	private SyncriBoxPatcher() {
		ShutdownRegistry.getInstance().register(this);
	}

	// =========================================================================
	public static SyncriBoxPatcher getInstance() {
		if (instance == null) {
			instance = new SyncriBoxPatcher();
		}
		return instance;
	}

	// =========================================================================
	@Override
	public final String getName() {
		return "SyncriBoxPatcher";
	}

	// =========================================================================
	@Override
	public final void onProgramTerminating(boolean programTerminating) {
		// This only acts when the program is not terminating.
		if (programTerminating) return;
		
		// See when we last run. If it was more than 1 days ago, then run it
		if (lastRunTime > System.currentTimeMillis() - (1000 * 3600 * 24)) {
			return;
		}
		
		try {
			// Try to ping local client, and if nobody answers, then launch a new one
			if (!pingLocalClient()) {
				ServiceUtil.launch(ServiceLauncher.CLIENT_JAR_NAME);
			}
			
			// Save the time when we last ran patcher.
			lastRunTime = System.currentTimeMillis();
			
		} catch (Throwable t) {
			// Failed to re-launch
		}
	}

	// =========================================================================
	private boolean pingLocalClient() {
		LocalClient client = new LocalClient();
		String answer = "";
		int port = ClientConfig.getInstance().getLocalPort();
		String message = "dls " + ClientEnvironment.getInstance().getConfigFolder();
		try {
			answer = client.sendCommand(InetAddress.getLoopbackAddress(), port, message);
			Logger2.log(10000, this, answer);
			return true;
		} catch (UnknownHostException e) {
			// An unknown host is treated as an answer, so no new client is launched in that case.
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
