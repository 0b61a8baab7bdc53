package com.velronia.syncrify.client;

import java.util.ArrayList;
import java.util.List;

public final class SyncriBoxInstaller extends MacServiceInstaller {

	@Override
	protected final String getLabel() {
		return "com.velronia.syncrify.syncribox";
	}
	
	@Override
	protected final String getTemplateResource() {
		return "/resources/macSyncriBox.plist";
	}
	
	@Override
	protected final String getExeName(String appFileName) {
		return "SyncriBox";
	}
	
	/** Override to prevent this service running as root */
	@Override
	protected final boolean isRunningAsRoot() {
		return false;
	}
	
	/** Override to also require the path of the app executable */
	@Override
	protected final boolean isFullyReplaced(String data) {
		if ( !super.isFullyReplaced(data) ) {
			return false;
		}
		String s = getExePath();
		// An empty executable path would leave a useless ProgramArguments entry, so it is rejected
		// even when the keyword was replaced.
		if ( s == null || s.isEmpty() ) {
			lastError = "Unable to located the path for the app.";
			return false;
		} else if ( data.indexOf("##EXE_PATH##") > 0 ) {
			return false;
		}
		return true;
	}

	/** Returns the phrases to locate in the service plist file */
	@Override
	protected final List<String> getRequiredPhrases() {
		List<String> keywords = new ArrayList<String>();
		String appBundle = findAppBundle(System.getProperty("user.dir") ); 
		// findAppBundle may return null here, which is then added as the phrase to search for.
		keywords.add(appBundle);
		return keywords;
	}
}
