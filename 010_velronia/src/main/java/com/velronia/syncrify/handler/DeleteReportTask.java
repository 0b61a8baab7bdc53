/*
 * Deletes the files under the given file that match the version filter, then logs how many files
 * and bytes were removed, along with the profile, the requesting user's login and the request's
 * remote address.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileDeleteResult;
import com.velronia.crypto.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.users.DefaultUserHolder;

import java.io.File;

final class DeleteReportTask implements Runnable {

	private ClientUtils handler;
	private final File file;
	private final String profileName;
	private final DefaultUserHolder holder;
	
	DeleteReportTask(ClientUtils clu, File file1, String st, DefaultUserHolder dh) {
		super();
		handler = clu;
		file = file1;
		profileName = st;
		holder = dh;
	}
	
	@Override
	public final void run() {
		FileDeleteResult fdr = FileUtils.deleteMatching(file, VersionManager2.versionFilter());
		// The remote address is read from the handler's request when the task runs, not when it is
		// built.
		LoggingFW.log(20000, this,
				fdr.getFileCount() + " files (" + GenericUtils.formatNumber(fdr.getByteCount())
				+ " bytes) were deleted upon user's request to remove older versions for profile: "
				+ profileName + " by " + holder.getLogin() + ". Request came from: "
				+ handler.request.getRemoteAddr());
	}
}
