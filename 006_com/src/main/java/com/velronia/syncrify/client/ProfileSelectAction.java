/*
 * Reacts to a profile selection by clearing the folder count and repopulating the client's
 * controls, but only while the main frame is visible.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import com.velronia.logging.Logger2;

final class ProfileSelectAction implements ActionListener
{
  private SyncrifyClient client;
  private final JFrame frame;

  ProfileSelectAction( SyncrifyClient client, JFrame frame )
  {
    this.client = client;
    this.frame = frame;
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {
    onProfileSelected();
  }

  private final void onProfileSelected()
  {
    // Events fired while the frame is hidden are ignored, so nothing is reset then.
    if (frame.isVisible()) 
      {
      client.setTotalFolders(0);
      
      Logger2.log(10000, "SyncrifyClient","Resetting profile state to DONT_KNOW");
      
      client.populateControls(false);
      }
  }
}
