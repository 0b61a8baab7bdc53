/*
 * Any action on the attached control calls the client's refreshAllNodes with that client, and the
 * event itself is ignored.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ReloadListener implements ActionListener {
   private SyncrifyClient client;

   ReloadListener(SyncrifyClient client) {
      this.client = client;
   }

   public final void actionPerformed(ActionEvent event) {
      SyncrifyClient.refreshAllNodes(this.client);
   }
}
