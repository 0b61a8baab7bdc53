/*
 * Runnable that keeps a forced flag and a timestamp fixed at construction, and passes both, with
 * the client, to SyncrifyClient.access$400 when run.
 */
package com.velronia.syncrify.client;

final class SyncTask implements Runnable {
   private SyncrifyClient client;
   private final boolean forced;
   private final long timestamp;

   SyncTask(SyncrifyClient client, boolean forced, long timestamp) {
      this.client = client;
      this.forced = forced;
      this.timestamp = timestamp;
   }

   public final void run() {
      SyncrifyClient.access$400(this.client, this.forced, this.timestamp);
   }
}
