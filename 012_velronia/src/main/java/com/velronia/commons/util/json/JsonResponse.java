package com.velronia.commons.util.json;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The members of a flat JSON object that a web service answers with, such as
 * {"success":"false","message":"Unknown sub domain"}. Values are kept as text.
 */
public final class JsonResponse {

	private static final Pattern MEMBER = Pattern.compile(
			"\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

	private final Map<String, String> values = new HashMap<String, String>();

	public JsonResponse(String json) {
		if (json == null) {
			return;
		}
		Matcher m = MEMBER.matcher(json);
		while (m.find()) {
			String value = m.group(3) != null ? unescape(m.group(3)) : m.group(2);
			values.put(unescape(m.group(1)), value);
		}
	}

	/**
	 * @return the value of the member as text; an empty string when the member is missing
	 */
	public String getValue(String name) {
		String value = values.get(name);
		return value == null ? "" : value;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (i + 4 < s.length()) {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					}
					break;
				default: sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
