/*
 * Picks the first server URL that connects and then marks the client's connection as ready.
 */
package com.velronia.syncrify.client;

final class ServerUrlSelectTask implements Runnable {

    private SyncrifyClient client;

    ServerUrlSelectTask(final SyncrifyClient param) {
        this.client = param;
    }

    // Tries each configured server URL in turn until one of them connects.
    @Override
    public final void run() {
        // The URL setting is one comma-separated string; each part is tried in order.
        final com.velronia.archive.TokenList list = new com.velronia.archive.TokenList(SyncrifyClient.getServerUrls(this.client, false), ",");
        for (int n = 0; n < list.size(); n++) {
            String string;
            // Empty or all-space entries are skipped without being tested.
            if ((string = list.getValue(n)).trim().length() != 0) {
                if (n > 0) {
                    com.velronia.logging.ActivityLog.log(20000, this, "Unable to connect to " + list.getValue(n - 1) + ". Trying " + string);
                    // From the second entry on, the index is set before testConnection is called,
                    // so a later entry is not tested under the index of the one that failed.
                    this.client.serverUrlIndex = n;
                }
                if (this.client.testConnection()) {
                    this.client.serverUrlIndex = n;
                    if (n > 0) {
                        com.velronia.logging.ActivityLog.log(20000, this, "Using " + string + " for server URL");
                    }
                    break;
                }
            }
        }
        // Runs whether or not any URL connected. If none did, serverUrlIndex is left at the last
        // non-blank entry tried after the first, and the shown error is cleared either way.
        SyncrifyClient.setConnectionReady(this.client, true);
        this.client.showError("");
    }
}
