package com.velronia.ui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the TextDialog when its Close button is clicked.
 */
final class CloseButtonListener implements ActionListener {
  private TextDialog dialog;

  CloseButtonListener(TextDialog dialog) {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent e) {
    this.dialog.setVisible(false);
  }
}
