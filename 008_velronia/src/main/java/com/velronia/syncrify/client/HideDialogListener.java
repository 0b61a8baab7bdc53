/*
 * Action listener that only hides the ClientWindow2. Unlike ConfirmHideListener, it leaves the
 * confirmed flag unchanged.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideDialogListener implements ActionListener {

    private ClientWindow2 window;

    HideDialogListener(final ClientWindow2 param) {
        this.window = param;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        this.window.setVisible(false);
    }
}
