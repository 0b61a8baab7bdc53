/*
 * Toggles a backup based on the button's current label. The backup label starts a backup with two
 * null file arguments, the abort label marks the client as aborting, and any other label does
 * nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

final class DeleteProfileClickAction implements ActionListener
{
  private SyncrifyClient client;
  
  DeleteProfileClickAction(SyncrifyClient client)
    {
    this.client = client;
    }
  
  @Override
  public final void actionPerformed(ActionEvent e)
    {
    if (client.backupButton.getText().equals(SyncrifyClient.backupButtonLabel))
      {
      client.startBackup((File)null, (File)null);
      }
    else if (client.backupButton.getText().equals(SyncrifyClient.abortButtonLabel))
      {
      client.markAborting();
      }
    }
  }
