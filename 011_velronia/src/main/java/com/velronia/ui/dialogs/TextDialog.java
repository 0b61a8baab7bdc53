package com.velronia.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
  A simple dialog box to hold a large amount of text.  The text is placed
  in a JTextArea, which is in turn placed in a scroll pane, with a 'Close'
  button below it.
 */
public final class TextDialog extends Dialog
{
	/** Panel that holds the scroll pane and the close button*/
	private JPanel panel = new JPanel();
	/** Text area that holds the actual text*/	
	private JTextArea textArea = new JTextArea();
	
	/**
	  Creates a new instance of the dialog.  
	  @param frame The parent of the dialog
	  @param title Title of the dialog
	  @param modal Not used; the dialog is always modal.
	 */
	public TextDialog(Frame frame, String title, boolean modal) {
  	    // The modal argument is ignored; true is always passed.
  	    super(frame, title, true);
  	    
    	// Setup the layout of the panel
    	panel.setLayout(new BorderLayout());
    	
        JScrollPane scPane = new JScrollPane(textArea);
        JPanel buttonPnl = new JPanel(); 
        // Under BorderLayout SOUTH only the 30 px height counts; the width is stretched to the
        // panel.
        buttonPnl.setPreferredSize(new Dimension(10, 30));
        scPane.setPreferredSize(new Dimension(400, 300));        

	    JButton closBtn = new JButton("Close");	    
	    closBtn.addActionListener(new CloseListener(this));
	
		panel.add(scPane,    BorderLayout.CENTER);
		panel.add(buttonPnl, BorderLayout.SOUTH);
			
		buttonPnl.add(closBtn);
	    
      	add(panel);
      	// pack runs before setLocationRelativeTo so centering uses the final size. Text set later
      	// does not resize the dialog.
      	pack();
      	setLocationRelativeTo(frame);
	}
	
	/**
	  Sets the message value in the textArea.
	  @param message Message to be displayed.
	 */
	public final void setMessage(String message) {
		textArea.setText(message);
	}

}
