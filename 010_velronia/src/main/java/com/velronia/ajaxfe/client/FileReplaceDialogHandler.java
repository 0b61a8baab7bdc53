/*
 * Receives paste options to replace all files or skip existing ones.
 */
package com.velronia.ajaxfe.client;

public interface FileReplaceDialogHandler
{
	public void pasteActionReplaceAllFiles(PasteOptions pasteOptions);
	public void pasteActionAbortExistingFiles(PasteOptions pasteOptions);
}
