/*
 * Forwards each mouse click on the component it listens to to the client's handleMouseClick,
 * without passing on the event.
 */
package com.velronia.syncrify.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ClickListener extends MouseAdapter {
   private SyncrifyClient client;

   ClickListener(SyncrifyClient client) {
      this.client = client;
   }

   @Override
   public final void mouseClicked(MouseEvent event) {
      this.client.handleMouseClick();
   }
}
