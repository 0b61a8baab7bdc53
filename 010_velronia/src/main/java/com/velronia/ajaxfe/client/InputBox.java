/*
 * Builds a modal dialog that shows an HTML question and collects one line of text. The Ok button,
 * the Enter key and the Cancel button each get their own handler object, which holds this box and
 * the caller's index. Each of them reports to handler with that index, so one InputBoxHandler can
 * tell several boxes apart, and then hides the box. Fields handler and textBox are package-visible
 * so those handlers can reach them.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class InputBox extends DialogBox  {

	InputBoxHandler handler;
	private DockPanel dockPanel;
	private HTML questionLabel;
	TextBox textBox;

	public InputBox(InputBoxHandler ibh, int index, String title, String question, String proposedText) {
		// The dialog is not auto-hiding and is modal, so a click outside neither dismisses it nor
		// reaches other widgets.
		super(false, true); // PopupPanel(boolean autoHide, boolean modal)
		handler = ibh;
		setText("File replace confirmation");
		
		final String proposedText1 = proposedText;
		final int mindex = index;
		final String question1 = question;
		final InputBox inputBox = this;
		dockPanel = new DockPanel();
		questionLabel = new HTML(question1);
		
		textBox = new TextBox();
		
		Button yesButton = new Button("Ok");
		Button noButton = new Button("Cancel");
		
		
		yesButton.addClickHandler(new InputBoxOkClickHandler(inputBox, mindex));
		noButton.addClickHandler(new InputBoxCancelClickHandler(inputBox, mindex));
		
		textBox.addKeyUpHandler(new InputBoxKeyUpHandler(inputBox, mindex));

		// With no proposed text the box starts empty, and the Ok and Enter handlers refuse an
		// empty box.
		if ( proposedText1 != null) textBox.setText(proposedText1); 
		
		VerticalPanel centerPanel = new VerticalPanel();
		centerPanel.setStyleName("ibCenterGrid");
		questionLabel.setStyleName("ibQuestionLabel");
		textBox.setStyleName("ibQuestionText");
		yesButton.setStyleName("dialogButton");
		noButton.setStyleName("dialogButton");
		centerPanel.add(questionLabel);
		centerPanel.add(textBox);
		
		FlowPanel fp = new FlowPanel();
		fp.add(yesButton);
		fp.add(noButton);
		dockPanel.add(centerPanel, DockPanel.NORTH);
		dockPanel.add(fp, DockPanel.SOUTH);
		setWidget(dockPanel);
	}


	

}
