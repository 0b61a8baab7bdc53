package com.velronia.syncrify.cache;

import com.velronia.commons.util.GenericUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.NewsFetcher;
import com.velronia.sradef.util.VersionManager;

/**
 * Initializes the NewsFetcher singleton with the application id, the build
 * number and a value read from the application configuration.
 */
public final class ServerSettingsInitializer {
    
    public ServerSettingsInitializer(){
        // Called every time an instance is created. Each creation overwrites the shared
        // NewsFetcher settings.
        NewsFetcher.getInstance().setAppId(1);
        NewsFetcher.getInstance().setEdition(VersionManager.getInstance().getBuildNumber());
        // The configuration key name is produced at runtime by shifting characters, not written
        // literally.
        NewsFetcher.getInstance().setChannel(AppConfig.getInstance().getStringValue(GenericUtils.shiftCharsForward("mr")));
    }
}
