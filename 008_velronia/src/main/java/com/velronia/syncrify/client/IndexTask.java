/*
 * Runnable that passes a fixed index to the static SyncrifyClient.selectIndex, so the selection
 * can be done later as a task.
 */
package com.velronia.syncrify.client;

final class IndexTask implements Runnable {

    private final int index;

    private SyncrifyClient client;

    IndexTask(final SyncrifyClient param, final int index) {
        this.client = param;
        this.index = index;
    }

    @Override
    public final void run() {
        SyncrifyClient.selectIndex(this.client, this.index);
    }
}
