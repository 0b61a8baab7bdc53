package app.crypt;

/**
 *  This task saves the sequence counters at a fixed interval
 */
final class PeriodicSaveTask implements Runnable {
	private SequenceGenerator owner;

	PeriodicSaveTask(SequenceGenerator owner) {
		this.owner = owner;
	}

	public final void run() {
		while (true) {
			try {
				// Sleeps before the first save; only an interrupt ends the loop.
				Thread.sleep(owner.saveIntervalMillis);
			} catch (InterruptedException ie) {
				return;
			}
			owner.save();
		}
	}
}
