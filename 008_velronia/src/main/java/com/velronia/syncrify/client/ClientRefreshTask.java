/*
 * Runnable that calls refresh on the given SyncrifyClient, so a refresh can be handed to another
 * thread or queue.
 */
package com.velronia.syncrify.client;

final class ClientRefreshTask implements Runnable {

    private SyncrifyClient client;

    ClientRefreshTask(final SyncrifyClient param) {
        this.client = param;
    }

    @Override
    public final void run() {
        this.client.refresh();
    }
}
