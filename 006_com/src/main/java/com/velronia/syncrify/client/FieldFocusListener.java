/*
 * Trims the client's input fields each time a watched component loses focus; gaining focus does
 * nothing.
 */
package com.velronia.syncrify.client;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class FieldFocusListener implements FocusListener
  {
  private SyncrifyClient client;
  
  FieldFocusListener(SyncrifyClient client)
    {
    this.client = client;
    }
  
  @Override
  public final void focusGained(FocusEvent e)
    {
    }

  @Override
  public final void focusLost(FocusEvent e)
    {
    client.trimInputs();
    }
  }
