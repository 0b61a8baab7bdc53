/*
 * Modal dialog that asks for one line of text. Its Ok, Cancel and Enter-key handlers each receive
 * dialogId, so one InputBoxHandler can serve several dialogs and tell them apart. submitInput
 * reports the text with that id.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Dialog to take a line of text as an input. This has ok and cancel button. 
 *
 */
public class InputBox extends DialogBox {

	InputBoxHandler handler;	
	private DockPanel layoutPanel;
	private HTML questionLabel;
	TextBox inputText;

	public InputBox(InputBoxHandler handler, int dialogId,
			String dialogTitle, String question, String defaultValue) {
		
		// DialogBox(autoHide false, modal true): the dialog stays until it is closed explicitly.
		super(false, true);
		
		this.handler = handler;
		this.setText(dialogTitle);

		layoutPanel = new DockPanel();
		questionLabel = new HTML(question);
		inputText = new TextBox();
		Button okButton = new Button("Ok");
		Button cancelButton = new Button("Cancel");
		okButton.addClickHandler(new InputBoxOkHandler(this, dialogId));
		cancelButton.addClickHandler(new InputBoxCancelHandler(this, dialogId));
		inputText.addKeyUpHandler(new InputBoxEnterKeyHandler(this, dialogId));
		
		// A null default leaves the box empty.
		if ( defaultValue != null ) {
			inputText.setText(defaultValue);
		}
		
		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("ibCenterGrid");
		
		questionLabel.setStyleName("ibQuestionLabel");
		inputText.setStyleName("ibQuestionText");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");
		
		vp.add(questionLabel);
		vp.add(inputText);
		
		FlowPanel cp = new FlowPanel();
		cp.add(okButton);
		cp.add(cancelButton);
		
		layoutPanel.add(vp, DockPanel.NORTH);
		layoutPanel.add(cp, DockPanel.SOUTH);
		this.setWidget(layoutPanel);
	}

	/**
	 * Passes the entered text to the handler and closes the dialog; blank text is refused.
	 */
	void submitInput(int dialogId) {
		// Only zero-length text is refused, so text of spaces passes; after the alert the dialog
		// stays open for another try.
		if ( inputText.getText().length() == 0 ) {
			Window.alert("You cannot leave the text blank.");
			return;
		}
		// The handler receives the text before the dialog hides.
		handler.inputBoxOkClicked(dialogId, inputText.getText());
		hide();
	}
}
