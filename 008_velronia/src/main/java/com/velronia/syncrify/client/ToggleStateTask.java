/*
 * Applies a flag, time and code to the client through the static SyncrifyClient.updateState, then
 * reloads the profile; the state is updated before the refresh reads it.
 */
package com.velronia.syncrify.client;

final class ToggleStateTask implements Runnable {

    private final boolean flag;

    private final long time;

    private final int code;

    private SyncrifyClient client;

    ToggleStateTask(final SyncrifyClient param, boolean flag, long time, int code) {
        this.client = param;
        this.flag = flag;
        this.time = time;
        this.code = code;
    }

    @Override
    public final void run() {
        SyncrifyClient.updateState(this.client, this.flag, this.time, this.code);
        SyncrifyClient.refreshProfile(this.client, false);
    }
}
