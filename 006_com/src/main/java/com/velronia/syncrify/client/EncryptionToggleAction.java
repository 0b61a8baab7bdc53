/*
 * Handles the encryption toggle by always passing true to onEncryptionToggled, whatever the
 * control's state, then enables the save button so the change can be stored.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EncryptionToggleAction implements ActionListener
  {
  private SyncrifyClient client;

  EncryptionToggleAction(SyncrifyClient client)
    {
    this.client = client;
    }
  
  @Override
  public final void actionPerformed(ActionEvent e)
    {
      client.onEncryptionToggled(true);
      client.saveButton.setEnabled(true);
    }
  }
