/*
 * Builds a modal dialog that shows an HTML question with Ok and Cancel buttons, laid out like
 * InputBox but without a text field. Both button handlers receive this box and the caller's index,
 * the same pairing InputBox uses, so one InputBoxHandler can tell several boxes apart.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

public class QuestionBox extends DialogBox  {

	private DockPanel dockPanel;
	private HTML questionLabel;
	InputBoxHandler handler;

	public QuestionBox(InputBoxHandler ibh, int index, String title, String question) {
		// The dialog is not auto-hiding and is modal, so a click outside neither dismisses it nor
		// reaches other widgets.
		super(false, true); // PopupPanel(boolean autoHide, boolean modal)
		handler = ibh;
		setText("File replace confirmation");
		
		dockPanel = new DockPanel();
		questionLabel = new HTML(question);
		
		Button yesButton = new Button("Ok");
		Button noButton = new Button("Cancel");
		
		
		yesButton.addClickHandler(new InputBoxOkClickHandler2(this, index));
		noButton.addClickHandler(new InputBoxCancelClickHandler2(this, index));
		
		VerticalPanel centerPanel = new VerticalPanel();
		centerPanel.setStyleName("ibCenterGrid");
		questionLabel.setStyleName("ibQuestionLabel");
		yesButton.setStyleName("dialogButton");
		noButton.setStyleName("dialogButton");
		centerPanel.add(questionLabel);
		
		FlowPanel fp = new FlowPanel();
		fp.add(yesButton);
		fp.add(noButton);
		dockPanel.add(centerPanel, DockPanel.NORTH);
		dockPanel.add(fp, DockPanel.SOUTH);
		setWidget(dockPanel);
	}
}
