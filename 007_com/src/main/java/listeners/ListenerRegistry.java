package listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners that want to hear of the program's events.
 */
public final class ListenerRegistry {

	private static final ListenerRegistry instance = new ListenerRegistry();

	private final List<Object> listeners = new ArrayList<Object>();

	public static ListenerRegistry getInstance() {
		return instance;
	}

	/**
	 * Adds a listener once; registering it again does nothing.
	 */
	public final synchronized void register(Object listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
