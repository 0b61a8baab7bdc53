/*
 * Runs the client's server-settings validation on each action event, without using any detail from
 * the event itself.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TestConnectivityAction implements ActionListener
  {
  private SyncrifyClient client;

  TestConnectivityAction(SyncrifyClient client)
    {
    this.client = client;
    }

  @Override
  public final void actionPerformed(ActionEvent e)
    {
    client.validateServerSettings();
    }
  }
