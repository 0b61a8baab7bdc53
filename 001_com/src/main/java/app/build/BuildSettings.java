package app.build;

/**
 * Settings fixed for this build of the client.
 */
public final class BuildSettings {

	/** Hours the client waits for a busy server to answer before it gives up on the job. */
	public static int serverWaitHours = 2;

	private BuildSettings() {
	}
}
