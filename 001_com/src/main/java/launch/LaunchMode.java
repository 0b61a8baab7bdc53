package launch;

/**
 * Tells how this client process was started. The service launcher marks its process by setting
 * the HTTP user agent to "SyncrifyClient-Service" before it starts the client.
 */
public final class LaunchMode {

	private LaunchMode() {
	}

	public static boolean isRunningAsService() {
		return "SyncrifyClient-Service".equals(System.getProperty("velronia.http.user.agent"));
	}
}
