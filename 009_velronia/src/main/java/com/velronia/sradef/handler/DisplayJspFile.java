package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;

/**
 * Displays a JSP file. This class is unique in the sense that it was developed
 * for use in a method that was previously using a different Model - View -
 * Controller framework. In order to support that previous invocation, the
 * application will simply use request.setAttribute(name, value) for what ever
 * it receives in the request, except for the file name to call. And this class
 * is responsible for taking this file name and calling it. This is different
 * than all other handlers, where we use our own attribute / custom tags.
 * However, this class is only an exception.
 */

public class DisplayJspFile extends AbstractPageHandler {
	/**
	 * Constructor
	 */
	public DisplayJspFile() {
		super();
	}

	/**
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 * @return always true
	 */
	public boolean handle() {
		String fn = request.getParameter("fn");

		// Empty names and names with a ".." segment are rejected so no JSP outside the folder can
		// be reached.
		if (fn == null || fn.length() == 0 || hasParentSegment(fn)) {
			displayError("Error", "Resource not found");
			return true;
		}

		// ".jsp" is added only when the name does not already end with it.
		if (fn.endsWith(".jsp")) {
			dispatchToJsp(fn);
		} else {
			dispatchToJsp(fn + ".jsp");
		}

		return true;
	}

	/**
	 * Returns true if the given name contains a ".." path segment, which would
	 * point outside of the JSP folder.
	 */
	private static boolean hasParentSegment(String name) {
		// The name is split on both forward and back slashes, so "a\..\b" is also caught.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

}
