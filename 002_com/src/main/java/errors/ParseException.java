package errors;

/**
 * Thrown when a line, setting or schedule read by the client does not have the expected form.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
