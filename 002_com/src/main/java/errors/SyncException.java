package errors;

/**
 * Thrown when a backup or sync request cannot be carried out. The code tells why, e.g. 1 the
 * server cannot be reached, 2 the server reported an error, 3 the folder is not part of the
 * profile; 0 when none is given.
 */
public class SyncException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public SyncException(String message) {
		this(message, 0);
	}

	public SyncException(String message, int code) {
		super(message);
		this.code = code;
	}

	public final int getCode() {
		return code;
	}
}
