/*
 * Shows an HTML message with a single centred button whose label the caller chooses. Clicking the
 * button only hides the box.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * A popup that is used to display message to end-user that contains HTML.
 */
public class SynMessageBox extends DialogBox {

	public SynMessageBox(String title, String message, String okLabel) {
		this.setText(title);

		Button ok = new Button(okLabel);
		ok.addClickHandler(new SynMessageBoxOkHandler(this));
		ok.setStyleName("dialogButton");

		VerticalPanel vp = new VerticalPanel();
		// The message is set as HTML, so any markup in it is rendered rather than shown as text.
		HTML html = new HTML(message);
		html.setStyleName("messageBoxHtml");

		vp.add(html);
		vp.add(ok);

		vp.setCellHorizontalAlignment(ok, HasHorizontalAlignment.ALIGN_CENTER);

		this.setWidget(vp);
	}
}
