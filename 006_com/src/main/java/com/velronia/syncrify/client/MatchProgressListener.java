/*
 * Progress callback that, only when the owning BackupSyncClient has verboseStatus set, formats a
 * percentage message for the named file and reports it through the owner's reportStatus with code
 * 1.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.ProgressListener;

final class MatchProgressListener implements ProgressListener {
	private BackupSyncClient owner;
	private final String fileName;

	MatchProgressListener(BackupSyncClient owner, String s) {
		this.owner = owner;
		this.fileName = s;
	}
	/**
	 * 
	 * @see com.velronia.circular.ProgressListener#onProgress(int, int)
	 */
	public final void onProgress(int max, int offset) {
		// Zero or negative values are skipped, which also keeps max from being a zero divisor; for
		// example, max 200 and offset 50 report 25 percent.
		if(max>0 && offset > 0){
			if(owner.verboseStatus){
				String action = Messages.getInstance().getFormatted("STS_MATCHING_BLOCKS_FOR", fileName   , (offset * 100)/max);
				owner.reportStatus(1, action);
			}				
		}
	}
}
