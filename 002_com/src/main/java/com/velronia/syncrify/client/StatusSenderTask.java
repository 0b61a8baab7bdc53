/*
 * While the shared ConnectionTracker's running flag stays true, this repeatedly sends a UDP status
 * message carrying the tracker's job number, request type and profile|user text. It then waits for
 * the refresh interval, which is re-read from ClientConfig on each pass. A failed send is only
 * logged.
 */
package com.velronia.syncrify.client;

import java.io.IOException;

import app.sync.support.UdpMessenger;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;

final class StatusSenderTask implements Runnable {
  private ConnectionTracker owner;

  StatusSenderTask(ConnectionTracker owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // The flag is read only between waits, so a stop takes effect after the current wait ends.
    while (this.owner.running) {
      JobStatusMessage dHolder = new JobStatusMessage(this.owner.jobNumber, this.owner.getRequestType(), String.valueOf(this.owner.profileName) + "|" + this.owner.userId);

      try {
        Logger2.log(10000, "ClientStatusManager", "Sending: " + dHolder.toString());

        (new UdpMessenger()).sendMessage(dHolder, 500, false);
      } catch (IOException e) {
        Logger2.log(30000, this, "Unable to UDP message to local monitoring server. " + e.getMessage());
      }

      int sleepForSecs = ClientConfig.getInstance().getRefreshInterval();
      FileUtils.sleep(sleepForSecs);
    }
  }
}
