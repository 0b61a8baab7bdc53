package com.velronia.commons.util.net.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Used internally by other classes to maintain a list of listeners.
 * Internally, the <code>java.util.Vector</code> class is used and a cloned
 * copy is returned, so listeners can be added or removed while an
 * enumeration is in use.
 */
public class ListenerList implements Serializable {
	/**
	 * The Vector's own synchronization covers listenerCount, which does not lock this object.
	 */
	private Vector __listeners; // Vector is synchronized

	/**
	 * Default constructor
	 */
	public ListenerList() {
		__listeners = new Vector();
	}

	/**
	 * Returns an enumerator for the listeners. The internal vector is cloned,
	 * so it is safe to add and remove listener(s) while an enumeration is being
	 * used. This is a synchronized method.
	 * <p>
	 *
	 * @return An enumeration list of listeners
	 */
	public final synchronized Enumeration getListeners() {
		// The copy is made under the lock, so the enumeration is not affected by later changes to
		// the list.
		return ((Vector) __listeners.clone()).elements();
	}

	/**
	 * Returns the number of listeners.
	 * <p>
	 *
	 * @return Number of listeners
	 */
	public final int listenerCount() {
		// Not synchronized; the count may be stale by the time the caller uses it.
		return __listeners.size();
	}
}
