package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The schedule button's caption picks the action: the add text adds a schedule, any other caption edits it.
 */
final class AddButtonListener implements ActionListener {
   private SyncrifyClient client;

   AddButtonListener(SyncrifyClient client) {
      this.client = client;
   }

   public final void actionPerformed(ActionEvent event) {
      if(this.client.scheduleButton.getText().equals(SyncrifyClient.addScheduleButtonText)) {
         SyncrifyClient.addSchedule(this.client);
      } else {
         SyncrifyClient.editSchedule(this.client);
      }
   }
}
