/*
 * Runnable that hands its client to SyncrifyClient.dispatch2ServerVersioner, so the call can run
 * as a separate task.
 */
package com.velronia.syncrify.client;

final class DispatchTask implements Runnable {

    private SyncrifyClient client;

    DispatchTask(final SyncrifyClient param) {
        this.client = param;
    }

    @Override
    public final void run() {
        SyncrifyClient.dispatch2ServerVersioner(this.client);
    }
}
