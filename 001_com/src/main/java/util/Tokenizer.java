package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line into the fields between its separators, e.g. "a|b||c" on "|" gives
 * a, b, an empty field and c. A null line has no fields.
 */
public final class Tokenizer {

	private final String text;
	private final String separator;
	private final List<String> tokens = new ArrayList<String>();
	/** Where each token starts in the text. */
	private final List<Integer> starts = new ArrayList<Integer>();

	/**
	 * Keeps every field as it is, empty ones too.
	 */
	public Tokenizer(String text, String separator) {
		this.text = text;
		this.separator = separator;
		split(false, true);
	}

	/**
	 * Trims every field.
	 * @param keepEmpty	false to drop the fields that are empty once trimmed
	 */
	public Tokenizer(String text, char separator, boolean keepEmpty) {
		this.text = text;
		this.separator = String.valueOf(separator);
		split(true, keepEmpty);
	}

	private void split(boolean trim, boolean keepEmpty) {
		if (text == null || separator == null || separator.isEmpty())
			return;
		int from = 0;
		while (true) {
			int at = text.indexOf(separator, from);
			String token = at < 0 ? text.substring(from) : text.substring(from, at);
			if (trim)
				token = token.trim();
			if (keepEmpty || !token.isEmpty()) {
				tokens.add(token);
				starts.add(from);
			}
			if (at < 0)
				break;
			from = at + separator.length();
		}
	}

	/**
	 * @param index	0 based
	 * @return		The field, or null when there are fewer fields
	 */
	public final String getToken(int index) {
		return index >= 0 && index < tokens.size() ? tokens.get(index) : null;
	}

	/** Same as {@link #getToken(int)}. */
	public final String get(int index) {
		return getToken(index);
	}

	/**
	 * @return	The field, or <i>def</i> when there are fewer fields
	 */
	public final String getOrDefault(int index, String def) {
		String token = getToken(index);
		return token == null ? def : token;
	}

	/** Same as {@link #getToken(int)}. */
	public final String tokenAt(int index) {
		return getToken(index);
	}

	public final int getCount() {
		return tokens.size();
	}

	/** Same as {@link #getCount()}. */
	public final int countTokens() {
		return tokens.size();
	}

	/** Same as {@link #getCount()}. */
	public final int getTokenCount() {
		return tokens.size();
	}

	/** Same as {@link #getCount()}. */
	public final int size() {
		return tokens.size();
	}

	public final List<String> getTokens() {
		return new ArrayList<String>(tokens);
	}

	/**
	 * @param trim	true to trim each field
	 * @return		The fields as an array
	 */
	public final String[] tokenize(boolean trim) {
		String[] out = new String[tokens.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = trim ? tokens.get(i).trim() : tokens.get(i);
		return out;
	}

	/**
	 * The rest of the line after field <code>index</code> and its separator, separators
	 * included, so that a last field holding the separator stays whole.
	 * @return	The text, or null when there is no field after <code>index</code>
	 */
	public final String getTextAfter(int index) {
		if (index + 1 < 0 || index + 1 >= starts.size())
			return null;
		return text.substring(starts.get(index + 1));
	}

	/** Same as {@link #getTextAfter(int)}. */
	public final String getRemainder(int index) {
		return getTextAfter(index);
	}
}
