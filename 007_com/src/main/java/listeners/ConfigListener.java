package listeners;

/**
 * Notified when a configuration is saved or reloaded.
 */
public interface ConfigListener {

	/**
	 * @param event		What happened to the configuration (e.g. 2 saved, 3 reloaded)
	 * @param source	The configuration that changed
	 */
	public void configChanged(int event, Object source);
}
