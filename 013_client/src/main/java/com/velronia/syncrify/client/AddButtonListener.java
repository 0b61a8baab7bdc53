package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The button caption picks the action: "Add" runs one handler, any other caption runs the other.
 */
final class AddButtonListener implements ActionListener {
   private SyncrifyClient client;

   AddButtonListener(SyncrifyClient client) {
      this.client = client;
   }

   public final void actionPerformed(ActionEvent event) {
      if(this.client.addButton.getText().equals("Add")) {
         SyncrifyClient.access$100(this.client);
      } else {
         SyncrifyClient.access$200(this.client);
      }
   }
}
