package report;

/**
 * A data difference report could not be made; the message says why.
 */
public class ReportException extends Exception {

	public ReportException(String message) {
		super(message);
	}
}
