package b;

/**
 * Receives status messages to display.
 */
public interface StatusListener 
{

	/**
	 * Called with each status text to display.
	 */
	public void onStatus( String status );
}
