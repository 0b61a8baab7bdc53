/*
 * Serves the advanced configuration page. A request without st=save only renders the form. With
 * st=save it reads three checkboxes and two text fields, writes each into the shared AppConfig
 * singleton, persists once, and renders the form again with a status message, so the form shows
 * whatever the store holds after the save attempt.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.core.ReportManager;

public class AdvancedConfig extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {
		String cmd;
		// Any st value other than save, including none, is treated as a plain page view.
		if ((cmd = request.getParameter("st")) == null || !cmd.equals("save")) {
			showConfigForm();
			return;
		}
		// A browser omits unchecked checkboxes, so the parameter being present at all means true,
		// whatever its value; the next two flags work the same way.
		boolean forceFolderCache = request.getParameter("forceClientToUseFolderCache") == null ? false : true;
		boolean saveClientBackupLog = request.getParameter("saveClientBackupLog") == null ? false : true;
		boolean disableServerToClient = request.getParameter("disableServerToClient") == null ? false : true;
		// A missing field falls back to the same default the form displays, while an empty
		// submitted string is kept as it is.
		String emailSenderName = request.getParameter("emailSenderName") == null ? "Syncrify Backup" : request.getParameter("emailSenderName");
		String globalSelFilter = request.getParameter("globalSelFilter") == null ? "" : request.getParameter("globalSelFilter");

		try {
			// When setConfigValue returns false the key is created with addConfigValue instead;
			// the boolean keys pass the short 4 and the text keys pass 1.
			if (!AppConfig.getInstance().setConfigValue("forceClientToUseFolderCache", String.valueOf(forceFolderCache))) {
				AppConfig.getInstance().addConfigValue("forceClientToUseFolderCache",
						String.valueOf(forceFolderCache),
						(short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("saveClientBackupLog", String.valueOf(saveClientBackupLog))) {
				AppConfig.getInstance().addConfigValue(	"saveClientBackupLog",
						String.valueOf(saveClientBackupLog),
						(short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("disableServerToClient", String.valueOf(disableServerToClient))) {
				AppConfig.getInstance().addConfigValue(	"disableServerToClient",
						String.valueOf(disableServerToClient),
						(short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("adminEmailSender", emailSenderName)) {
				AppConfig.getInstance().addConfigValue(	"adminEmailSender",
						emailSenderName,
						(short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("globalSelFilter", globalSelFilter)) {
				AppConfig.getInstance().addConfigValue(	"globalSelFilter",
						globalSelFilter,
						(short) 1);
			}
			// Persist the configuration
			AppConfig.getInstance().saveConfig();
			// Reached only when every key was stored and the save returned without an
			// InvalidInputException.
			request.setAttribute("infoMessage", "Values saved successfully");
		}
		catch (InvalidInputException e) {
			// Any failed set or add skips the remaining keys and the save.
			LoggingFW.log(40000, this, e.getMessage());
			request.setAttribute("infoMessage", "Unable to save values: " + e.getMessage());
		}

		// Show the advanced configuration page again
		showConfigForm();
	}

	/**
	 * Fills the request attributes for AdvancedFields.jsp; each boolean setting becomes either
	 * checked='checked' or an empty string, so the template can place it straight into the
	 * checkbox tag.
	 */
	private void showConfigForm() {
		request.setAttribute("breadcrumbs", "<a href='app?operation=config&st=main'>Main Configuration</a> | Advanced Configuration");
		request.setAttribute("clientLogFolder", ReportManager.getInstance().getClientBackupLogFolder().getAbsolutePath());
		request.setAttribute("forceClientToUseFolderCache", AppConfig.getInstance().getBooleanValue("forceClientToUseFolderCache") ? "checked='checked'"	: "");
		request.setAttribute("saveClientBackupLog", AppConfig.getInstance().getBooleanValue("saveClientBackupLog") ? "checked='checked'" : "");
		request.setAttribute("emailSenderName", AppConfig.getInstance().getStringValue("adminEmailSender", "Syncrify Backup"));
		request.setAttribute("globalSelFilter", AppConfig.getInstance().getStringValue("GlobalSelFilter", ""));
		request.setAttribute("disableServerToClient", AppConfig.getInstance().getBooleanValue("disableServerToClient") ? "checked='checked'" : "");
		dispatchToJsp("AdvancedFields.jsp");
	}
}
