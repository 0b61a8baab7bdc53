package b;

/**
 * Told how far a long task (a transfer, an encryption, a merge, a download) has come. A
 * listener implements the calls its task makes; the others do nothing.
 */
public interface ProgressListener 
{
	/**
	 * Every method does nothing by default, so a listener overrides only the calls its task makes.
	 * The byte count here is an int.
	 */
	public default void updatePercentDone( int percent, int bytesTransferredInSession ) {
	}

	/** @param done	How much is done out of <code>total</code> (bytes, blocks) */
	public default void onProgress( long done, long total ) {
	}

	/** @param value	Percent done, or blocks still pending */
	public default void onProgress( int value ) {
	}

	/** Same meaning as {@link #onProgress(long, long)}. */
	public default void progressChanged( long done, long total ) {
	}

	/** @param blockNumber	The block just processed */
	public default void onBlockProcessed( int blockNumber ) {
	}

}
