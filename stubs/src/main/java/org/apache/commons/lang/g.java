package org.apache.commons.lang;

/**
 * Stand-in for the hidden-string decoder that LocalizedMessages, ResourceMessages and the
 * login/download handlers (ProtocolVersion, DownloadFile) run over bundle texts and client-sent
 * values. It decodes nothing: like GenericUtils.shiftCharsForward and unscramble, it hands the
 * text back as given. The clients send the password and file name as plain text, so those pass
 * through unchanged; the project's hidden strings stay hidden.
 */
public final class g {

	private g() {
	}

	public static String a(String hidden) {
		return hidden;
	}
}
