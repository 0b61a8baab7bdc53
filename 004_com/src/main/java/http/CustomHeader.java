package http;

/**
 * One HTTP header that the server adds to every response, read from a "Name: value" line.
 */
public final class CustomHeader {

	private String name;
	private String value;

	/**
	 * Splits the line at the first separator into the header's name and value, both trimmed.
	 * @return false when the line has no separator or no name
	 */
	public final boolean parse(String line, String separator) {
		int pos = line.indexOf(separator);
		if (pos <= 0) return false;
		name = line.substring(0, pos).trim();
		value = line.substring(pos + separator.length()).trim();
		return name.length() > 0;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
