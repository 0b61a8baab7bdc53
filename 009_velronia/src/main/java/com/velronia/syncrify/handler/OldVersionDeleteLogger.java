/*
 * Runnable that writes one INFO log entry summing up a removal of older versions. It counts the
 * files, and their total bytes, in the trash folder that pass VersionManager2's version filter. It
 * logs that count and byte total with the profile name, the user's login and the remote address of
 * the request held by ClientUtils.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FileStats;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;

final class OldVersionDeleteLogger implements Runnable {

	private final DefaultUserHolder m_oUserHolder;
	private final String m_sProfileName;
	private final File m_oTrashCan;
	private ClientUtils m_oClientUtils;

	OldVersionDeleteLogger(final ClientUtils i_oClientUtils,
			final File i_oTrashCan, final String i_sProfileName,
			final DefaultUserHolder i_oUserHolder) {
		m_oClientUtils = i_oClientUtils;
		m_oTrashCan = i_oTrashCan;
		m_sProfileName = i_sProfileName;
		m_oUserHolder = i_oUserHolder;
	}

	@Override
	public final void run() {
		// Stats are gathered when run executes, not at construction, so they describe the trash
		// folder as it is at that moment.
		final FileStats oFileStats = FileCipher.collectStats(m_oTrashCan,
				VersionManager2.versionFilter());
		LoggingFW.log(LoggingFW.INFO, this, new StringBuilder(
				String.valueOf(oFileStats.getFileCount()))
				.append(" files (")
				.append(GenericUtils.formatNumber(oFileStats.getTotalBytes()))
				.append(" bytes) were deleted upon user's request to ")
				.append("remove older versions for profile: ")
				.append(m_sProfileName).append(" by ")
				.append(m_oUserHolder.getLogin()).append(
						". Request came from: ").append(
						m_oClientUtils.request.getRemoteAddr()).toString());
	}
}
