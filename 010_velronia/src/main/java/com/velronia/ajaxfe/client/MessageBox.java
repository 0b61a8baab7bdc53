/*
 * Builds a dialog that shows a titled HTML message with one centred button, which closes it
 * through MessageBoxCloseHandler.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

public class MessageBox extends DialogBox {

	public MessageBox(String title, String message, String btnLabel) {

		setText(title);
		Button okButton = new Button(btnLabel);
		okButton.addClickHandler(new MessageBoxCloseHandler(this));
        okButton.setStyleName("dialogButton");
		VerticalPanel vp = new VerticalPanel();
		// The message is set as HTML, so any markup in it is rendered rather than shown as text.
		HTML lb = new HTML(message);
		lb.setStyleName("messageBoxHtml");
		vp.add(lb);
		vp.add(okButton);
		vp.setCellHorizontalAlignment(okButton, HasHorizontalAlignment.ALIGN_CENTER);
		setWidget(vp);
	}
}
