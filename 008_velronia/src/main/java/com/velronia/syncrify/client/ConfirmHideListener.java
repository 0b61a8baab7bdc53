/*
 * Button action that marks the ClientWindow2 as confirmed through the static setConfirmed and then
 * hides the window; the flag is set before hiding.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ConfirmHideListener implements ActionListener {

    private ClientWindow2 window;

    ConfirmHideListener(final ClientWindow2 param) {
        this.window = param;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        ClientWindow2.setConfirmed(this.window, true);
        this.window.setVisible(false);
    }
}
