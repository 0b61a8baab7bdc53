/*
 * When the component becomes visible, queues a FocusRequestTask, built from this listener and the
 * password field, on the Swing event thread through invokeLater.
 */
package com.velronia.crypto;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

final class PasswordShownListener extends ComponentAdapter
{

    private final JPasswordField passwordField;

    PasswordShownListener(JPasswordField field)
    {
        passwordField = field;
    }

    @Override
    public final void componentShown(ComponentEvent event)
    {
        SwingUtilities.invokeLater(new FocusRequestTask(this, passwordField));
    }
}
