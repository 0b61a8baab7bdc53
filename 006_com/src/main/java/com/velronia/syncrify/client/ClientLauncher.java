/*
 * Creates the main client frame, stores it in SyncrifyClient.instance, then titles, sizes and
 * shows it centred on screen.
 */
package com.velronia.syncrify.client;

import javax.swing.JFrame;

import com.velronia.version.BuildInfo;
import com.velronia.syncrify.backupsupport.BrandingDefaults;

final class ClientLauncher implements Runnable {
	public final void run() {
		// Set first, before the client object is constructed.
		System.setProperty("velronia.http.user.agent", "SyncrifyClient");
		SyncrifyClient.instance = new SyncrifyClient();

		SyncrifyClient.instance.registerLAFListener();
		SyncrifyClient.instance.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SyncrifyClient.instance.setTitle(BrandingDefaults.getInstance().getAppName() + " - version: " + BuildInfo.getInstance().describe());
		// The content pane takes the frame's current size as its preferred size, so pack sizes the
		// frame around a content area of that size.
		SyncrifyClient.instance.getContentPane().setPreferredSize(SyncrifyClient.instance.getSize());
		SyncrifyClient.instance.pack();
		SyncrifyClient.instance.setLocationRelativeTo(null);
		SyncrifyClient.instance.setVisible(true);
	}
}
