/*
 * Expands a tree path for a folder node after a one-second pause, on whatever thread runs the
 * task.
 */
package com.velronia.syncrify.client;

import javax.swing.tree.TreePath;

final class DelayedPathTask implements Runnable {

    private final TreePath path;

    private final FolderNode node;

    private SyncrifyClient client;

    DelayedPathTask(final SyncrifyClient param, final TreePath path, final FolderNode node) {
        this.client = param;
        this.path = path;
        this.node = node;
    }

    @Override
    public final void run() {
        try {
            // An interrupt only cuts the wait short; the path is still expanded afterwards.
            Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
        SyncrifyClient.expandPath(this.client, this.path, this.node);
    }
}
