package com.velronia.syncrify.client.fx;

import ui.UiNotifier;

import errors.SyncException;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BlockDiffListener;
import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import app.util.FileUtils2;

import com.velronia.logging.Logger2;

/**
 Displays the output of block diff analysis in a dialog. A simple text area is enough here.
 */
public class BlockAnalyzerDialogFxController implements BackupListener, BlockDiffListener, Initializable {

	@FXML
    private Label lblHeader;

	@FXML
    private Label lblStatus;

	@FXML
    private TextArea	txtResults;					// A text area for displaying results

	@FXML
    private Button 		btnClose;					// Close the dialog window

	@FXML
    private Button 		btnCopy;					// Copy into clip board
	
	/**
	 * Holds the indices of blocks that differ; it is handed out by reference through
	 * getUnMatchingBlockList, so it is presumably filled in place while it is read here when
	 * results are built.
	 */
	private List <Integer> 	unMatchingBlockList = new ArrayList <Integer>(100);
	/**
	 * Stays -1 when the server never reports a size, and the report then prints "-1 bytes".
	 */
	private int 			blockSize = -1;			// Tracks block size.
	private File			fileOnClient;
	private long 			lmdOnClient = 0;			// LMD on the client
	private long 			lmdOnServer = 0;			// LMD on the server
	private long 			sizeOnClient = 0;			// Size on client
	private long 			sizeOnServer = 0;			// Size on the server
	private long 			totalBlocks = 0;
	/**
	 * Stays -1 until setDeltaSize is called, so an unfinished analysis shows a negative delta.
	 */
	private long 			deltaSize = -1;			// Size of the delta transfer
	/**
	 * These are set by milestoneAchived; the two processing times are differences between them, so
	 * a missing milestone leaves 0 and gives a meaningless figure.
	 */
	private long 			timeProcessingStarted, timeServerSentBlocks, timeMatchingFinished;
	
	/**
	 Shows a message dialog with question and returns true if user hits yes
	 */
	public boolean askAQuestion(String question) {
		return UiNotifier.askQuestion(btnClose.getScene().getWindow(), question);
	}

	/**
	 In this class, there is no external call back.
	*/
	@Override
	public void backupCompleted(int status, long timeElapsed, int licenseType, int emailFlag, String errorRecipient) {

	}

	@FXML
	private void btnCopyClicked(ActionEvent event) {
		txtResults.selectAll();		// Select all text present in the text area
		txtResults.copy();
	}
	
	/**
	 Prepares log string and prints it.
	 */
	@Override
	public void buildResults() {
		// Example: totalBlocks 10 with unmatched [2, 7] prints 8 matching, 2 non-matching and "(2,
		// 7)".
		StringBuffer 	answer = new StringBuffer();
		String			NL = "\r\n";
		
		// fileOnClient is set only in setParams, so this throws NullPointerException if results
		// are built before setParams.
		answer.append("          File name: ").append(fileOnClient.getName()).append(NL); 
		answer.append("     Size on client: ").append(FileUtils2.formatNumber(sizeOnClient)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnClient)).append(")").append(NL);
		answer.append("     Size on server: ").append(FileUtils2.formatNumber(sizeOnServer)).append(" bytes. (").append(FileUtils2.formatSize(sizeOnServer)).append(")").append(NL);
		// Server time runs from milestone 0 to milestone 1, and client matching time runs from 1
		// to 2.
		answer.append("Processing time SVR: ").append(timeServerSentBlocks - timeProcessingStarted).append(" ms").append(NL);
		answer.append("Processing time CLI: ").append(timeMatchingFinished - timeServerSentBlocks).append(" ms").append(NL);
		answer.append("     Time on client: ").append(FileUtils2.formatDate(lmdOnClient)).append(NL);
		answer.append("     Time on server: ").append(FileUtils2.formatDate(lmdOnServer)).append(NL);
		answer.append("       Total blocks: ").append(totalBlocks).append(NL);
		answer.append("         Block size: ").append(blockSize).append(" bytes").append(NL);
		answer.append("    Matching blocks: ").append(totalBlocks-unMatchingBlockList.size()).append(NL);
		answer.append("Non-matching blocks: ").append(unMatchingBlockList.size()).append(NL);
		answer.append("         Delta size: ").append(FileUtils2.formatNumber(deltaSize)).append(" bytes").append(NL);
		// The index list is appended only when something differs, so a file that fully matches
		// ends with the delta line.
		if (unMatchingBlockList.size() > 0) {
			answer.append(NL).append("(");
			for (int i = 0; i < unMatchingBlockList.size(); i++) {
			       if (i == 0) answer.append(unMatchingBlockList.get(i));
			       else answer.append(", ").append(unMatchingBlockList.get(i));
			}
			answer.append(")");
		}
		
