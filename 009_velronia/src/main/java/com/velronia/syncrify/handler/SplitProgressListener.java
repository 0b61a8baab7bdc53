/*
 * Progress callback for splitting a file. It forwards every percentage to SplitManager, keyed by
 * file name, path and split id. The job holder's status line and the JobRegistry touch for the
 * reported job number are throttled to once per 30 seconds.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.b.ProgressCallback;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.SplitManager;

final class SplitProgressListener implements ProgressCallback {

	private final int m_iSplitId;
	private final JobDataHolder m_oJobHolder;
	private long m_lLastReportTime;
	private final String m_sFileName;
	private final String m_sPath;

	SplitProgressListener(final FileSplitterHandler i_,
			final String i_sFileName, final String i_sPath,
			final int i_iSplitId, final JobDataHolder i_oJobHolder) {
		super();
		m_sFileName = i_sFileName;
		m_sPath = i_sPath;
		m_iSplitId = i_iSplitId;
		m_oJobHolder = i_oJobHolder;
		m_lLastReportTime = System.currentTimeMillis();
	}

	@Override
	public final void onProgress(final int i_iJobNumber, final int i_iPercentage) {
		// Runs before the null check, so split progress is recorded even when no job holder was
		// given.
		SplitManager.getInstance().setProgress(m_sFileName, m_sPath, m_iSplitId,
				i_iPercentage);
		if (m_oJobHolder == null) {
			return;
		}
		// Update status every 30 seconds
		if (m_lLastReportTime < System.currentTimeMillis() - 30000) {
			m_oJobHolder.setLastStatus(new StringBuilder("Splitting ").append(
					m_sFileName).append(" - ").append(i_iPercentage).append(
							"% complete.").toString());
			JobRegistry.getInstance().touchJob(i_iJobNumber);
			m_lLastReportTime = System.currentTimeMillis();
		}
	}
}
