/*
 * Action listener that turns on the ClientWindow2 okButton each time it fires; nothing here turns
 * the button off again.
 */
package com.velronia.syncrify.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnableButtonListener implements ActionListener {

    private ClientWindow2 window;

    EnableButtonListener(final ClientWindow2 param) {
        this.window = param;
    }

    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        this.window.okButton.setEnabled(true);
    }
}
