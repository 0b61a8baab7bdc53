/*
 * Runnable that passes its client to the static SyncrifyClient.startClient, so startup can run as
 * a separate task.
 */
package com.velronia.syncrify.client;

final class ClientStartTask implements Runnable {

    private SyncrifyClient client;

    ClientStartTask(final SyncrifyClient param) {
        this.client = param;
    }

    @Override
    public final void run() {
        SyncrifyClient.startClient(this.client);
    }
}
