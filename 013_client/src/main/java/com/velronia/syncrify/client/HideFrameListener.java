/*
 * On an action, passes false to the client's access$600 only while the given frame is visible; if
 * the frame is hidden, the action does nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class HideFrameListener implements ActionListener {
   private SyncrifyClient client;
   private final JFrame frame;

   HideFrameListener(SyncrifyClient client, JFrame frame) {
      this.client = client;
      this.frame = frame;
   }

   public final void actionPerformed(ActionEvent event) {
      if(this.frame.isVisible()) {
         SyncrifyClient.access$600(this.client, false);
      }

   }
}
