/*
 * Saves the current profile through the client on each action event, always passing true.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveProfileAction implements ActionListener
  {
  private SyncrifyClient client;
  
  SaveProfileAction(SyncrifyClient client)
    {
    this.client = client;
    }
  
  @Override
  public final void actionPerformed(ActionEvent e)
    {
    client.saveProfile(true);
    }

  }
