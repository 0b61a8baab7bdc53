/*
 * Creates and shows the main client window. Closing it exits the application (close operation 3),
 * the title shows the version, and the window is packed to its current size and centered.
 */
package com.velronia.syncrify.client;

import app.lifecycle.VersionInfo;

final class ClientLauncher implements Runnable {
   public final void run() {
      SyncrifyClient client;
      (client = new SyncrifyClient()).setDefaultCloseOperation(3);
      client.setTitle("Syncrify Client - version: " + VersionInfo.getInstance().getVersion());
      client.getContentPane().setPreferredSize(client.getSize());
      client.pack();
      client.setLocationRelativeTo(null);
      client.setVisible(true);
   }
}
