/*
 * Builds a modal Ok/Cancel dialog that shows an HTML message. Each button's handler is given the
 * caller's index and reports it back through the handler interface when clicked, and then the box
 * hides itself.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A confirmation popup with Ok and Cancel buttons.
 */
public class QuestionBox extends DialogBox {
	private DockPanel layoutPanel;

	private HTML messageHtml;

	InputBoxHandler inputHandler;

	/**
	 * The caption is fixed text, whatever the title argument holds.
	 */
	public QuestionBox(InputBoxHandler hndl, int index, String title, String message) {
		// Not auto-hiding and modal, so it closes only through its two buttons.
		super(false, true);
		this.inputHandler = hndl;
		this.setText("File replace confirmation");
		layoutPanel = new DockPanel();

		messageHtml = new HTML(message);
		Button ok = new Button("Ok");
		Button nok = new Button("Cancel");
		ok.addClickHandler(new QuestionBoxOkHandler(this, index));
		nok.addClickHandler(new QuestionBoxCancelHandler(this, index));

		VerticalPanel vp = new VerticalPanel();
		vp.setStyleName("ibCenterGrid");
		messageHtml.setStyleName("ibQuestionLabel");
		ok.setStyleName("dialogButton");
		nok.setStyleName("dialogButton");
		vp.add(messageHtml);
		FlowPanel panel = new FlowPanel();
		panel.add(ok);
		panel.add(nok);

		layoutPanel.add(vp, DockPanel.NORTH);
		layoutPanel.add(panel, DockPanel.SOUTH);

		this.setWidget(layoutPanel);
	}
}
