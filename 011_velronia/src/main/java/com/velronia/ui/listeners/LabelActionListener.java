package com.velronia.ui.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
  Forwards action events to the LabelUpdater.
 */
final class LabelActionListener implements ActionListener
{
  /** The label updater to notify */
  private LabelUpdater label;
  
  /** 
    Constructor
   */
  LabelActionListener(LabelUpdater label)
  {
    super();
    this.label = label;
  }

  /**
    Called when an action is performed; lets the LabelUpdater update
    its label.
   */
  public final void actionPerformed(ActionEvent e)
  {
    // Every action event triggers an update; the event itself is not inspected.
    label.updateLabel();
  }
}
