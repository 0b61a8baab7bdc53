/*
 * Modal dialog that asks for one line of text, with Ok and Cancel buttons. Its constructor builds
 * the layout and attaches three listeners to the buttons and the text box, each given this box and
 * an actionId. On Ok or Enter with non-empty text, the listener passes the actionId and the text
 * to the InputBoxHandler stored on the box and then hides the dialog, so one handler can serve
 * several kinds of question by switching on the id.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Input box dialog
 */
public class InputBox extends DialogBox {
	
	private DockPanel buttonPanel;
	/**
	 * Package-private so the listener classes in this package can reach it directly.
	 */
	TextBox textBox;
	InputBoxHandler handler;
	private HTML questionLabel;
	
	/**
	 * Passing false and true to DialogBox makes the dialog modal and keeps it from closing when
	 * the user clicks outside it.
	 */
	public InputBox(final InputBoxHandler host, final int actionId, final String title, final String message, final String defaultVal) {
	    super(false, true);
	    setText("File replace confirmation");
	    
	    handler = host;
		final InputBox box = this;
	    
		this.buttonPanel = new DockPanel();
	    this.questionLabel = new HTML(message); 
	    this.textBox = new TextBox();
	    
	    final Button okButton = new Button("Ok");
	    final Button cancelButton = new Button("Cancel");
	    // Each listener receives the same actionId so that the handler can tell which request the
	    // answer belongs to.
	    okButton.addClickHandler(new InputBoxOkClickHandler(box, actionId));
	    cancelButton.addClickHandler(new InputBoxCancelClickHandler(box, actionId));
	    textBox.addKeyUpHandler(new InputBoxKeyUpHandler(box, actionId));
	    // With a null default the text box starts empty.
	    if (defaultVal != null)
	    	textBox.setText(defaultVal);
	    final VerticalPanel textPanel = new VerticalPanel();
	    textPanel.setStyleName("ibCenterGrid");
	    
	    this.questionLabel.setStyleName("ibQuestionLabel");
	    this.textBox.setStyleName("ibQuestionText");
	    okButton.setStyleName("dialogButton");
	    cancelButton.setStyleName("dialogButton");
	    textPanel.add(this.questionLabel);
	    textPanel.add(textBox);

	    final FlowPanel buttonRow = new FlowPanel();
	    buttonRow.add(okButton);
	    buttonRow.add(cancelButton);
	    
	    // The question and the text box go in the north slot and the buttons go in the south slot
	    // of one DockPanel.
	    buttonPanel.add(textPanel, DockPanel.NORTH);
	    buttonPanel.add(buttonRow, DockPanel.SOUTH);
	    
	    setWidget(buttonPanel);
	  }
}