		// This may run on the worker thread, so both updates go through helpers that move to the
		// FX thread.
		updateBodyText(answer.toString());
		updateStatusBar(" ");
	}
	
	@Override
	public void decrementThreadCount() {
		// Ignore
	}
	
	@Override
	/** Shows the error message in the text area */
	public void displayError(String error) {
		updateBodyText(error);
	}
	
	@Override
	public void displayInfoMessage(String message) {
		updateBodyText(message);
	}

	@Override
	public void displayStatus(String message) {
		updateStatus(message);
	}

	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
		// Ignore
	}
	
	@Override
	public int getPreferredHostIndex() {
		return 0;
	}
	
	@Override
	public List <Integer> getUnMatchingBlockList() {
		return unMatchingBlockList;
	}
	
	@FXML
	private void handleCloseClicked(ActionEvent event) {
		Stage stage = (Stage) btnClose.getScene().getWindow();
		stage.close();
	}
	
	@Override
	public void incrementThreadCount() {
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
		btnClose.setGraphic(ImageGallery.createIV("/images/closeWindow.png"));
		txtResults.setText("Analyzing. Please wait...");
		lblStatus.setText("");
		txtResults.setWrapText(true);
		btnCopy.setText(Messages.getInstance().getString("BTN_COPY"));
		btnCopy.setGraphic(ImageGallery.createIV("/images/plugin.gif"));
		
	}
	
	@Override
	public boolean isBackupAborted() {
		// Block diff runs to completion, so this dialog never asks the runner to stop.
		return false;	// Block diff  is unaffected by user's abort signal
	}

	@Override
	public boolean isRestoreAborted() {
		return false;
	}
	
	// Milestones: 0 = processing started, 1 = server sent blocks, 2 = matching finished
	@Override
	public void milestoneAchived(int milestone) {
		if (milestone == 0) timeProcessingStarted = System.currentTimeMillis();
		else if (milestone == 1) timeServerSentBlocks 	= System.currentTimeMillis();
		else if (milestone == 2) timeMatchingFinished 	= System.currentTimeMillis();
	}

	@Override
	public void restoreCompleted(int totalFiles, int completedSuccessfully, long timeSpent, File backupLogFile) {
	}
	
	/**
	 * This runs on the thread started by setParams. A SyncException is logged and replaces the
	 * text area content, and the runner is also given this controller as its listener.
	 */
	protected void runBlockDiffInAnotherThread(File selectedFile, File topLevelFolder, BackupProfile profile, String remotePathFromServer) {
		BackupRunner 	bj = new BackupRunner(this);

		try {
			// The host index comes from the profile, and getPreferredHostIndex is not used here.
			bj.runBlockDiff(profile, selectedFile, topLevelFolder, remotePathFromServer, this, profile.getHostIndex());
		} catch (SyncException e) {
			Logger2.log(40000, this,  e.getMessage());
			displayError(e.getMessage());
		}
	}
	
	@Override
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	@Override
	public void setLMDOnClient(long lmdOnClient) {
		this.lmdOnClient = lmdOnClient;
	}
	
	@Override
	public void setLMDOnServer(long lmdOnServer) {
		this.lmdOnServer = lmdOnServer;
	}

	@Override
	public void setLogFile(File logFile) {
	}

	/**
	 Prints system information in the text area
	 */
	public void displaySysInfo () {
		lblHeader.setText(Messages.getInstance().getString("MENU_SYS_INFO"));
		 Properties 		sysProps 	= System.getProperties();
		 Enumeration<Object> 	e 			= sysProps.keys();
		 StringBuffer 		buff 		= new StringBuffer ();

		 buff.append("JVM Path: ").append(ClientEnvironment.getInstance().getJvmPath(null)).append(FileUtils2.NEW_LINE);
		 // Properties keys come in hash order, so the listing order is not stable between runs.
		 while (e.hasMoreElements()) {
			 String property = e.nextElement().toString();
			 String value	= sysProps.getProperty(property);
			 buff.append(property).append(": ").append(value).append(FileUtils2.NEW_LINE);
		 }

		 // This is called directly and not through updateBodyText, so it must be called on the FX
		 // thread.
		 txtResults.setText(buff.toString());
	}

	/**
	 This method will start an asynchronous thread to get block diff information
	 @param selectedFile is the file on the client to analyze
	 @param topLevelFolder is the top-level folder containing the selected file
	 @param profile is the backup profile used to contact the server
	 @param remotePathFromServer is the path on the server
	 */
	public void setParams(File selectedFile, File topLevelFolder, BackupProfile profile, String remotePathFromServer) {
		// Header and file are set before the thread starts, so buildResults can read fileOnClient.
		lblHeader.setText("Block Analyzer");
		fileOnClient = selectedFile;
		Runnable r = new Runnable() { public final void run() {
			runBlockDiffInAnotherThread(selectedFile, topLevelFolder, profile, remotePathFromServer);
		}};
		// A plain thread keeps the network diff off the FX thread. It is not a daemon thread, so
		// it can outlive a closed dialog.
		new Thread(r).start();
	}

	@Override
	public void setSizeOnClient(long sizeOnClient) {
		this.sizeOnClient = sizeOnClient;
	}

	@Override
	public void setSizeOnServer(long sizeOnServer) {
		this.sizeOnServer = sizeOnServer;
	}

	@Override
	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	// Private Methods
	private void updateBodyText(final String data) {
		Runnable 	r;
		
		r = new Runnable() { public void run() {
				txtResults.setText(data);
		}};

		// The run is inline on the FX thread so the text appears at once, and is queued with
		// runLater from any other thread.
		if (Platform.isFxApplicationThread()) r.run();
		else Platform.runLater(r);
	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
	}
	
	@Override
	public void updatePercentComplete(int percentComplete) {
	}

	@Override
	public void updateStatus(String message) {
		updateStatusBar(message);
	}
	
	private void updateStatusBar(final String statusValue) {
		Runnable r = new Runnable() { public void run() {
			lblStatus.setText(statusValue);
		}};

		if (Platform.isFxApplicationThread()) r.run();
		else Platform.runLater(r);
	}
}
