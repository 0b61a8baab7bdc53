/*
 * Modal Swing dialog that shows text in a scrolling 400 by 300 area, with one button below it. The
 * button reads Close until setButtonText changes it, and clicks go to a CloseButtonListener that
 * receives this dialog.
 */
package com.velronia.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class TextDialog extends JDialog {
  private JPanel contentPanel = new JPanel();
  private JTextArea textArea = new JTextArea();
  private JButton button = new JButton("Close");
  
  public TextDialog(Frame frame, String title, boolean modal) {
    // The dialog is always modal; the flag is not used.
    super(frame, title, true);
    
    this.contentPanel.setLayout(new BorderLayout());
    
    JScrollPane sp = new JScrollPane(this.textArea);
    
    JPanel buttonPanel = new JPanel();
    // Only the 30-pixel height matters, because BorderLayout stretches the south region to the
    // full width.
    buttonPanel.setPreferredSize(new Dimension(10, 30));
    
    sp.setPreferredSize(new Dimension(400, 300));
    
    button.addActionListener(new CloseButtonListener(this));
    
    this.contentPanel.add(sp, "Center");
    this.contentPanel.add(buttonPanel, "South");
    buttonPanel.add(button);
    
    add(this.contentPanel);
    pack();
    // Called after pack so the placement uses the final size; a null frame centers the dialog on
    // the screen.
    setLocationRelativeTo(frame);
  }

  public final void setText(String text) {
    this.textArea.setText(text);
  }

  public final void setButtonText(String text) {
    this.button.setText(text);
  }
}
