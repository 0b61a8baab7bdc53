/*
 * Listens for a password field's component being shown and then queues a FocusRequest for that
 * field on the Swing event thread.
 */
package com.velronia.archive;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

final class PasswordFieldShowListener extends ComponentAdapter {
    private final JPasswordField passwordField;

    // --------------------------------------------------
    PasswordFieldShowListener(JPasswordField tf) {
        this.passwordField = tf;
    }

    // --------------------------------------------------
    @Override
    public final void componentShown(ComponentEvent e) {
        // invokeLater queues the FocusRequest, built from this listener and the field, to run on
        // the event thread after the current show event has been handled.
        SwingUtilities.invokeLater(new FocusRequest(this, passwordField));
    }

}
