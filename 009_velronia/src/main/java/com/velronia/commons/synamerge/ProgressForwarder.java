/*
 * Turns one part's copy progress into progress for the whole merge by adding the splitter's
 * bytesWritten to each partial count before passing it on.
 */
package com.velronia.commons.synamerge;

import b.ProgressListener;

final class ProgressForwarder implements ProgressListener {
	private FileSplitter splitter;
	private final ProgressListener listener;
	
	ProgressForwarder(FileSplitter splitter, ProgressListener listener){
		this.splitter = splitter;
		this.listener = listener;
	}
	
	
	
	@Override
	public final void progressChanged(long partialCount, long totalCount){
		// With a null listener, progress reports do nothing.
		if (listener != null){
			
			// Add up the previously written files to the current one
			listener.progressChanged(splitter.bytesWritten + partialCount, totalCount);
		}
		
	}
	
	
		
}
