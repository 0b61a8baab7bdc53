/*
 * Asks for confirmation when a backup progress window is being closed, and decides whether the
 * close goes through by changing the owner's default close operation.
 */
package com.velronia.syncrify.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import com.velronia.archive.CommonUtils;

final class BackupCloseListener extends WindowAdapter {

    private final JFrame frame;

    private BackupProgressFrame owner;

    BackupCloseListener(final BackupProgressFrame owner, final JFrame frame) {
        this.owner = owner;
        this.frame = frame;
    }

    @Override
    public final void windowClosing(final WindowEvent windowEvent) {
        // Swing applies a JFrame's default close operation after window listeners return, so
        // setting EXIT_ON_CLOSE here and going back to DO_NOTHING_ON_CLOSE when showOptionDialog
        // returns false decides whether this close ends the program.
        this.owner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        final String[] array;
        (array = new String[2])[0] = com.velronia.syncrify.client.Messages.getInstance().getString("BTN_YES");
        array[1] = com.velronia.syncrify.client.Messages.getInstance().getString("BTN_NO");
        if (!CommonUtils.showOptionDialog(this.frame, com.velronia.syncrify.client.Messages.getInstance().getString("LBL_QUESTION"), com.velronia.syncrify.client.Messages.getInstance().getString("PROMPT_BACKUP_IN_PROGRESS"), array)) {
            this.owner.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
    }
}
