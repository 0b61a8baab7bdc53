package com.velronia.syncrify.client;

final class AppendLogTask implements Runnable {

    private BackupProgressFrame frame;

    private final String message;

    AppendLogTask(final BackupProgressFrame frame, final String message) {
        this.frame = frame;
        this.message = message;
    }

    /**
     * Must run on the event thread; displayError schedules it there.
     */
    @Override
    public final void run() {
        this.frame.statusPanel.setMainText(this.message);
    }
}
