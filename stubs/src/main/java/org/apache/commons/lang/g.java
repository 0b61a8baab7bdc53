package org.apache.commons.lang;

/**
 * Stand-in for the hidden-string decoder that LocalizedMessages, ResourceMessages and the
 * download/login handlers run over bundle texts and client-sent names. The project's hidden
 * strings are not decoded here: no SyncrifyBundle ships, so the message classes answer
 * "key ResourceNotFound" before they get this far, and a call that does reach it fails.
 */
public final class g {

	private g() {
	}

	public static String a(String hidden) {
		throw new UnsupportedOperationException("hidden strings are not decoded");
	}
}
