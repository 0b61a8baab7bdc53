package errors;

/**
 * Thrown when a client-only method is called while the code runs inside the server.
 */
public class ServerOnlyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServerOnlyException(String message) {
		super(message);
	}
}
