/*
 * Builds a modal dialog that asks for one line of text, which can be masked, below an HTML
 * message. Ok and Enter both pass the typed text, along with the caller's promptFlag and promptId
 * unchanged, to the PromptBoxHandler and then hide the box. Cancel only hides it, so the handler
 * gets no callback.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A popup that is used to obtain value from end-user.
 */
public class PromptBox extends DialogBox {
	/**
	 * The box never reads promptId or promptFlag itself; both are handed back to the handler with
	 * the answer.
	 */
	int promptId;

	boolean promptFlag;

	private DockPanel layoutPanel;

	TextBox answerBox;

	PromptBoxHandler handler;

	public PromptBox(PromptBoxHandler hndlr, boolean promptFlag, int promptId,
			String title, String message, String defaultAnswer,
			boolean passwordField) {

		// Not auto-hiding and modal: a click outside neither closes the box nor reaches other
		// widgets.
		super(false, true);
		this.handler = hndlr;
		this.promptFlag = promptFlag;
		this.promptId = promptId;

		layoutPanel = new DockPanel();

		HTML html = new HTML(message);
		Button ok = new Button("Ok");
		Button nok = new Button("Cancel");
		ok.addClickHandler(new PromptBoxOkHandler(this));
		nok.addClickHandler(new PromptBoxCancelHandler(this));

		// The password variant masks what is typed. Both variants expose the same getText, which
		// the handlers read.
		if (passwordField)
			answerBox = new PasswordTextBox();
		else
			answerBox = new TextBox();
		// A null default leaves the field empty.
		if (defaultAnswer != null)
			answerBox.setText(defaultAnswer);
		answerBox.addKeyUpHandler(new PromptBoxEnterKeyHandler(this));

		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("ibCenterGrid");
		html.setStyleName("ibQuestionLabel");
		answerBox.setStyleName("ibQuestionText");
		ok.setStyleName("dialogButton");
		nok.setStyleName("dialogButton");
		vp.add(html);
		vp.add(answerBox);
		FlowPanel panel = new FlowPanel();
		panel.add(ok);
		panel.add(nok);

		layoutPanel.add(vp, DockPanel.NORTH);
		layoutPanel.add(panel, DockPanel.SOUTH);

		this.setText(title);
		this.setWidget(layoutPanel);
	}
}
