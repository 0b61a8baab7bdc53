package app.error;

/**
 * Raised when a profile's schedule cannot be read or applied.
 */
public class ScheduleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduleException(String message) {
		super(message);
	}
}
