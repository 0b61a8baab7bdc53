package a.a.a.a;

/**
 * Stand-in for the hidden-string decoder that Messages runs over its resource bundle's texts.
 * The project's hidden strings are not decoded here: no SyncrifyBundle ships, so Messages
 * answers "key ResourceNotFound" before it gets this far, and a call that does reach it fails.
 */
public final class g {

	private g() {
	}

	public static String b(String hidden) {
		throw new UnsupportedOperationException("hidden strings are not decoded");
	}
}
