/*
 * After a server update finishes downloading, this asks for a custom client rebuild by writing
 * resubmitCCR as true and saving the configuration, but only when the
 * BuildCustomClientAfterServerUpdate setting is on.
 */
package com.velronia.sradef.access;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.ConfigHolder;

public class CustomClientRebuilder
{
    public void rebuildAfterUpdate()
    {
        LoggingFW.log(LoggingFW.INFO, this, "Finished downloading files.");
        if (AppConfig.getInstance().getBooleanValue("BuildCustomClientAfterServerUpdate"))
        {
            try
            {
                LoggingFW.log(LoggingFW.INFO, this, "Submitting a request to rebuild custom client");
                // When setConfigValue reports failure, the key is added as a new boolean entry
                // instead, and saveConfig then persists whichever path ran.
                if (!AppConfig.getInstance().setConfigValue("resubmitCCR", "true"))
                    AppConfig.getInstance().addConfigValue("resubmitCCR", "true", ConfigHolder.CT_BOOLEAN);
                AppConfig.getInstance().saveConfig();
            }
            catch (InvalidInputException e)
            {
                LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
            }
        }
    }
}
