package app.scheduler;

/**
 * A job that TaskScheduler runs at each of its passes.
 */
public interface Task {

	/** Name of the task for the log. */
	String getDescription();

	/** Runs the task once; programTerminating is set on the last pass before the program ends. */
	void execute(boolean programTerminating);
}
