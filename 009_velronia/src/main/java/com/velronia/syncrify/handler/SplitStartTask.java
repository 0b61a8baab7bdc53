/*
 * Runnable that captures the arguments of one split request at construction and, when run, passes
 * them unchanged to the handler's startSplitting. The constructor takes the split size before the
 * encryption flag and password, and the call keeps that same order.
 */
package com.velronia.syncrify.handler;

final class SplitStartTask implements Runnable {

	private FileSplitterHandler m_oHandler;
	private final String m_sOrigFilePath;
	private final String m_sUserHomeDir;
	private final int m_iNumOfParts;
	private final int m_iEncryptSplit;
	private final String m_sEncryptPass;
	private final long m_lSplitSize;

	SplitStartTask(final FileSplitterHandler i_oHandler,
			final String i_sOrigFilePath, final String i_sUserHomeDir,
			final int i_iNumOfParts, final long i_lSplitSize,
			final int i_iEncryptSplit, final String i_sEncryptPass) {
		m_oHandler = i_oHandler;
		m_sOrigFilePath = i_sOrigFilePath;
		m_sUserHomeDir = i_sUserHomeDir;
		m_iNumOfParts = i_iNumOfParts;
		m_lSplitSize = i_lSplitSize;
		m_iEncryptSplit = i_iEncryptSplit;
		m_sEncryptPass = i_sEncryptPass;
	}

	@Override
	public final void run() {
		m_oHandler.startSplitting(m_sOrigFilePath, m_sUserHomeDir,
				m_iNumOfParts, m_lSplitSize, m_iEncryptSplit, m_sEncryptPass);
	}
}
