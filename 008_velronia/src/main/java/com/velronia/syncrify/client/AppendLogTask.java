package com.velronia.syncrify.client;

final class AppendLogTask implements Runnable {

    private BackupProgressFrame frame;

    private final String message;

    AppendLogTask(final BackupProgressFrame param, final String str) {
        this.frame = param;
        this.message = str;
    }

    /**
     * Must run on the event thread; showError schedules it there.
     */
    @Override
    public final void run() {
        this.frame.statusPanel.setMainText(this.message);
    }
}
