/*
 * Shows a checklist of .pst names for restore, combining files found in the local shared folder
 * with names the server reports for the plugin's sub path. The names are de-duplicated against the
 * local files, sorted and all checked at first. Restore turns the checked names into a
 * RestoreFilter rooted at the shared folder and installs it on the plugin. The RestoreResult
 * records whether Restore was pressed and uses the shared folder as the staging folder. setPlugin
 * must be called after FXML loading, since it fills the list at once.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.FileStatus;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.fx.ImageGallery;
import com.velronia.syncrify.client.plugin.RestoreResult;
import com.velronia.logging.Logger2;
import app.util.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.controlsfx.control.CheckListView;

public class ExchangeRestoreDlgFxController implements Initializable
{
	@FXML private CheckListView<String> chkFiles;
	@FXML private Button btnRestore;
	@FXML private Button btnCancel;

	private ExchangePlugin thePlugin;
	private ClientProfile profile;
	/**
	 * Created with the controller and returned as is; okPressed is set only by the Restore and
	 * Cancel handlers.
	 */
	private RestoreResult results = new RestoreResult();

	private void closeWindow(){ ((Stage)btnRestore.getScene().getWindow()).close(); }

	private void createFilefilterForRestore()
	{
		Set<String> pstNames = new HashSet<>();
		// Copies the checked names into a set; with none checked, the filter receives an empty
		// set.
		pstNames.addAll(chkFiles.getCheckModel().getCheckedItems());

		RestoreFilter filter = new RestoreFilter(new File(thePlugin.getExchangeSettings().getSharedFolderPath()), pstNames);
		this.thePlugin.setRestoreFilter(filter);
	}

	private void fillFiles()
	{
		File localFiles = new File(thePlugin.getExchangeSettings().getSharedFolderPath());

		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension(".pst");

		File pstFiles[] = localFiles.listFiles(filter);
		// Remembers the local names so that a file present both locally and on the server appears
		// once.
		Set<String> addedFiles = new HashSet<>();

		if(pstFiles != null)
		{
			for(File onePstFile : pstFiles)
			{
				addedFiles.add(onePstFile.getName());
				chkFiles.getItems().add(onePstFile.getName());
			}
		}

		ServerClient cUtils = new ServerClient();

		// A failed server request is only logged, leaving the list with the local files alone.
		try
		{
			String ss = cUtils.requestFileList(this.profile.getServerUrlForHost(-1), this.profile.getProfileName(), this.profile.getUserEmail(), this.profile.getWorkingPassword(), this.profile.getEncryptionKey(), this.thePlugin.getSubPath(), false, false);
			List<FileStatus> fileList = cUtils.parseFileInfoList(ss);

			// Add files that exist only on the server
			for(FileStatus oneFileFromServer : fileList)
			{
				if(addedFiles.contains(oneFileFromServer.getFileName()) == false)
					this.chkFiles.getItems().add(oneFileFromServer.getFileName());
			}
		}
		catch(IOException e)
		{
			Logger2.log(Logger2.ERROR, this, "Unable to fetch file lists from the server. " + e.getMessage());
		}

		// Sorting happens after both sources are merged, and every entry starts checked.
		Collections.sort(this.chkFiles.getItems());
		chkFiles.getCheckModel().checkAll();

		this.results.setStagingFolder(new File(this.thePlugin.getExchangeSettings().getSharedFolderPath()));
	}

	public RestoreResult getResults() { return this.results; }

	@FXML public void handleCancelClicked(ActionEvent event)
	{
		// Cancel leaves any earlier filter on the plugin unchanged.
		this.results.setOkPressed(false);
		closeWindow();
	}

	@FXML
	public void handleRestoreClicked(ActionEvent event)
	{
		this.results.setOkPressed(true);
		createFilefilterForRestore();
		closeWindow();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		this.btnRestore.setGraphic(ImageGallery.createIV("/images/restore.gif"));
		this.btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
	}

	public void setPlugin(ExchangePlugin thePlugin, ClientProfile aProfile)
	{
		this.thePlugin = thePlugin;
		this.profile = aProfile;
		fillFiles();
	}
}
