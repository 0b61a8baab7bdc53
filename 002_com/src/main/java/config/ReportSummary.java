package config;

/**
 * The counts of a data difference report (files new on the client, not found on the client, newer
 * on either side, matched, other) and the errors met while making it, as HTML list items.
 */
public final class ReportSummary {

	private long newOnClient;
	private long notFoundOnClient;
	private long newerOnClient;
	private long newerOnServer;
	private long matched;
	private long other;
	private final StringBuilder errors = new StringBuilder();

	public final void incrementNewOnClient() {
		newOnClient++;
	}

	public final void incrementNotFoundOnClient() {
		notFoundOnClient++;
	}

	public final void incrementNewerOnClient() {
		newerOnClient++;
	}

	public final void incrementNewerOnServer() {
		newerOnServer++;
	}

	public final void incrementMatched() {
		matched++;
	}

	public final void incrementOther() {
		other++;
	}

	public final void addError(String message) {
		errors.append("<li>").append(message).append("</li>");
	}

	public final long getNewOnClient() {
		return newOnClient;
	}

	public final long getNotFoundOnClient() {
		return notFoundOnClient;
	}

	public final long getNewerOnClient() {
		return newerOnClient;
	}

	public final long getNewerOnServer() {
		return newerOnServer;
	}

	public final long getMatched() {
		return matched;
	}

	/**
	 * @return all files counted, of every kind
	 */
	public final long getGrandTotal() {
		return newOnClient + notFoundOnClient + newerOnClient + newerOnServer + matched + other;
	}

	/**
	 * @return the errors as HTML list items; empty when there were none
	 */
	public final String getErrorMessage() {
		return errors.toString();
	}
}
