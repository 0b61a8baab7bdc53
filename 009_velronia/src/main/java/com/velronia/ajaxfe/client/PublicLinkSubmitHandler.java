/*
 * Validates the public-link dialog on click. If the email or name field is empty, a browser alert
 * appears and the dialog stays open. Otherwise every dialog value goes to the dialog's handler,
 * four of them are saved in static fields of PublicLinkDialog, and the dialog is hidden.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class PublicLinkSubmitHandler implements ClickHandler {
  private PublicLinkDialog dialog;
  private final boolean emailRequested;

  PublicLinkSubmitHandler(PublicLinkDialog dialog, boolean emailRequested) {
    this.dialog = dialog;
    this.emailRequested = emailRequested;
  }

  @Override
  public final void onClick(ClickEvent event) {
    // Email is checked before name, so with both empty only the email alert appears. Text made
    // only of spaces has nonzero length and passes.
    if (dialog.endUserEmailBox.getText() == null || dialog.endUserEmailBox.getText().length() == 0) {
      Window.alert("You must specify a valid email address for the end-user");
    } else if (dialog.endUserNameBox.getText() == null || dialog.endUserNameBox.getText().length() == 0) {
      Window.alert("You must specify a valid name for the end-user");
    } else {
      // Integer.parseInt on the selected option value throws NumberFormatException if that value
      // is not numeric, before the listener runs. Index 0 of linkTypeList maps to
      // requestedByOwner = true.
      dialog.handler.publicLinkDialogClosed(
          emailRequested,
          Integer.parseInt(dialog.expiryList.getValue(dialog.expiryList.getSelectedIndex())),
          dialog.linkTypeList.getSelectedIndex() == 0,
          dialog.endUserNameBox.getText(), dialog.endUserEmailBox.getText(),
          dialog.ccEmailBox.getText(), dialog.subjectBox.getText(),
          dialog.passwordBox.getText(), dialog.commentsArea.getText(),
          dialog.notifyCheckBox.getValue()
      );
      // These are saved only after the listener call returns. The static fields are shared by
      // every PublicLinkDialog, and the password and comments are not kept.
      PublicLinkDialog.vEndUserEmail = dialog.endUserEmailBox.getText();
      PublicLinkDialog.vEndUserName = dialog.endUserNameBox.getText();
      PublicLinkDialog.vCCEmail = dialog.ccEmailBox.getText();
      PublicLinkDialog.vSubject = dialog.subjectBox.getText();
      dialog.hide();
    }
  }
}
