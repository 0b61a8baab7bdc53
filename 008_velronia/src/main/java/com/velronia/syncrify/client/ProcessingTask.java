/*
 * Background job behind the Start button: it reads the dialog's password, path and options,
 * converts one file or walks a folder, then shows the elapsed time and offers any collected
 * messages in a text dialog.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.ui.dialog.TextDialog;
import com.velronia.archive.CommonUtils;

final class ProcessingTask implements Runnable {
	private EncryptDecryptDialog dlg;

	ProcessingTask(EncryptDecryptDialog dlg) {
		this.dlg = dlg;
	}
		
	@Override
	public final void run() {
		String password = dlg.getPassword();
		// A fresh buffer each run, so messages from an earlier run are not shown again;
		// convertFile appends to it for each skipped or failed file.
		dlg.log  = new StringBuffer(32000);

		long startDate = System.currentTimeMillis();
		File sourceFile;
		if (!(sourceFile = new File(dlg.folderField.getText())).exists()) {
			dlg.setStatus("File not found: " + sourceFile.getAbsolutePath());
			return;
		}
		if (sourceFile.isDirectory())
			dlg.handleFolder(sourceFile, dlg.conversionType.getSelectedIndex(), password, dlg.includeSubFolders.isSelected());
		else
			dlg.handleFile(sourceFile, dlg.conversionType.getSelectedIndex(), password);
        
		long endDate = System.currentTimeMillis();
		// Progress is reset before the completion status; both are queued in order, and
		// ProgressUpdater leaves the label alone at zero, so the final message stays.
		dlg.setProgress(0);
		dlg.setStatus(Messages.getInstance().getFormatted("STS_PROCESSING_COMLETED", CommonUtils.formatDuration(endDate-startDate)));
        
		if (dlg.log.length() > 0) {
			// Do you wanna see details?
			String buttons[] = {
					Messages.getInstance().getString("BTN_YES")
					, Messages.getInstance().getString("BTN_NO")
			};
				
			if (CommonUtils.showOptionDialog(dlg, 
					Messages.getInstance().getString("LBL_QUESTION"),
					Messages.getInstance().getString("PROMPT_WANNA_SEE_LOG_WITH_ERRORS"), buttons)) {
				TextDialog logDialog = new TextDialog(null, "Error log", true);
				logDialog.setLogText(dlg.log.toString());
				logDialog.setVisible(true);
			}
		}
	}
}
