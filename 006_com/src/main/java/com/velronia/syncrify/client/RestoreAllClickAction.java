/*
 * Uses the restore button's current label as its state: the restore label starts restoreAll, and
 * any other label aborts the running restore.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RestoreAllClickAction implements ActionListener
{
  private SyncrifyClient client;

  RestoreAllClickAction( SyncrifyClient client )
  {
    this.client = client;
  }

  @Override
  public final void actionPerformed( ActionEvent e )
  {
    if( client.restoreButton.getText().equals( SyncrifyClient.restoreButtonLabel ) )
    {
      client.restoreAll();
    }
    else
    {
      client.abortRestore();
    }
  }

}
