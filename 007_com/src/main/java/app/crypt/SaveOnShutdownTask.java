/*
 * Shutdown-hook body that saves the owning generator's counters one last time.
 */
package app.crypt;

final class SaveOnShutdownTask implements Runnable {
	private SequenceGenerator owner;
	
	SaveOnShutdownTask(SequenceGenerator owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.save();
	}
}
