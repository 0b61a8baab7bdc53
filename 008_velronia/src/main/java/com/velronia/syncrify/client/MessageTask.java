/*
 * Runnable that adds one fixed message to the client's messageLog when run, so the message can be
 * posted from another thread.
 */
package com.velronia.syncrify.client;

final class MessageTask implements Runnable {

    private final String message;

    private SyncrifyClient client;

    MessageTask(final SyncrifyClient param, final String string) {
        this.client = param;
        this.message = string;
    }

    @Override
    public final void run() {
        client.messageLog.addMessage(this.message);
    }
}
