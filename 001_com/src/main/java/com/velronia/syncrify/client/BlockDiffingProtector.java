package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.crypto.FileUtils;

/**
 * Stand-in for the licence gate in front of block differencing (the Block Diffing menu item). The
 * licence check that unlocks the feature is not part of this program, so the stand-in always
 * answers "not licensed": the user is told the feature is not supported and no block diff starts.
 */
final class BlockDiffingProtector {

	BlockDiffingProtector(SyncrifyClient client, File fileOnClient) {
		if (!isLicensed()) {
			FileUtils.showError(client, Messages.getInstance().getString("ERROR_FEATURE_NOT_SUPPORTED"));
		}
	}

	private static boolean isLicensed() {
		return false;
	}
}
